/*
 * Runs the connection lifecycle against the stub node server under Robolectric: connecting and
 * authorizing, a refused appkey, a second connect, reauthorizing after a server restart, and
 * disconnecting twice. StubServer.Session starts the server before each test and disconnects after
 * it, so each test begins with no connection. Recorder queues every callback as a (kind, value)
 * pair, and the tests take those pairs in order.
 */
package io.telbetro

import io.telbetro.connection.ConnectionStatus
import io.telbetro.connection.Permission
import io.telbetro.connection.TelbeTroConnection
import io.telbetro.core.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val recorder = Recorder()
    private val success = "success" to GResult(200, "success")

    @get:Rule
    val session = StubServer.Session()

    @Test
    fun connectAuthorizesAndSendsTheSavedSessionBack() {
        recorder.connect()
        val connection = TelbeTroConnection.getInstance()!!
        assertEquals(ConnectionStatus.CONNECTED, connection.currentStatus)
        // With demo-appkey the server grants both rights, and the list holds them as WRITE then
        // READ.
        assertEquals(listOf(Permission.WRITE, Permission.READ), connection.permissionList)
        val userId = SessionStore.loadSession(context)!!.getString("userId")

        // Connecting again after a disconnect sends the saved session back, so the stored userId
        // must not change.
        TelbeTro.disconnect(null)
        recorder.connect()
        assertEquals(userId, SessionStore.loadSession(context)!!.getString("userId"))
    }

    @Test
    fun unknownAppkeyIsRefused() {
        TelbeTro.init("localhost", "unknown-appkey", context)
        TelbeTro.connect(recorder)
        assertEquals("failed" to GResult(401, "appkey is invalid"), recorder.next())
        assertEquals(ConnectionStatus.CONNECT_FAILED, TelbeTroConnection.getInstance()!!.currentStatus)
    }

    @Test
    fun secondConnectGets419() {
        recorder.connect()
        TelbeTro.connect(recorder)
        // A connect while already connected is refused with 419 through onFailed.
        assertEquals("failed" to GResult(419, "TelbeTro has connected."), recorder.next())
    }

    @Test
    fun serverRestartReauthorizesWithANewSession() {
        recorder.connect()
        StubServer.stop()
        StubServer.start()
        var event = recorder.next()
        var attempts = 0
        // Each progress event must carry the next attempt count, 1, 2 and so on, until the success
        // arrives.
        while (event?.first == "progress") {
            assertEquals(++attempts, event.second)
            event = recorder.next()
        }
        assertTrue(attempts >= 1)
        assertEquals(success, event)
        // The restarted server has lost the old session, so the connection ends in
        // EXPIRED_RECONNECTED.
        assertEquals(ConnectionStatus.EXPIRED_RECONNECTED, TelbeTroConnection.getInstance()!!.currentStatus)
    }

    @Test
    fun disconnectTwice() {
        recorder.connect()
        TelbeTro.disconnect(recorder)
        assertEquals(success, recorder.next())
        assertNull(TelbeTroConnection.getInstance())
        TelbeTro.disconnect(recorder)
        // Disconnecting when no connection exists fails with 408 and its own text.
        assertEquals("failed" to GResult(408, "connection does not exits."), recorder.next())
    }
}
