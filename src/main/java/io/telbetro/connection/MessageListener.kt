package io.telbetro.connection

/**
 * TelbeTroConnection.subscribe wraps this and forwards each socket message unchanged.
 */
interface MessageListener {
    fun onMessage(message: Any)
}
