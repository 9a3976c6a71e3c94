package io.telbetro.connection.socket

import io.telbetro.b.a.b.b
import io.telbetro.b.a.b.z
import io.telbetro.b.a.c.a
import io.telbetro.connection.ConnectionBase
import io.telbetro.connection.ConnectionStatus
import io.telbetro.org.a.i
import io.telbetro.org.greenrobot.eventbus.EventBus
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Wraps one socket and turns its connect and reconnecting events into status changes and EventBus
 * events.
 */
internal class SocketClient : ConnectionBase() {
    companion object {
        /**
         * Only args[0] is forwarded, so an ack that arrives with no arguments throws
         * ArrayIndexOutOfBoundsException.
         */
        private fun invokeAckListener(ackEventListener: AckEventListener, args: Array<Any>) {
            ackEventListener.onAck(args[0])
        }

        /**
         * client and self are the same instance at every call site here.
         */
        private fun onConnectEvent(client: SocketClient, self: SocketClient, args: Array<Any>) {
            client.logger.log(Level.FINEST, "EVENT_CONNECT", args)
            self.setStatus(ConnectionStatus.CONNECTED)
            EventBus.iq().m(ConnectedEvent())
        }

        private fun onReconnectingEvent(client: SocketClient, self: SocketClient, args: Array<Any>) {
            client.logger.log(Level.FINEST, "EVENT_RECONNECTING", args)
            self.setStatus(ConnectionStatus.RECONNECTING)
            EventBus.iq().m(ReconnectingEvent())
        }

        private fun onMessageEvent(client: SocketClient, eventName: String, messageEventListener: MessageEventListener, args: Array<Any>) {
            client.logger.log(Level.FINEST, "EVENT_$eventName", args)
            // Only the first event argument reaches the listener.
            messageEventListener.onMessage(args[0])
        }
    }

    /**
     * Assigned only in connect, so every other method throws UninitializedPropertyAccessException
     * if it is called first.
     */
    private lateinit var socket: z

    private val logger: Logger = Logger.getLogger(SocketClient::class.java.name)

    fun connect(url: String?, options: b.a?) {
        socket = b.a(url, options)
        // addListener reads socket, so register must follow the assignment above.
        register()
        // Status moves to connecting before socket.E() runs.
        onConnecting()
        socket.E()
    }

    override fun onDisconnected() {
        // Base-class teardown runs before socket.J().
        super.onDisconnected()
        socket.J()
    }

    fun emitWithAck(eventName: String, data: i, ackEventListener: AckEventListener) {
        socket.a(eventName, arrayOf<Any>(data)) { args: Array<Any> -> invokeAckListener(ackEventListener, args) }
    }

    fun emit(eventName: String?, data: i) {
        socket.b(eventName, data)
    }

    override fun register() {
        addListener("connect") { args: Array<Any> -> onConnectEvent(this, this, args) }
        addListener("reconnecting") { args: Array<Any> -> onReconnectingEvent(this, this, args) }
    }

    /**
     * Each call adds one more listener for eventName, even if one is already there.
     */
    fun on(eventName: String, messageEventListener: MessageEventListener) {
        addListener(eventName) { args: Array<Any> -> onMessageEvent(this, eventName, messageEventListener, args) }
    }

    private fun addListener(event: String, listener: a.a_2) {
        socket.a(event, listener)
    }

    fun off(eventName: String) {
        socket.e(eventName)
    }
}
