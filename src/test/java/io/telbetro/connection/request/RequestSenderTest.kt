/*
 * Exercises RequestSender's retry, timeout, waiting and permission rules through GPubSub.publish
 * against the stub node server. The tests pause the server, stop or restart it, or connect with an
 * appkey that lacks write. They then read the publisher's callbacks from a Recorder. The timings
 * come from SdkConfig.shared, so changing those values changes how long these tests run.
 */
package io.telbetro.connection.request

import io.telbetro.GResult
import io.telbetro.Recorder
import io.telbetro.StubServer
import io.telbetro.connection.ResultStatus
import io.telbetro.connection.SdkConfig
import io.telbetro.pubsub.GPubSub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sender's rules, seen through GPubSub.publish. */
@RunWith(RobolectricTestRunner::class)
class RequestSenderTest {
    private val recorder = Recorder()

    @get:Rule
    val session = StubServer.Session()

    /**
     * Takes a failed callback and returns the resultCode and content from the JSON answer that the
     * sender built.
     */
    private fun failure(result: Pair<String, Any>?): Pair<Int, String> {
        assertEquals("failed", result!!.first)
        val json = (result.second as GResult<*>).data as JSONObject
        return json.getInt("resultCode") to json.getString("content")
    }

    @Test
    fun anUnansweredTryIsSentAgainWithTheSameGuid() {
        recorder.connect("demo-appkey")
        // A stopped process keeps its socket open but answers nothing, so the first try goes
        // unanswered.
        StubServer.signal("STOP")
        try {
            GPubSub.publish("news", "again", recorder)
            Thread.sleep(SdkConfig.shared.requestTimeout() + 500)
        } finally {
            // The server is resumed in finally, so that later tests find it running even if
            // publish throws.
            StubServer.signal("CONT")
        }
        val result = recorder.next()!!
        assertEquals("success", result.first)
        val guid = ((result.second as GResult<*>).data as JSONObject).getString("guid")
        // The server prints one line per publish it receives, so two lines with the answered guid
        // show that the retry reused the same guid.
        StubServer.await { lines -> lines.count { it == "publish news guid=$guid" } == 2 }
    }

    @Test
    fun aRequestWaitingForTheConnectionFailsWith408AfterItsLastTry() {
        recorder.connect("demo-appkey")
        StubServer.stop()
        // Waiting for the first reconnect attempt makes publish start while the socket is down.
        assertEquals("progress" to 1, recorder.next())
        val start = System.currentTimeMillis()
        val publisher = Recorder()
        GPubSub.publish("news", "lost", publisher)
        assertEquals(ResultStatus.TIME_OUT.code() to ResultStatus.TIME_OUT.content(), failure(publisher.next()))
        val tries = SdkConfig.shared.maxRetries() + 1
        // Each of the maxRetries + 1 tries waits requestTimeout: with 2 retries of 3000 ms each,
        // the failure comes after at least 9000 ms, which is within the 15000 ms total.
        assertTrue(System.currentTimeMillis() - start >= tries * SdkConfig.shared.requestTimeout())
    }

    @Test
    fun aRequestWaitsWhileReconnectingUntilAuthorizedAgain() {
        recorder.connect("demo-appkey")
        StubServer.stop()
        assertEquals("progress" to 1, recorder.next())
        val publisher = Recorder()
        GPubSub.publish("news", "late", publisher)
        StubServer.start()
        // Sent before the new authorize, the server would refuse it with 401.
        assertEquals("success", publisher.next()!!.first)
    }

    @Test
    fun aConnectionWithoutWriteMayNotPublish() {
        recorder.connect("subscribe-only-appkey")
        GPubSub.publish("news", "refused", recorder)
        // The server would refuse it too, but with its own text: this one never went out.
        assertEquals(401 to "permission WRITE is not granted", failure(recorder.next()))
    }
}
