package io.telbetro.connection.request

import io.telbetro.connection.ResultStatus
import io.telbetro.connection.TelbeTroConnection
import io.telbetro.connection.socket.AckEventListener
import io.telbetro.connection.socket.SocketClient
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends requests over one socket and answers each exactly once: from the ack of any of its tries,
 * or with 401 or 408. The newest sender is RequestSender.instance, which RequestScheduler checks.
 */
internal class RequestSender(private val transport: SocketClient) {
    private val pending: MutableSet<Request<*>> = ConcurrentHashMap.newKeySet()

    init {
        instance = this
    }

    @Synchronized
    fun <T> send(request: Request<T>) {
        request.sentAt = System.currentTimeMillis()
        pending.add(request)
        nextTry(request, request.sentAt)
    }

    /**
     * Sends what waited for the connection, sends again each try unanswered after its timeout while
     * maxRetries and totalTimeout allow, and fails the rest with 408.
     */
    @Synchronized
    fun check() {
        val now = System.currentTimeMillis()
        for (request in pending) {
            val tryOver = request.timeout?.let { now - request.triedAt >= it } ?: false
            val retriesUsed = request.maxRetries?.let { request.tries > it } ?: false
            val timeUsed = request.totalTimeout?.let { now - request.sentAt >= it } ?: false
            if (timeUsed || tryOver && retriesUsed) {
                fail(request, ResultStatus.TIME_OUT.code(), ResultStatus.TIME_OUT.content())
            } else if (tryOver) {
                nextTry(request, now)
            } else if (!request.emitted) {
                emit(request)
            }
        }
    }

    /** Drops every pending request without calling it back. */
    fun stop() {
        pending.clear()
    }

    private fun nextTry(request: Request<*>, now: Long) {
        request.tries++
        request.triedAt = now
        request.emitted = false
        emit(request)
    }

    /**
     * A request that needs a permission waits until the connection is connected, then fails with
     * 401 if the connection lacks it.
     */
    private fun emit(request: Request<*>) {
        val permission = request.permission
        if (permission != null) {
            val connection = TelbeTroConnection.getInstance()
            if (connection == null || !connection.currentStatus.isConnected) {
                return
            }
            if (!connection.permissionList.contains(permission)) {
                fail(request, 401, "permission ${permission.name} is not granted")
                return
            }
        }
        request.emitted = true
        transport.emitWithAck(request.event, request.data as JSONObject, object : AckEventListener {
            override fun onAck(response: Any) {
                if (pending.remove(request)) {
                    request.answer(response as JSONObject)
                }
            }
        })
    }

    private fun fail(request: Request<*>, code: Int, content: String) {
        if (pending.remove(request)) {
            request.answer(JSONObject().put("resultCode", code).put("content", content))
        }
    }

    companion object {
        lateinit var instance: RequestSender
    }
}
