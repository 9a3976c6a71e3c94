/*
 * Receives the first argument of an acknowledgement returned to SocketClient.emitWithAck.
 */
package io.telbetro.connection.socket

internal interface AckEventListener {
    fun onAck(response: Any)
}
