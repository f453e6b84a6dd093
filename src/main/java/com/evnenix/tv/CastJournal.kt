package com.evnenix.tv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A log of cast attempts. Each attempt leaves one line: when it started, what
 * kind it was, which TV it went to, which stages it passed and how it ended.
 * Up to a dozen recent lines are kept in shared preferences, across restarts.
 */
object CastJournal {
    /**
     * Month names and day formats stay English whatever the device locale is.
     */
    private const val PREFS = "cast_journal"
    private const val KEY_LINES = "lines"
    private const val MAX_LINES = 12
    private const val MAX_STEPS = 14
    private val clock = SimpleDateFormat("MMM d HH:mm:ss", Locale.US)

    // The attempt currently in flight; a new begin() closes out the previous one.
    @Volatile private var current: Attempt? = null

    private class Attempt(val startedAt: Long, val kind: String, val tv: String, val what: String) {
        val steps = mutableListOf<String>()
    }

    /** Start a cast attempt. [what] is the file name, the body size, or an action. */
    @Synchronized
    fun begin(context: Context, kind: String, tv: String, what: String) {
        // Close out an attempt that never reported back.
        current?.let { finish(context, it, "abandoned", "another cast started") }
        // A blank TV name is stored as "?" so the line keeps its shape.
        current = Attempt(System.currentTimeMillis(), kind, tv.ifBlank { "?" }, what)
    }

    /** Record a stage inside the current attempt (seconds since it began). */
    @Synchronized
    fun step(context: Context, stage: String, detail: String = "") {
        val attempt = current ?: return
        // Stages past the fourteenth are dropped, so the earliest ones are kept.
        if (attempt.steps.size >= MAX_STEPS) return
        // Whole seconds, truncated: 2.9 s after begin shows as "2s".
        val sec = (System.currentTimeMillis() - attempt.startedAt) / 1000
        // Trimming drops the trailing space when the detail is blank, giving e.g. "connect@3s".
        attempt.steps += "$stage@${sec}s ${ErrorReporter.scrub(detail)}".trim()
    }

    /** Finish the current attempt with an outcome and the reason. */
    @Synchronized
    fun end(context: Context, outcome: String, detail: String = "") {
        // An end with no matching begin writes a short line: the time, the outcome and the detail.
        val attempt = current ?: run {
            // An end with no begin is still recorded.
            append(context, "${clock.format(Date())} $outcome ${ErrorReporter.scrub(detail)}".trim())
            return
        }
        // Cleared before finishing so a later begin() does not close this attempt a second time.
        current = null
        finish(context, attempt, outcome, detail)
    }

    /**
     * Does not touch current; begin() and end() handle that themselves.
     */
    private fun finish(context: Context, a: Attempt, outcome: String, detail: String) {
        val sec = (System.currentTimeMillis() - a.startedAt) / 1000
        val line = buildString {
            append(clock.format(Date(a.startedAt))).append(' ')
            append(a.kind).append(" → ").append(a.tv).append(" · ").append(a.what)
            append(" → ").append(outcome).append(" after ").append(sec).append('s')
            if (detail.isNotBlank()) append(": ").append(ErrorReporter.scrub(detail))
            if (a.steps.isNotEmpty()) append(" | steps: ").append(a.steps.joinToString(" > "))
        }
        append(context, line)
    }

    // Adds a line to the stored journal, keeping only the newest MAX_LINES.
    private fun append(context: Context, line: String) {
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An unreadable stored value starts a fresh list instead of failing.
            val arr = runCatching { JSONArray(prefs.getString(KEY_LINES, "[]")) }.getOrDefault(JSONArray())
            val lines = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) lines += arr.optString(i)
            // Each stored line is capped at 900 characters.
            lines += line.take(900)
            // Oldest lines go first: with 12 stored, adding one removes the first.
            while (lines.size > MAX_LINES) lines.removeAt(0)
            prefs.edit().putString(KEY_LINES, JSONArray(lines).toString()).apply()
        } catch (_: Throwable) {
            // Failures to store the journal are ignored.
        }
        // Logged even when storing failed.
        AppLogging.i("CastJournal", line)
    }

    /** The stored lines plus the attempt still in flight. */
    @Synchronized
    fun recentText(context: Context): String = try {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = JSONArray(prefs.getString(KEY_LINES, "[]"))
        val saved = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        // The in-flight attempt is never stored; it appears only here.
        val live = current?.let {
            "${clock.format(Date(it.startedAt))} ${it.kind} → ${it.tv} · ${it.what} → " +
                "still in progress" +
                if (it.steps.isEmpty()) "" else " | steps: ${it.steps.joinToString(" > ")}"
        }
        (saved + listOfNotNull(live)).joinToString("\n")
    } catch (_: Throwable) {
        ""
    }
}
