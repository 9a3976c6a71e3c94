/*
 * Static entry points for publish, subscribe and unsubscribe. Each call obtains the shared
 * PubSubCore through getOrCreate, which reports a failure to the given listener when no connection
 * exists, and the safe call then skips the operation.
 */
package io.telbetro.pubsub

import io.telbetro.TelbeTroEventListener
import io.telbetro.pubsub.core.PubSubCore

/**
 * Without a TelbeTro connection, each call only reports 409 to the listener and does nothing else.
 */
object GPubSub {
    @JvmStatic
    fun publish(channel: String, message: String, publishEventListener: TelbeTroEventListener) {
        PubSubCore.InstanceProvider.getOrCreate(publishEventListener)?.publish(channel, message, publishEventListener)
    }

    @JvmStatic
    fun subscribe(channel: String, subscribeEventListener: SubscribeEventListener) {
        // The SubscribeEventListener is also passed to getOrCreate as a TelbeTroEventListener, so
        // it receives the failure when no connection exists.
        PubSubCore.InstanceProvider.getOrCreate(subscribeEventListener)?.subscribe(channel, subscribeEventListener)
    }

    @JvmStatic
    fun unsubscribe(channel: String, unsubscribeEventListener: TelbeTroEventListener) {
        PubSubCore.InstanceProvider.getOrCreate(unsubscribeEventListener)?.unsubscribe(channel, unsubscribeEventListener)
    }
}
