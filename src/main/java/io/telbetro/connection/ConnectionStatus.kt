/*
 * Lifecycle states of a connection. isConnected covers CONNECTED and both reconnected states,
 * isConnecting covers CONNECTING and RECONNECTING, and DISCONNECTED and CONNECT_FAILED belong to
 * neither.
 */
package io.telbetro.connection

import java.util.EnumSet

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED,
    EXPIRED_RECONNECTED,
    CONNECT_FAILED;

    val isConnected: Boolean
        get() = CONNECTED_STATES.contains(this)

    val isConnecting: Boolean
        get() = CONNECTING_STATES.contains(this)

    companion object {
        private val CONNECTED_STATES: MutableSet<ConnectionStatus> = EnumSet.of(
            CONNECTED,
            RECONNECTED,
            EXPIRED_RECONNECTED
        )
        private val CONNECTING_STATES: MutableSet<ConnectionStatus> = EnumSet.of(
            CONNECTING,
            RECONNECTING,
        )
    }

}
