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
import io.telbetro.org.greenrobot.eventbus.EventBus
import io.telbetro.org.greenrobot.eventbus.Subscribe
import io.telbetro.org.json.JSONArray
import io.telbetro.org.json.JSONException
import io.telbetro.org.json.JSONObject
import java.net.URISyntaxException
import java.util.logging.Level

/**
 * At most one instance exists, held by ConnectionManager. Constructing one starts connecting and
 * authorizing at once.
 */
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
    private var sessionId: String? = null
    private var reconnectCount: Int = 0

    /**
     * transport and requestSender must be assigned before onConnecting, which uses both. Calling
     * it earlier would find them still null.
     */
    init {
        register()
        transport = SocketClient()
        requestSender = RequestSender(transport)
        onConnecting()
    }

    override fun onConnecting() {
        super.onConnecting()
        // The host is prefixed with "wx-" and port 443 is fixed.
        val url = "https://wx-${telbeTroInitOptions.getHost()}:443"
        val iOpts = io.telbetro.b.a.b.b.a().apply {
            cy = arrayOf("websocket")
            aw = SdkConfig.shared.socketOptionValue()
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
                    s(ServiceType.PUBSUB.name);
                }
                val id = connectOptions.getId()
                // userData is parsed as JSON only when non-empty, then sent as its text form.
                val userData = if (connectOptions.getData()
                        .isNullOrEmpty()
                ) null else JSONObject(connectOptions.getData())
                // Anonymous when the user id is null or empty.
                val isAnonymous = id.isNullOrEmpty()
                val sessionInfo = SessionStore.loadSession(telbeTroInitOptions.getContext())
                // sid is null until an authorize succeeds. After that it carries the previous
                // session id, which onAuthorizeSuccess compares with the returned one.
                it.d("appkey", telbeTroInitOptions.getAppkey())
                    .d("userId", connectOptions.getId())
                    .d("userData", userData?.toString())
                    .d("otp", connectOptions.getOtp())
                    .d("artifactVersion", SdkInfo.getBuildVersion())
                    .d("v", SdkInfo.getVersion())
                    .d("sid", this.sessionId)
                    .g("allowNT", false)
                    .d("modules", modules)
                    .g("a", isAnonymous)
                    .d("z", PlatformInfo.getEncodedInfo())
                    .d("sm", sessionInfo)
            } catch (e: JSONException) {
                logger.log(Level.FINEST, "authorize", e)
                connectListener.onFailed(GResult(400, "connect error"))
            }

        }
        // The same request is built for the first connect and for every reconnect.
        val request = Request<Any>()
            .name(RocketType.authorize.name)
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
        requestSender.send<Any>(request)
    }

    private fun onAuthorizeSuccess(response: Request.Response<*>) {
        // Throws ClassCastException if the response data is not a JSONObject.
        val json = response.getData() as JSONObject
        val sid = json.bM("sid")
        // Compare against the stored sessionId before it is overwritten below. A changed id on
        // reconnect yields EXPIRED_RECONNECTED.
        if (this.currentStatus == ConnectionStatus.RECONNECTING) {
            if (this.sessionId != sid) {
                this.status = io.telbetro.connection.ConnectionStatus.EXPIRED_RECONNECTED
                EventBus.getDefault().m(ExpiredReconnectedEvent())
            } else {
                this.status = io.telbetro.connection.ConnectionStatus.RECONNECTED
            }
        } else {
            this.status = io.telbetro.connection.ConnectionStatus.CONNECTED
        }
        this.sessionId = sid
        val enablePublish = json.bG("enablePublish")
        val enableSubscribe = json.bG("enableSubscribe")
        // Each permission is added at most once across repeated authorizations.
        if (enablePublish && !this.permissionList.contains(Permission.WRITE)) {
            this.addPermission(Permission.WRITE)
        }
        if (enableSubscribe && !this.permissionList.contains(Permission.READ)) {
            this.addPermission(Permission.READ)
        }
        val sm = json.bK("sm")
        // saveSession ignores a null sm, keeping the earlier stored session.
        SessionStore.saveSession(sm, telbeTroInitOptions.getContext())
        // Reset so onProgress counts restart from 1 on the next outage.
        this.reconnectCount = 0
        connectListener.onSuccess(GResult(ResultStatus.OK.code(), ResultStatus.OK.content()))
        EventBus.getDefault().m(ConnectedEvent())
    }

    private fun onAuthorizeFailed(response: Request.Response<*>) {
        // The socket is closed before the failure is reported.
        transport.onDisconnected()
        status =
            ConnectionStatus.CONNECT_FAILED
        val json = response.getData() as JSONObject
        // A resultCode of 0 is reported as 408, and null content as the TIME_OUT text.
        val resultCode = if (json.bI("resultCode") == 0) 408 else json.bI("resultCode")
        val content =
            if (json.bM("content") == null) ResultStatus.TIME_OUT.content() else json.bM("content")
        val result =
            GResult<Any?>(resultCode, content)
        connectListener.onFailed(result)
        EventBus.getDefault().m(ConnectFailedEvent())
    }

    override fun getTransport(): SocketClient {
        return transport
    }

    /**
     * Keyed by rocketTypes.name, the same key unsubscribe passes to off.
     */
    fun subscribe(rocketTypes: RocketType, gSocketMessageEventListener: MessageListener) {
        transport.on(rocketTypes.name, object : MessageEventListener {
            override fun onMessage(message: Any) {
                gSocketMessageEventListener.onMessage(message)
            }
        })
    }

    fun unsubscribe(rocketTypes: RocketType) {
        transport.off(rocketTypes.name)
    }

    fun publish(rocketTypes: RocketType, data: JSONObject) {
        transport.emit(rocketTypes.name, data)
    }

    /**
     * Order: mark disconnected, stop sending, close the socket, unregister, then clear the
     * singleton so a new connect is accepted. The listener and DisconnectEvent come last.
     */
    fun disconnect(listener: TelbeTroEventListener?) {
        onDisconnected()
        requestSender.stop()
        transport.onDisconnected()
        // Throws if instance is already null; ConnectionManager.disconnect checks this first.
        ConnectionManager.getInstance()!!.unregister()
        ConnectionManager.instance = null
        listener?.onSuccess(GResult(ResultStatus.OK.code(), ResultStatus.OK.content()))
        EventBus.getDefault()
            .m(DisconnectEvent())
    }

    @Subscribe
    fun onIOSocketReconnected(event: ReconnectedEvent) {
        logger.log(
            Level.FINEST,
            String.format("onIOSocketReconnected status:%s", this.currentStatus),
            event
        )
        // Only a status of RECONNECTING triggers re-authorization. From CONNECTING or
        // CONNECT_FAILED nothing happens here.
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
        // Counts every reconnecting event, so two events report 1 then 2. Connected states and
        // RECONNECTING become RECONNECTING; any other status becomes CONNECTING.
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
     * Marker events carrying no data, handed to EventBus.
     */
    class ConnectedEvent

    class DisconnectEvent

    class ConnectingEvent

    class ExpiredReconnectedEvent

    class ConnectFailedEvent

    companion object ConnectionManager {
        private var instance: TelbeTroConnection? = null

        fun connect(
            telbeTroInitOptions: TelbeTroInitOptions,
            options: ConnectOptions,
            connectEventListener: ConnectEventListener,
        ): Boolean {
            // A second connect while one exists fails with 419 and returns false without touching
            // the existing connection.
            if (instance != null) {
                connectEventListener.onFailed(GResult(419, "TelbeTro has connected."))
                return false
            }
            // instance is set only after the constructor returns, though connecting has already
            // begun inside it.
            instance = TelbeTroConnection(telbeTroInitOptions, options, connectEventListener)
            return true
        }

        fun getInstance(): TelbeTroConnection? {
            return instance;
        }

        fun disconnect(disconnectEventListener: TelbeTroEventListener?) {
            // With no connection this reports 408 and returns.
            if (instance == null) {
                disconnectEventListener?.onFailed(GResult(408, "connection does not exits.") as GResult<Any>)
                return
            }
            instance!!.disconnect(disconnectEventListener)
        }
    }

}
