/*
 * Delivers published messages from the shared socket connection to per-channel listeners and keeps
 * the server-side channel subscriptions in step with them. Construction registers the instance on
 * the default EventBus and adds one socket message listener for every channel. subscribe and
 * unsubscribe send requests through RequestSender and change the channel-to-listener map only when
 * the server reports success. Incoming messages are routed by their "n" field to that map, and an
 * expired-reconnect event makes the class resend a subscribe request for each channel in it.
 */
package io.telbetro.pubsub.subscriber

import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.connection.SdkConfig
import io.telbetro.connection.TelbeTroConnection
import io.telbetro.connection.MessageListener
import io.telbetro.connection.Permission
import io.telbetro.connection.SocketEvent
import io.telbetro.connection.request.Request
import io.telbetro.connection.request.RequestSender
import io.telbetro.exception.GException
import org.json.JSONException
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.SubscribeEventListener

import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger

class PubSubSubscriber {
    private val logger = Logger.getLogger(PubSubSubscriber::class.java.name)
    /**
     * Channel name to listener. Entries are added only in subscribe's success callback and removed
     * only in unsubscribe's success callback, so a message arriving before confirmation finds no
     * listener.
     */
    private val subscribers:MutableMap<String,SubscribeEventListener> = ConcurrentHashMap()
    init {
        // Register the subscriber instance
        register();
    }

    private fun register() {
        // Register the subscriber instance
        EventBus.getDefault().register(this)
        // One socket listener serves all channels and is skipped entirely if no connection
        // instance exists at construction time.
        TelbeTroConnection.getInstance()?.subscribe(SocketEvent.message, object : MessageListener {
            override fun onMessage(arg: Any) {
                logger.log(Level.FINEST, "PubSubSubscriber on message", arg)
                try {
                    // Payloads that are not valid JSON throw JSONException, which is caught below,
                    // so the message is dropped and no ack is sent.
                    val message = JSONObject(arg.toString())
                    // The opt* getters return defaults instead of throwing when a key is missing,
                    // so a message without "a" is treated as not needing an ack.
                    val publishTime = message.optLong("t")
                    val needAck = message.optBoolean("a")
                    val name = message.optString("n")
                    val content = message.optString("c")
                    val publishGuid = message.optString("i")
                    // The ack goes out before dispatch, so it is sent even when no listener is
                    // registered for the channel.
                    if (needAck) {
                        sendAck(publishGuid)
                    }
                    val pubsubMessage = PubSubMessage(name, content, publishTime)
                    // A message whose name matches no subscribed channel is discarded silently.
                    subscribers[name]?.onMessage(pubsubMessage)
                } catch (e: JSONException) {
                    logger.log(Level.FINEST, "PubSubSubscriber on message", e)
                }
            }
        })
    }

    fun unregister(){
        // Unregister the subscriber instance
        EventBus.getDefault().unregister(this)
    }

    /**
     * 发送消息已经被接收的确认
     *
     * @param publishGuid 消息的唯一标识
     */
    private fun sendAck(publishGuid: String) {
        logger.log(Level.FINEST, String.format("send ack message:%s", publishGuid))
        val json = JSONObject()
        json.put("publishGuid", publishGuid)
        // The !! throws if the connection instance is gone when an ack is due.
        TelbeTroConnection.getInstance()!!.publish(SocketEvent.ack, json)
    }

    /**
     * 订阅
     *
     * @param channel: 频道
     * @param listener: 监听器
     */
    fun subscribe(channel:String,listener:SubscribeEventListener) {
        // A missing listener throws instead of being reported, since there is nothing to report
        // to.
        if (Objects.isNull(listener)) {
            logger.log(Level.FINEST, "subscribeEventListener is required")
            throw GException("subscribeEventListener is required")
        }
        // An empty channel, for example "", is reported to the listener as code 400 and no request
        // is sent.
        if (Objects.isNull(channel) || channel.isEmpty()) {
            logger.log(Level.FINEST, "channel is required")
            listener.onFailed(GResult(400,"channel is required"))
            return
        }
        try {
            sendSubscribe(channel, object : Request.Callback<Any?>() {
                override
                fun onSuccess(data: Request.Response<Any?>) {
                    logger.log(Level.FINEST, "subscribe successfully")
                    // A second successful subscribe to the same channel replaces the earlier
                    // listener.
                    subscribers[channel] = listener
                    listener.onSuccess(GResult(data.code,data.data))
                }

                override
                fun onFailed(error: Request.Response<Any?>) {
                    logger.log(Level.FINEST, "subscribe failed")
                    listener.onFailed(GResult(error.code,error.data))
                }
            })
        } catch (e: JSONException) {
            logger.log(Level.FINEST,"subscribe failed", e)
            listener.onFailed(GResult(400,e.message))
        }
    }

    /**
     * 发送订阅請求
     * @param channel: 频道
     * @param callback: 回调
     */
    private fun sendSubscribe(channel:String,callback: Request.Callback<Any?>) {
        val json = JSONObject()
        json.put("channel", channel)
        // Subscribe requests use WRITE permission and the SDK-wide per-attempt and total timeouts.
        val request = Request<Any?>()
            .event(SocketEvent.subscribe.name)
            .data(json)
            .permission(Permission.WRITE)
            .timeout(SdkConfig.shared.requestTimeout())
            .totalTimeout(SdkConfig.shared.requestTotalTimeout())
            .callback(callback)
        RequestSender.instance.send(request)
    }

    /**
     * 重新订阅所有消息
     */
    private fun resubscribeAll() {
        try{
            // Resends subscribe for every remembered channel. The callbacks only log, so a failed
            // resubscribe leaves the channel in the map and its listener is not told.
            subscribers.forEach { channel,_ ->
                sendSubscribe(channel, object : Request.Callback<Any?>() {
                    override
                    fun onSuccess(data: Request.Response<Any?>) {
                        logger.log(Level.FINEST, "resubscribe successfully")
                    }

                    override
                    fun onFailed(error: Request.Response<Any?>) {
                        logger.log(Level.FINEST, "resubscribe failed")
                    }
                })
            }
        } catch (e: JSONException) {
            logger.log(Level.FINEST, "resubscribe failed", e)
        }
    }

    /**
     * 处理socket失效重连事件
     * @param event: 重连事件
     */
    @Subscribe
    fun onEvent(event: TelbeTroConnection.ExpiredReconnectedEvent?) {
        logger.log(
            Level.FINEST,
            "PubSubSubscriber on GSocketExpiredReconnectedEvent re-subscribe"
        )
        resubscribeAll()
    }

    /**
     * 退订
     */
    fun unsubscribe(channel:String,listener:TelbeTroEventListener) {
        if (Objects.isNull(listener)) {
            logger.log(Level.FINEST, "unsubscribeEventListener is required")
            throw GException("unsubscribeEventListener is required")
        }
        // Uses the same validation as subscribe: an empty channel gets a 400 failure on the
        // listener.
        if (Objects.isNull(channel) || channel.isEmpty()) {
            logger.log(Level.FINEST, "channel is required")
            listener.onFailed(GResult(400,"channel is required"))
            return
        }
        try {
            val json = JSONObject()
            json.put("channel", channel)
            val request = Request<Any?>()
                    .event(SocketEvent.unsubscribe.name)
                    .data(json)
                    .permission(Permission.WRITE)
                    .timeout(SdkConfig.shared.requestTimeout())
                    .totalTimeout(SdkConfig.shared.requestTotalTimeout())
                    .callback(object : Request.Callback<Any?>() {
                        override
                        fun onSuccess(data: Request.Response<Any?>) {
                            logger.log(Level.FINEST, "unsubscribe successfully")
                            // The local entry is removed only after the server confirms, so a
                            // failed unsubscribe keeps delivering messages to the old listener.
                            subscribers.remove(channel)
                            listener.onSuccess(GResult(data.code,data.data))
                        }

                        override
                        fun onFailed(error: Request.Response<Any?>) {
                            logger.log(Level.FINEST, "unsubscribe failed")
                            listener.onFailed(GResult(error.code,error.data))
                        }
                    })
            // The request is sent asynchronously. Its result reaches the caller only through the
            // callback above.
            RequestSender.instance.send(request)
        } catch (e: JSONException) {
            logger.log(Level.FINEST, "unsubscribe failed", e)
            listener.onFailed(GResult(400,e.message))
        }

    }

}
