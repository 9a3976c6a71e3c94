/*
 * Entry point of the SDK. init stores the options; connect passes them to the connection manager
 * and starts the shared request scheduler; disconnect tears both down. init must run before
 * connect, because connect reads the stored options.
 */
package io.telbetro

import android.content.Context
import io.telbetro.connection.TelbeTroConnection
import io.telbetro.connection.request.RequestScheduler
import io.telbetro.exception.GException

/**
 * Holds the options from init. Calling connect before any init throws, because telbeTroInitOptions
 * is lateinit.
 */
object TelbeTro {
    private lateinit var telbeTroInitOptions: TelbeTroInitOptions

    @JvmStatic
    fun init(options: TelbeTroInitOptions) {
        telbeTroInitOptions = options
    }

    @JvmStatic
    fun init(host: String, appkey: String, context: Context) {
        // Empty strings are rejected here. The overload that takes a ready options object skips
        // these checks.
        if (host.isEmpty()) {
            throw GException("host is required")
        }
        if (appkey.isEmpty()) {
            throw GException("appkey is required")
        }
        init(TelbeTroInitOptions(host, appkey, context))
    }

    @JvmStatic
    fun connect(connectEventListener: ConnectEventListener) {
        connect(ConnectOptions(), connectEventListener)
    }

    @JvmStatic
    fun connect(options: ConnectOptions, connectEventListener: ConnectEventListener) {
        val result: Boolean = TelbeTroConnection.ConnectionManager.connect(telbeTroInitOptions, options, connectEventListener)
        // false means a connection already exists and the manager has already reported code 419,
        // so the scheduler is left alone.
        if (result) {
            RequestScheduler.shared.start()
        }
    }

    @JvmStatic
    fun disconnect(disconnectEventListener: TelbeTroEventListener?) {
        TelbeTroConnection.ConnectionManager.disconnect(disconnectEventListener)
        // Runs even when there was no connection and the manager reported 408 instead.
        RequestScheduler.shared.stop()
    }
}
