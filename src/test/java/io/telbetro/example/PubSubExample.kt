/*
 * Walks through one app flow as a chain of callbacks: connect, subscribe, publish two messages,
 * then unsubscribe and disconnect once both messages arrive. Each step's listener starts the next
 * step only on success. Any failure, or the final disconnect, counts down finished, and run waits
 * on it for up to 30 s.
 */
package io.telbetro.example

import io.telbetro.ConnectEventListener
import io.telbetro.GResult
import io.telbetro.TelbeTro
import io.telbetro.TelbeTroEventListener
import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.SubscribeEventListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * How an app uses the library; Robolectric stands in for the app and hands it the Context. Not in
 * the default test run: start node stubs/server.js, then mvn test -Dtest=PubSubExample.
 */
@RunWith(RobolectricTestRunner::class)
class PubSubExample {
    private val channel = "example"
    private val finished = CountDownLatch(1)

    /** Prints each result and, on success, takes the next step. */
    private fun step(name: String, next: () -> Unit) = object : TelbeTroEventListener {
        // next runs only on success, and a failure ends the example at once by releasing finished.
        override fun onSuccess(result: GResult<*>) {
            println("$name: $result")
            next()
        }

        override fun onFailed(result: GResult<*>) {
            println("$name failed: $result")
            finished.countDown()
        }
    }

    /**
     * Delegation gives the subscriber the subscribe step's onSuccess and onFailed, so both
     * publishes go out once subscribe succeeds.
     */
    private val subscriber = object : SubscribeEventListener, TelbeTroEventListener by step("subscribe", {
        GPubSub.publish(channel, "hello", step("publish hello") {})
        GPubSub.publish(channel, "world", step("publish world") {})
    }) {
        private var received = 0

        override fun onMessage(message: PubSubMessage) {
            println("received: $message")
            // After the second message arrives, the example unsubscribes and then disconnects; the
            // disconnect's success releases finished.
            if (++received == 2) {
                GPubSub.unsubscribe(channel, step("unsubscribe") {
                    TelbeTro.disconnect(step("disconnect") { finished.countDown() })
                })
            }
        }
    }

    @Test
    fun run() {
        TelbeTro.init("localhost", "demo-appkey", RuntimeEnvironment.getApplication())
        val connected = step("connect") { GPubSub.subscribe(channel, subscriber) }
        // Success and failure go to the connect step, and this listener only adds printing of
        // reconnect attempts.
        TelbeTro.connect(object : ConnectEventListener, TelbeTroEventListener by connected {
            override fun onProgress(count: Int) = println("reconnecting, attempt $count")
        })
        check(finished.await(30, TimeUnit.SECONDS)) { "no answer: is node stubs/server.js running?" }
    }
}
