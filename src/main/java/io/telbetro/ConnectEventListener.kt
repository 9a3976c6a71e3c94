package io.telbetro

/**
 * onProgress receives the count of reconnect attempts since the last successful authorize.
 */
interface ConnectEventListener : TelbeTroEventListener {
    fun onProgress(count: Int)
}
