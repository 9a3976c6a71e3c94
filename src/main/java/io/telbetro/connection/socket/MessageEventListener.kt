/*
 * Receives the first argument of each socket event registered through SocketClient.on.
 */
package io.telbetro.connection.socket

internal interface MessageEventListener {
    fun onMessage(data: Any)
}
