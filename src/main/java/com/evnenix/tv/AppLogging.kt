package com.evnenix.tv

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * The app's log: every line goes to the platform log and, while [ENABLED], into a bounded tail
 * that diagnostics and crash reports send ([recentActivity]).
 */
object AppLogging {

    @JvmField
    val ENABLED: Boolean = BuildConfig.VERBOSE_LOGGING

    private const val MAX_LINES = 400
    private val tail = ArrayDeque<String>(MAX_LINES)
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        remember("I", tag, message, null)
    }

    fun w(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
        remember("W", tag, message, error)
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
        remember("E", tag, message, error)
        // An error logged with its cause goes to the error list too; ErrorReporter skips network and cancel causes.
        if (error != null) ErrorReporter.onLoggedError(message, error)
    }

    /** Masks what a report must never carry even inside free text: MAC and e-mail addresses. */
    fun redact(text: String): String = text
        .replace(MAC_ADDRESS, "**:**:**:**:**:**")
        .replace(EMAIL, "***@***")

    private val MAC_ADDRESS = Regex("""(?i)\b[0-9a-f]{2}(?:[:-][0-9a-f]{2}){5}\b""")
    private val EMAIL = Regex("""[\w.+-]+@[\w-]+(?:\.[\w-]+)+""")

    /** Oldest first. */
    fun recentActivity(): List<String> = synchronized(tail) { tail.toList() }

    private fun remember(level: String, tag: String, message: String, error: Throwable?) {
        if (!ENABLED) return
        val line = buildString {
            append(synchronized(stamp) { stamp.format(Date()) }).append(' ').append(level).append('/').append(tag)
            append(": ").append(message)
            if (error != null) append(" | ").append(error.javaClass.simpleName).append(": ").append(error.message.orEmpty())
        }
        synchronized(tail) {
            if (tail.size >= MAX_LINES) tail.removeFirst()
            tail.addLast(line)
        }
    }
}
