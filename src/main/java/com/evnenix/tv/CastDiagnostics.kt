package com.evnenix.tv

import android.content.Context
import android.os.Build

/**
 * Sends a report for a Cast attempt that failed, with device details and the recent cast journal.
 */
object CastDiagnostics {
    /**
     * Caps how many reports a single process sends. The count lives only in memory, so it starts
     * again at zero on restart.
     */
    private const val MAX_REPORTS = 5
    private var sent = 0

    /**
     * Report a Cast attempt that did not reach playback. At most [MAX_REPORTS] reports are sent per process.
     * @param kind the cast path that was used.
     */
    fun report(context: Context, kind: String, tvName: String, tvMaker: String, what: String, detail: String) {
        // The count goes up before the report is built, so an attempt that then fails to send
        // still uses up one of the slots.
        if (sent >= MAX_REPORTS) return
        sent++
        val appContext = context.applicationContext
        val data = buildString {
            append("EvneNix 0.4.357-debug (build 399)\n")
            append("Phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append('\n')
            val tv = tvName.ifBlank { "?" }
            append("TV: ").append(tv)
                .append(if (tvMaker.isNotBlank()) " ($tvMaker)" else "").append('\n')
            append("Cast: ").append(kind).append('\n')
            append("Playing: ").append(what).append('\n')
            append("Problem: ").append(detail).append('\n')
            val journal = CastJournal.recentText(appContext)
            if (journal.isNotBlank()) {
                append("\nRecent casts on this device (oldest first):\n")
                append(journal).append('\n')
            }
        }
        // When the TV name is blank, the summary names the cast kind instead.
        ErrorReporter.reportCast(
            "Cast failed on ${tvName.ifBlank { kind }}: $detail",
            data,
        )
    }
}
