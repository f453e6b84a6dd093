package com.evnenix.tv.speed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.StandardSocketOptions
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** One speed test at a time (J29): a second run while one is under way is refused, not queued. */
class SpeedTestRunnerTest {
    @Test
    fun secondRunIsBusyOnlyWhileTheFirstIsUnderWay() = runBlocking {
        // A speed-test host that accepts and then says nothing, so the first run stays under way.
        val silent = ServerSocket()
        silent.setOption(StandardSocketOptions.SO_REUSEPORT, true)
        silent.bind(InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 443))
        val accepted = Collections.synchronizedList(ArrayList<Socket>())
        val reached = CountDownLatch(1)
        Thread {
            while (true) {
                val socket = runCatching { silent.accept() }.getOrNull() ?: break
                accepted += socket
                reached.countDown()
            }
        }.apply { isDaemon = true }.start()

        val first = async(Dispatchers.IO) { runCatching { SpeedTestRunner.run { } } }
        assertTrue(reached.await(20, TimeUnit.SECONDS))
        try {
            SpeedTestRunner.run { }
            fail("a second run started while the first was under way")
        } catch (expected: SpeedTestRunner.BusyException) {
        }

        silent.close()
        synchronized(accepted) { accepted.forEach { it.close() } }
        assertTrue(withTimeout(60_000) { first.await() }.isFailure)
        // Once the first run has ended, the next one is let through (and fails on its own: no host).
        val third = runCatching { SpeedTestRunner.run { } }
        assertFalse(third.exceptionOrNull() is SpeedTestRunner.BusyException)
    }
}
