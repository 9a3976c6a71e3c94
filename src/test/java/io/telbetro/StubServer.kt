package io.telbetro

import org.junit.rules.ExternalResource
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Runs node stubs/server.js for the tests and keeps the lines it prints. */
object StubServer {
    val lines: MutableList<String> = CopyOnWriteArrayList()
    private var process: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    fun start() {
        if (process?.isAlive == true) return
        val started = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true).start()
        val listening = CountDownLatch(1)
        thread(isDaemon = true) {
            started.inputStream.bufferedReader().forEachLine {
                lines.add(it)
                if (it.contains("listening")) listening.countDown()
            }
        }
        check(listening.await(10, TimeUnit.SECONDS)) { "stub server did not start: $lines" }
        process = started
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    /** Waits up to 10 s until what the server printed passes the test. */
    fun await(test: (List<String>) -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!test(lines)) {
            check(System.currentTimeMillis() < deadline) { "the stub server did not print that: $lines" }
            Thread.sleep(50)
        }
    }

    /** For a test class: starts the server before each test and disconnects TelbeTro after it. */
    class Session : ExternalResource() {
        override fun before() = start()

        override fun after() = TelbeTro.disconnect(null)
    }

    /** Sends a signal such as STOP or CONT to the server process. */
    fun signal(name: String) {
        ProcessBuilder("kill", "-$name", process!!.pid().toString()).start().waitFor()
    }
}
