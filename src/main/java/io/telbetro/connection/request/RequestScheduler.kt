package io.telbetro.connection.request

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * While started, checks the current RequestSender's requests every PERIOD ms.
 */
internal class RequestScheduler private constructor() {
    private val logger = Logger.getLogger(RequestScheduler::class.java.name)
    private var executor: ScheduledExecutorService? = null

    @Synchronized
    fun start() {
        if (executor != null) {
            return
        }
        executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "RequestScheduler").apply { isDaemon = true } }
        executor!!.scheduleWithFixedDelay({
            // A listener that throws must not end the checks of the requests after it.
            try {
                RequestSender.instance.check()
            } catch (e: RuntimeException) {
                logger.log(Level.WARNING, "request check", e)
            }
        }, PERIOD, PERIOD, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop() {
        executor?.shutdownNow()
        executor = null
    }

    companion object {
        private const val PERIOD = 100L

        val shared = RequestScheduler()
    }
}
