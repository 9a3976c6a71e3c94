/*
 * Holds one lazily created pub/sub object that forwards publish calls to a Publisher and subscribe
 * and unsubscribe calls to a PubSubSubscriber. Construction registers the object on the default
 * EventBus, so a TelbeTroConnection.DisconnectEvent reaches destroy. destroy unregisters the
 * subscriber and this object and then clears the shared instance. The next getOrCreate therefore
 * builds a fresh object with a new Publisher and subscriber.
 */
package io.telbetro.pubsub.core

import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.connection.TelbeTroConnection
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import io.telbetro.pubsub.SubscribeEventListener
import io.telbetro.pubsub.publisher.Publisher
import io.telbetro.pubsub.subscriber.PubSubSubscriber
import java.util.logging.Level
import java.util.logging.Logger

internal class PubSubCore private constructor() {
    private val logger = Logger.getLogger(PubSubCore::class.java.name)
    private val publisher = Publisher()
    private val subscriber = PubSubSubscriber()

    init {
        // Registering here means every instance listens for the disconnect event from the moment
        // it is built.
        EventBus.getDefault().register(this)
    }

    fun publish(channel:String, message:String, publishEventListener: TelbeTroEventListener) {
        publisher.publish(channel, message, publishEventListener)
    }

    fun subscribe(channel:String, subscribeEventListener: SubscribeEventListener) {
        subscriber.subscribe(channel, subscribeEventListener)
    }

    fun unsubscribe(channel:String, unsubscribeEventListener:TelbeTroEventListener) {
        subscriber.unsubscribe(channel, unsubscribeEventListener)
    }

    companion object InstanceProvider {
        private var instance: PubSubCore? = null

        /**
         * The connection is checked only when creating an instance. An existing instance is
         * returned without checking again.
         */
        fun getOrCreate(telbeTroEventListener: TelbeTroEventListener): PubSubCore? {
            if (instance == null) {
                if (TelbeTroConnection.getInstance() == null) {
                    telbeTroEventListener.onFailed(GResult(409, "Please connect TelbeTro first."))
                    return null
                }

                instance = PubSubCore()
            }
            return instance
        }
    }

    // Drops the shared instance once the connection is torn down
    @Subscribe
    fun destroy(e: TelbeTroConnection.DisconnectEvent?) {
        logger.log(Level.FINEST, "PubSub destroy")
        subscriber.unregister()
        EventBus.getDefault().unregister(this)
        // Clearing the field makes the next getOrCreate check the connection again and build a new
        // instance.
        instance = null
    }
}
