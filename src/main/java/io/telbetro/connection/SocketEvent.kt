package io.telbetro.connection

/**
 * The names are the socket event names on the wire.
 */
@Suppress("EnumEntryName")
enum class SocketEvent {
    authorize, subscribe, unsubscribe, publish, message, ack
}
