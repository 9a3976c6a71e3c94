/*
 * Wraps a socket.io client socket. connect builds the socket from a URL and options, attaches the
 * connect and reconnecting handlers, and then opens it. Those handlers set the inherited status
 * and post ReconnectedEvent or ReconnectingEvent on the default EventBus. on adds one handler per
 * event name that passes only the first argument to a MessageEventListener. connect must run
 * before any other method, because socket is lateinit and any earlier access throws
 * UninitializedPropertyAccessException.
 */
package io.telbetro.connection.socket

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.telbetro.connection.ConnectionBase
import io.telbetro.connection.ConnectionStatus
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import java.util.logging.Level
import java.util.logging.Logger

internal class SocketClient : ConnectionBase() {
    companion object {
        private fun invokeAckListener(ackEventListener: AckEventListener, args: Array<Any>) {
            // Only the first acknowledgement argument reaches the listener, and any further
            // arguments are dropped.
            ackEventListener.onAck(args[0])
        }

        private fun onConnectEvent(client: SocketClient, args: Array<Any>) {
            client.logger.log(Level.FINEST, "EVENT_CONNECT", args)
            client.status = ConnectionStatus.CONNECTED
            // The event is posted on every connect, including the first one, not only after a
            // reconnect.
            EventBus.getDefault().post(ReconnectedEvent())
        }

        private fun onReconnectingEvent(client: SocketClient, args: Array<Any>) {
            client.logger.log(Level.FINEST, "EVENT_RECONNECTING", args)
            client.status = ConnectionStatus.RECONNECTING
            EventBus.getDefault().post(ReconnectingEvent())
        }

        private fun onMessageEvent(client: SocketClient, eventName: String, messageEventListener: MessageEventListener, args: Array<Any>) {
            client.logger.log(Level.FINEST, "EVENT_$eventName", args)
            messageEventListener.onMessage(args[0])
        }
    }

    private lateinit var socket: Socket

    private val logger: Logger = Logger.getLogger(SocketClient::class.java.name)

    fun connect(url: String?, options: IO.Options?) {
        // Each call replaces the socket field, so register and any later on calls attach listeners
        // to the new socket only.
        socket = IO.socket(url, options)
        register()
        // Status moves to connecting before socket.connect() runs.
        onConnecting()
        socket.connect()
    }

    public override fun onDisconnected() {
        // Base-class teardown runs before socket.disconnect().
        super.onDisconnected()
        socket.disconnect()
    }

    fun emitWithAck(eventName: String, data: JSONObject, ackEventListener: AckEventListener) {
        // This emit form takes an argument array plus an Ack, so data is wrapped in a one-element
        // array.
        socket.emit(eventName, arrayOf<Any>(data)) { args: Array<Any> -> invokeAckListener(ackEventListener, args) }
    }

    fun emit(eventName: String?, data: JSONObject) {
        socket.emit(eventName, data)
    }

    override fun register() {
        addListener("connect") { args: Array<Any> -> onConnectEvent(this, args) }
        addListener("reconnecting") { args: Array<Any> -> onReconnectingEvent(this, args) }
    }

    fun on(eventName: String, messageEventListener: MessageEventListener) {
        // eventName is captured for the log tag, so an event named "message" is logged as
        // EVENT_message.
        addListener(eventName) { args: Array<Any> -> onMessageEvent(this, eventName, messageEventListener, args) }
    }

    private fun addListener(event: String, listener: Emitter.Listener) {
        socket.on(event, listener)
    }

    fun off(eventName: String) {
        // Removes every listener for that name, which includes the built-in handlers if called
        // with "connect" or "reconnecting".
        socket.off(eventName)
    }
}
