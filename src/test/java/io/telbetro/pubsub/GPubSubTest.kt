/*
 * Tests publish, subscribe and unsubscribe end to end against the stub node server. One Recorder
 * collects the connect, publish and unsubscribe results, and a second Recorder acts as the
 * subscriber. Helpers assert success and return the server's guid, or check the next delivered
 * message. StubServer.await watches the server's printed lines to confirm acks.
 */
package io.telbetro.pubsub

import io.telbetro.GResult
import io.telbetro.Recorder
import io.telbetro.StubServer
import io.telbetro.TelbeTro
import io.telbetro.pubsub.subscriber.PubSubSubscriber
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GPubSubTest {
    private val recorder = Recorder()
    private val subscriber = Recorder()

    @get:Rule
    val session = StubServer.Session()

    private fun subscribe(channel: String) {
        GPubSub.subscribe(channel, subscriber)
        // The subscribe result goes to the subscriber listener, so it must be taken from that
        // queue before any messages.
        assertEquals(200, (subscriber.next()!!.second as GResult<*>).code)
    }

    /** Publishes and returns the guid that the server answered with. */
    private fun publish(channel: String, message: String): String {
        GPubSub.publish(channel, message, recorder)
        val (kind, result) = recorder.next()!!
        assertEquals("success", kind)
        return ((result as GResult<*>).data as JSONObject).getString("guid")
    }

    private fun assertReceived(channel: String, message: String) {
        val (kind, received) = subscriber.next()!!
        assertEquals("message", kind)
        assertEquals(channel, (received as PubSubMessage).channel)
        assertEquals(message, received.content)
        // The time is only checked to be positive and is not compared with a clock.
        assertTrue(received.time > 0)
    }

    @Test
    fun publishedMessagesReachTheSubscriberAndAreAcked() {
        recorder.connect()
        subscribe("news")
        val guids = listOf(publish("news", "first"), publish("news", "second"))
        assertReceived("news", "first")
        assertReceived("news", "second")
        // The server prints an ack line carrying each guid, which shows that both delivered
        // messages were acked.
        for (guid in guids) {
            StubServer.await { "ack $guid" in it }
        }
    }

    @Test
    fun unsubscribedChannelGetsNoMoreMessages() {
        recorder.connect()
        subscribe("news")
        GPubSub.unsubscribe("news", recorder)
        assertEquals(200, (recorder.next()!!.second as GResult<*>).code)
        publish("news", "unheard")
        // The wait here is only 2 s, since no message is expected.
        assertNull(subscriber.next(2))
    }

    @Test
    fun aMessageForAnotherSubscriberInstanceStillReachesIt() {
        recorder.connect()
        subscribe("news")
        // A separate PubSubSubscriber instance subscribes to sport, and the message must still
        // reach the listener given to it.
        val other = PubSubSubscriber()
        other.subscribe("sport", subscriber)
        assertEquals(200, (subscriber.next()!!.second as GResult<*>).code)
        publish("sport", "goal")
        assertReceived("sport", "goal")
        other.unregister()
    }

    @Test
    fun emptyArgumentsGet400AndCallsBeforeConnectGet409() {
        // Before any connect, publish fails with 409.
        GPubSub.publish("news", "early", recorder)
        assertEquals("failed" to GResult(409, "Please connect TelbeTro first."), recorder.next())
        recorder.connect()
        // After connecting, an empty channel or message is refused with 400, and each call gets
        // its own failure in order.
        GPubSub.publish("", "text", recorder)
        assertEquals("failed" to GResult(400, "channel is required"), recorder.next())
        GPubSub.publish("news", "", recorder)
        assertEquals("failed" to GResult(400, "message is required"), recorder.next())
        GPubSub.subscribe("", recorder)
        assertEquals("failed" to GResult(400, "channel is required"), recorder.next())
        GPubSub.unsubscribe("", recorder)
        assertEquals("failed" to GResult(400, "channel is required"), recorder.next())
    }

    @Test
    fun subscribedChannelsAreRenewedAfterAServerRestart() {
        recorder.connect()
        subscribe("news")
        StubServer.stop()
        StubServer.start()
        // Skips the progress callbacks until the reconnect succeeds; if the success never comes,
        // next returns null and the !! throws.
        while (recorder.next()!!.first != "success") continue
        // No new subscribe is made here, so the message arriving shows that the channel was
        // renewed.
        publish("news", "after restart")
        assertReceived("news", "after restart")
    }

    @Test
    fun pubSubWorksOnANewConnectionAfterDisconnect() {
        recorder.connect()
        subscribe("news")
        // A null listener gets no callback, so the recorder's next event belongs to the new
        // connect.
        TelbeTro.disconnect(null)
        recorder.connect()
        subscribe("sport")
        publish("sport", "goal")
        assertReceived("sport", "goal")
    }
}
