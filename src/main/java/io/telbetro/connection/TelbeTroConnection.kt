/*
 * Owns one socket.io transport and runs its authorize handshake. The private constructor registers
 * on EventBus, builds the SocketClient and RequestSender, connects, and sends an authorize
 * request. The request's callback sets the status, permissions and session id, then reports to the
 * ConnectEventListener. Socket reconnect events arrive through EventBus and move the status to
 * RECONNECTING, then trigger another authorize. That authorize compares the returned sid with the
 * kept one to choose RECONNECTED or EXPIRED_RECONNECTED. The companion ConnectionManager holds at
 * most one instance, created by connect and cleared by disconnect.
 */
package io.telbetro.connection

import io.telbetro.ConnectEventListener
import io.telbetro.ConnectOptions
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.TelbeTroInitOptions
import io.telbetro.connection.request.Request
import io.telbetro.connection.request.RequestSender
import io.telbetro.connection.socket.MessageEventListener
import io.telbetro.connection.socket.ReconnectedEvent
import io.telbetro.connection.socket.ReconnectingEvent
import io.telbetro.connection.socket.SocketClient
import io.telbetro.core.PlatformInfo
import io.telbetro.core.SdkInfo
import io.telbetro.core.ServiceType
import io.telbetro.core.SessionStore
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URISyntaxException
import java.util.logging.Level

class TelbeTroConnection private constructor(
    private val telbeTroInitOptions: TelbeTroInitOptions,
    private val connectOptions: ConnectOptions,
    private val connectListener: ConnectEventListener,
) : ConnectionBase() {
    private val logger = java.util.logging.Logger.getLogger(
        TelbeTroConnection::class.java.name
    )
    private val transport: SocketClient
    private val requestSender: RequestSender
    /**
     * Kept across authorize calls. It is sent back as sid and compared with the server's sid on
     * reconnect.
     */
    private var sessionId: String? = null
    /**
     * Counts reconnecting events since the last successful authorize. The count is passed to
     * onProgress and reset to 0 on success.
     */
    private var reconnectCount: Int = 0

    init {
        register()
        transport = SocketClient()
        requestSender = RequestSender(transport)
        // Must come last, because the override of onConnecting uses transport and, through
        // authorize, requestSender.
        onConnecting()
    }

    override fun onConnecting() {
        super.onConnecting()
        // The host gets a wx- prefix and a fixed port of 443. Only the websocket transport is
        // used, and the reconnect delay comes from SdkConfig.
        val url = "https://wx-${telbeTroInitOptions.host}:443"
        val iOpts = io.socket.client.IO.Options().apply {
            transports = arrayOf("websocket")
            reconnectionDelay = SdkConfig.shared.reconnectionDelay()
        }
        try {
            transport.connect(url, iOpts)
        } catch (e: URISyntaxException) {
            logger.log(Level.FINEST, "connect error", e)
            connectListener.onFailed(GResult(400, "host is invalid"))
        }
        authorize()
    }

    private fun authorize() {
        val data = JSONObject().also {
            try {
                val modules = JSONArray().apply {
                    put(ServiceType.PUBSUB.name);
                }
                val id = connectOptions.id
                // Null or empty data becomes null. Anything else must parse as JSON, otherwise the
                // JSONException lands in the catch below.
                val userData = if (connectOptions.data
                        .isNullOrEmpty()
                ) null else JSONObject(connectOptions.data)
                // A null or empty id marks the login as anonymous through the a flag.
                val isAnonymous = id.isNullOrEmpty()
                // The session metadata saved by the last successful authorize, or null if none was
                // stored. It is sent back as sm.
                val sessionInfo = SessionStore.loadSession(telbeTroInitOptions.context)
                it.put("appkey", telbeTroInitOptions.appkey)
                    .put("userId", connectOptions.id)
                    .put("userData", userData?.toString())
                    .put("otp", connectOptions.otp)
                    .put("artifactVersion", SdkInfo.getBuildVersion())
                    .put("v", SdkInfo.getVersion())
                    .put("sid", this.sessionId)
                    .put("allowNT", false)
                    .put("modules", modules)
                    .put("a", isAnonymous)
                    .put("z", PlatformInfo.getEncodedInfo())
                    .put("sm", sessionInfo)
            } catch (e: JSONException) {
                logger.log(Level.FINEST, "authorize", e)
                connectListener.onFailed(GResult(400, "connect error"))
                // also is inline, so this return exits authorize itself and no request is sent.
                return
            }

        }
        // Timeouts come from SdkConfig. Both callbacks route back into onAuthorizeSuccess or
        // onAuthorizeFailed of this object.
        val request = Request<Any>()
            .event(SocketEvent.authorize.name)
            .data(data)
            .timeout(SdkConfig.shared.requestTimeout())
            .totalTimeout(SdkConfig.shared.requestTotalTimeout())
            .callback(object : Request.Callback<Any?>() {
                override fun onSuccess(response: Request.Response<Any?>) {
                    logger.log(Level.FINEST, "authorize onSuccess:{}", response)
                    onAuthorizeSuccess(response)
                }

                override fun onFailed(error: Request.Response<Any?>) {
                    logger.log(Level.FINEST, "authorize onFailed:{}", error)
                    onAuthorizeFailed(error)
                }
            });
        requestSender.send(request)
    }

    private fun onAuthorizeSuccess(response: Request.Response<*>) {
        // The cast throws ClassCastException if the response data is not a JSONObject.
        val json = response.data as JSONObject
        val sid = json.optString("sid")
        // Sessions are only compared on a reconnect. If the kept sid was abc and the server
        // returns xyz, the status becomes EXPIRED_RECONNECTED and ExpiredReconnectedEvent is
        // posted. Any other starting status becomes CONNECTED.
        if (this.currentStatus == ConnectionStatus.RECONNECTING) {
            if (this.sessionId != sid) {
                this.status = ConnectionStatus.EXPIRED_RECONNECTED
                EventBus.getDefault().post(ExpiredReconnectedEvent())
            } else {
                this.status = ConnectionStatus.RECONNECTED
            }
        } else {
            this.status = ConnectionStatus.CONNECTED
        }
        // Saved after the comparison above, so the next reconnect compares against this sid.
        this.sessionId = sid
        val enablePublish = json.optBoolean("enablePublish")
        val enableSubscribe = json.optBoolean("enableSubscribe")
        // The contains checks keep each permission at most once across repeated authorizes. A
        // later response with the flag false does not remove a permission.
        if (enablePublish && !this.permissionList.contains(Permission.WRITE)) {
            this.addPermission(Permission.WRITE)
        }
        if (enableSubscribe && !this.permissionList.contains(Permission.READ)) {
            this.addPermission(Permission.READ)
        }
        // A missing sm leaves the stored session untouched, because saveSession ignores null.
        val sm = json.optJSONObject("sm")
        SessionStore.saveSession(sm, telbeTroInitOptions.context)
        this.reconnectCount = 0
        connectListener.onSuccess(GResult(ResultStatus.OK.code(), ResultStatus.OK.content()))
        EventBus.getDefault().post(ConnectedEvent())
    }

    private fun onAuthorizeFailed(response: Request.Response<*>) {
        transport.onDisconnected()
        status =
            ConnectionStatus.CONNECT_FAILED
        val json = response.data as JSONObject
        // optInt returns 0 when the key is absent, so a missing or zero resultCode is reported as
        // the TIME_OUT code.
        val resultCode = if (json.optInt("resultCode") == 0) ResultStatus.TIME_OUT.code() else json.optInt("resultCode")
        val content =
            if (json.optString("content") == null) ResultStatus.TIME_OUT.content() else json.optString("content")
        connectListener.onFailed(GResult(resultCode, content))
        EventBus.getDefault().post(ConnectFailedEvent())
    }

    override fun getTransport(): SocketClient {
        return transport
    }

    /**
     * Keyed by event.name, the same key unsubscribe passes to off.
     */
    fun subscribe(event: SocketEvent, messageListener: MessageListener) {
        transport.on(event.name, object : MessageEventListener {
            override fun onMessage(message: Any) {
                messageListener.onMessage(message)
            }
        })
    }

    fun unsubscribe(event: SocketEvent) {
        transport.off(event.name)
    }

    fun publish(event: SocketEvent, data: JSONObject) {
        transport.emit(event.name, data)
    }

    fun disconnect(listener: TelbeTroEventListener?) {
        // Order matters here. The status is reset, pending requests are stopped and the socket is
        // closed. Then EventBus registration and the manager's instance are cleared, so a later
        // connect can create a new one.
        onDisconnected()
        requestSender.stop()
        transport.onDisconnected()
        // Reached through ConnectionManager.disconnect, the manager's instance is this object.
        ConnectionManager.getInstance()!!.unregister()
        ConnectionManager.instance = null
        listener?.onSuccess(GResult(ResultStatus.OK.code(), ResultStatus.OK.content()))
        EventBus.getDefault()
            .post(DisconnectEvent())
    }

    @Subscribe
    fun onIOSocketReconnected(event: ReconnectedEvent) {
        logger.log(
            Level.FINEST,
            String.format("onIOSocketReconnected status:%s", this.currentStatus),
            event
        )
        // Re-authorizes only after a reconnecting event has set RECONNECTING. In any other status,
        // a socket reconnect is ignored here.
        if (this.currentStatus == ConnectionStatus.RECONNECTING) {
            logger.log(Level.FINEST, "GSocket status:reconnecting start authorize")
            this.authorize()
        }
    }

    @Subscribe
    fun onIOSocketReconnecting(event: ReconnectingEvent) {
        logger.log(
            Level.FINEST,
            String.format("onIOSocketReconnecting status:%s", this.currentStatus),
            event
        )
        // A connected or reconnecting status becomes RECONNECTING, so the next authorize compares
        // sids. CONNECTING, DISCONNECTED or CONNECT_FAILED goes to CONNECTING instead. For
        // example, three attempts after CONNECTED give onProgress 1, 2 and 3.
        this.reconnectCount++
        if (this.currentStatus == ConnectionStatus.CONNECTED || this.currentStatus == ConnectionStatus.EXPIRED_RECONNECTED
            || this.currentStatus == ConnectionStatus.RECONNECTING || this.currentStatus == ConnectionStatus.RECONNECTED
        ) {
            this.status = ConnectionStatus.RECONNECTING
        } else {
            this.status = ConnectionStatus.CONNECTING
        }
        connectListener.onProgress(this.reconnectCount)
    }

    /**
     * Events with no payload, posted on the default EventBus to announce state changes.
     */
    class ConnectedEvent

    class DisconnectEvent

    class ConnectingEvent

    class ExpiredReconnectedEvent

    class ConnectFailedEvent

    companion object ConnectionManager {
        /**
         * The single live connection, set to null by disconnect.
         */
        private var instance: TelbeTroConnection? = null

        fun connect(
            telbeTroInitOptions: TelbeTroInitOptions,
            options: ConnectOptions,
            connectEventListener: ConnectEventListener,
        ): Boolean {
            // A second connect while one exists fails with 419 and returns false, so TelbeTro does
            // not start the scheduler again.
            if (instance != null) {
                connectEventListener.onFailed(GResult(419, "TelbeTro has connected."))
                return false
            }
            instance = TelbeTroConnection(telbeTroInitOptions, options, connectEventListener)
            return true
        }

        fun getInstance(): TelbeTroConnection? {
            return instance;
        }

        fun disconnect(disconnectEventListener: TelbeTroEventListener?) {
            // With no connection, the listener, if any, gets 408 and nothing else happens.
            if (instance == null) {
                disconnectEventListener?.onFailed(GResult(408, "connection does not exits."))
                return
            }
            instance!!.disconnect(disconnectEventListener)
        }
    }

}
