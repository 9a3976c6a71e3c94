package io.telbetro.connection

/**
 * Request and socket settings, all in milliseconds but maxRetries.
 */
class SdkConfig private constructor() {
    /** How long one try of a request waits for its answer before it is sent again. */
    fun requestTimeout(): Long = 3000

    /** How long a request may take over all its tries. */
    fun requestTotalTimeout(): Long = 15000

    /** How many times a request may be sent again after its first try. */
    fun maxRetries(): Int = 2

    /** The socket's reconnection delay. */
    fun reconnectionDelay(): Long = 1000

    companion object {
        @JvmStatic
        val shared = SdkConfig()
    }
}
