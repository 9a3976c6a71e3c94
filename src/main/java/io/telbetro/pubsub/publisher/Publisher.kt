/*
 * Validates a publish call and turns it into an acknowledged Request sent through RequestSender. A
 * missing listener throws GException. An empty channel or message is reported to the listener as a
 * 400 and nothing is sent. Otherwise a JSON body with the channel, the content and a random guid
 * becomes a request with write permission, using the timeout and retry count from
 * SdkConfig.shared. The request's callback maps each response code and data into a GResult for the
 * listener.
 */
package io.telbetro.pubsub.publisher

import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.connection.SdkConfig
import io.telbetro.connection.Permission
import io.telbetro.connection.SocketEvent
import io.telbetro.connection.request.Request
import io.telbetro.connection.request.RequestSender
import io.telbetro.exception.GException
import org.json.JSONException
import org.json.JSONObject
import java.util.Objects
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

internal class Publisher {
    fun publish(channel: String, message: String, publishEventListener: TelbeTroEventListener) {
        // The listener is checked first because the later branches report their errors through it.
        if (Objects.isNull(publishEventListener)) {
            logger.log(Level.FINEST, "publishEventListener is required")
            throw GException("publishEventListener is required")
        } else if (Objects.isNull(channel) || channel.isEmpty()) {
            logger.log(Level.FINEST, "channel is required")
            publishEventListener.onFailed(GResult(400, "channel is required"))
            return
        } else if (Objects.isNull(message) || message.isEmpty()) {
            logger.log(Level.FINEST, "message is required")
            publishEventListener.onFailed(GResult(400, "message is required"))
            return
        }
        try {
            val json: JSONObject = JSONObject()
            json.put("channel", channel)
            json.put("content", message)
            // Each publish call gets its own freshly generated UUID string as the guid.
            json.put("guid", UUID.randomUUID().toString())
            val task: Request<Any> = Request<Any>()
                .event(SocketEvent.publish.name)
                .data(json)
                .needAck(true)
                .permission(Permission.WRITE)
                .timeout(SdkConfig.shared.requestTimeout())
                .maxRetries(SdkConfig.shared.maxRetries())
                .callback(object : Request.Callback<Any>() {
                    override fun onSuccess(data: Request.Response<Any>) {
                        logger.log(Level.FINEST, "publish success:", data)
                        // The response code and data pass into GResult unchanged, and failures
                        // below do the same.
                        publishEventListener.onSuccess(GResult(data.code, data.data))
                    }

                    override fun onFailed(error: Request.Response<Any>) {
                        logger.log(Level.FINEST, "publish error:", error)
                        publishEventListener.onFailed(GResult(error.code, error.data))
                    }
                })
            RequestSender.instance.send(task)
        } catch (e: JSONException) {
            logger.log(Level.FINEST, "TelbeTroSocketClient publish", e)
        }
    }

    private val logger: Logger = Logger.getLogger(Publisher::class.java.name)
}
