/*
 * Base state shared by connections. It holds a status that starts at DISCONNECTED, which
 * subclasses change through onConnecting and onDisconnected or set directly. It also holds a list
 * of permissions that this class only adds to. It registers on the default EventBus so that
 * @Subscribe methods declared in subclasses receive posted events.
 */
package io.telbetro.connection

import io.telbetro.connection.socket.SocketClient
import org.greenrobot.eventbus.EventBus

open class ConnectionBase {
    protected var status: ConnectionStatus = ConnectionStatus.DISCONNECTED

    private val permissions: MutableList<Permission> = ArrayList()

    /**
     * Casts this, so it fails with ClassCastException unless a subclass is a SocketClient or
     * overrides it, as TelbeTroConnection does.
     */
    internal open fun getTransport(): SocketClient {
        return this as SocketClient
    }

    protected open fun onConnecting() {
        status = ConnectionStatus.CONNECTING
    }

    protected open fun onDisconnected() {
        status = ConnectionStatus.DISCONNECTED
    }

    val currentStatus: ConnectionStatus
        get() {
            return status
        }

    val permissionList: List<Permission>
        get() {
            return permissions
        }

    /**
     * There is no duplicate check here, so callers test permissionList.contains before adding.
     */
    fun addPermission(permission: Permission) {
        permissions.add(permission)
    }

    protected open fun register() {
        EventBus.getDefault().register(this)
    }

    protected fun unregister() {
        EventBus.getDefault().unregister(this)
    }

}
