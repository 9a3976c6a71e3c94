package io.telbetro

import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.SubscribeEventListener
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Queues every callback it gets as (kind, value), for a test to take in order. */
class Recorder : ConnectEventListener, SubscribeEventListener {
    private val events = LinkedBlockingQueue<Pair<String, Any>>()

    override fun onSuccess(result: GResult<*>) = events.put("success" to result)

    override fun onFailed(result: GResult<*>) = events.put("failed" to result)

    override fun onProgress(count: Int) = events.put("progress" to count)

    override fun onMessage(message: PubSubMessage) = events.put("message" to message)

    /** Connects to the stub server with the appkey and takes the success. */
    fun connect(appkey: String = "demo-appkey") {
        TelbeTro.init("localhost", appkey, RuntimeEnvironment.getApplication())
        TelbeTro.connect(this)
        assertEquals("success" to GResult(200, "success"), next())
    }

    /** The next callback, or null when none comes within the given time. */
    fun next(seconds: Long = 30): Pair<String, Any>? = events.poll(seconds, TimeUnit.SECONDS)
}
