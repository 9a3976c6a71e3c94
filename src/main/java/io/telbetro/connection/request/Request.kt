package io.telbetro.connection.request

import io.telbetro.connection.Permission
import io.telbetro.connection.ResultStatus
import org.json.JSONObject

/**
 * One request to the server, built step by step and handed to RequestSender.instance.send. Its
 * callback gets onSuccess when the answer's resultCode is 200 and onFailed otherwise.
 */
class Request<T> {
    internal var event: String = ""
    internal var data: Any? = null
    internal var needAck: Boolean = false
    internal var permission: Permission? = null
    internal var timeout: Long? = null
    internal var totalTimeout: Long? = null
    internal var maxRetries: Int? = null
    private var callback: Callback<in T>? = null

    // Kept by RequestSender: when the request was sent, which try this is, when that try began
    // and whether it has gone out yet.
    internal var sentAt: Long = 0
    internal var tries: Int = 0
    internal var triedAt: Long = 0
    internal var emitted: Boolean = false

    fun event(event: String) = apply { this.event = event }

    fun data(data: Any) = apply { this.data = data }

    fun needAck(needAck: Boolean) = apply { this.needAck = needAck }

    /** The permission the connection must hold for this request to go out. */
    fun permission(permission: Permission) = apply { this.permission = permission }

    fun timeout(timeout: Long) = apply { this.timeout = timeout }

    fun totalTimeout(totalTimeout: Long) = apply { this.totalTimeout = totalTimeout }

    fun maxRetries(maxRetries: Int) = apply { this.maxRetries = maxRetries }

    fun callback(callback: Callback<in T>) = apply { this.callback = callback }

    @Suppress("UNCHECKED_CAST")
    internal fun answer(json: JSONObject) {
        val response = Response(json.optInt("resultCode"), json as T)
        if (response.code == ResultStatus.OK.code()) {
            callback?.onSuccess(response)
        } else {
            callback?.onFailed(response)
        }
    }

    class Response<out T>(val code: Int, val data: T)

    abstract class Callback<T> {
        abstract fun onSuccess(data: Response<T>)

        abstract fun onFailed(error: Response<T>)
    }
}
