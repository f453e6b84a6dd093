package com.evnenix.tv.speed

import com.evnenix.tv.AppLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor

/**
 * Measures the line against the backend's speed-test server: the best of three pings, then a
 * download of up to [MAX_BYTES] for at most [MAX_SECONDS], reporting the running rate on the
 * way. One run at a time: a second one while the first is under way fails with [BusyException].
 */
object SpeedTestRunner {
    class BusyException : IllegalStateException("A speed test is already running")

    class Result(val mbps: Double, val pingMs: Long, val bytes: Long, val seconds: Double)

    private const val PING_URL = "https://app.example/api/v1/speedtest/ping"
    private const val DOWNLOAD_URL = "https://app.example/api/v1/speedtest/download?bytes="
    private const val MAX_BYTES = 50_000_000L
    private const val MAX_SECONDS = 10.0
    private const val PINGS = 3
    private const val LIVE_EVERY_NANOS = 250_000_000L

    private val running = AtomicBoolean(false)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Runs the test; [onLive] gets the rate so far in Mbps, on the caller's dispatcher. */
    suspend fun run(onLive: (Double) -> Unit): Result {
        if (!running.compareAndSet(false, true)) throw BusyException()
        try {
            val caller = currentCoroutineContext()[ContinuationInterceptor] ?: Dispatchers.Main
            return withContext(Dispatchers.IO) {
                val pingMs = ping()
                val buffer = ByteArray(64 * 1024)
                var bytes = 0L
                val started = System.nanoTime()
                var lastLive = started
                client.newCall(Request.Builder().url(DOWNLOAD_URL + MAX_BYTES).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body?.byteStream() ?: throw IOException("empty answer")
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = body.read(buffer)
                        if (read < 0) break
                        bytes += read
                        val now = System.nanoTime()
                        if (now - lastLive >= LIVE_EVERY_NANOS) {
                            lastLive = now
                            val rate = mbps(bytes, (now - started) / 1e9)
                            withContext(caller) { onLive(rate) }
                        }
                        if ((now - started) / 1e9 >= MAX_SECONDS) break
                    }
                }
                val seconds = (System.nanoTime() - started) / 1e9
                if (bytes == 0L) throw IOException("no data")
                Result(mbps(bytes, seconds), pingMs, bytes, seconds).also {
                    AppLogging.i("EvneNix", "speed_test_done mbps=${String.format(Locale.US, "%.1f", it.mbps)} pingMs=$pingMs bytes=$bytes")
                }
            }
        } finally {
            running.set(false)
        }
    }

    /** The quickest of [PINGS] round trips in ms (the first also opens the connection); -1 when none answered. */
    private fun ping(): Long {
        var best = -1L
        repeat(PINGS) {
            val started = System.nanoTime()
            val ok = runCatching {
                client.newCall(Request.Builder().url(PING_URL).build()).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            val ms = (System.nanoTime() - started) / 1_000_000
            if (ok && (best < 0 || ms < best)) best = ms
        }
        return best
    }

    private fun mbps(bytes: Long, seconds: Double): Double =
        if (seconds <= 0.0) 0.0 else bytes * 8 / seconds / 1_000_000
}
