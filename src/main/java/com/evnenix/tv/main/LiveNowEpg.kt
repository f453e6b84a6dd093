package com.evnenix.tv.main

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.LiveEpgProgram
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Now playing" info for the channel grid and the preview header: each channel's current programme
 * plus how far through it we are, fetched on demand.
 *
 * Throttled: one request every [PACE_MS], with a long back-off once the portal starts rejecting.
 * Results are cached for [TTL_MS].
 */
class LiveNowEpg(private val host: MainActivity) {

    /**
     * progress runs 0..1 through the programme; -1 means the position is unknown.
     */
    data class Now(val programme: LiveEpgProgram, val progress: Float)

    /** Fired (on the main thread) when a channel's EPG has been (re)fetched, so its card can repaint. */
    var onUpdated: ((channelId: String) -> Unit)? = null

    private val cache = HashMap<String, Entry>()
    private val queue = ArrayDeque<LiveChannel>()
    /**
     * Ids queued or being fetched; a channel is enqueued only once until its fetch finishes.
     */
    private val queued = HashSet<String>()
    private var worker: Job? = null
    private var backoffUntil = 0L

    /**
     * The airing programme for [channel], with how far through it we are — `null` until fetched.
     * Kicks off a background fetch when the cached value is missing or older than [TTL_MS].
     */
    fun nowFor(channel: LiveChannel): Now? {
        val entry = cache[channel.id]
        // A stale entry is still returned below while a refresh is queued, so cards keep their
        // last value.
        if (entry != null && SystemClock.elapsedRealtime() - entry.at < TTL_MS) return entry.now
        request(channel)
        return entry?.now
    }

    private fun request(channel: LiveChannel) {
        // Blank ids are never fetched; duplicates are dropped by the set add.
        if (channel.id.isBlank() || !queued.add(channel.id)) return
        queue.addLast(channel)
        // Only one drain loop runs at a time.
        if (worker?.isActive != true) worker = host.lifecycleScope.launch { drain() }
    }

    private suspend fun drain() {
        while (queue.isNotEmpty()) {
            // Wait out an in-flight preview load (up to PREVIEW_WAIT_MAX_MS) before spending a request.
            var waited = 0L
            while (host.liveSection.previewLoading && waited < PREVIEW_WAIT_MAX_MS) {
                delay(200); waited += 200
            }
            // During back-off the whole queue is dropped; later nowFor calls queue channels again.
            if (SystemClock.elapsedRealtime() < backoffUntil) { queue.clear(); queued.clear(); return }
            val channel = queue.removeFirstOrNull() ?: return
            // With no client nothing is cached, so the next nowFor call retries this channel.
            val client = host.currentClient ?: run { queued.remove(channel.id); continue }
            val airing = withContext(Dispatchers.IO) {
                runCatching {
                    val programs = client.loadLiveEpgPrograms(channel.id, todayIsoDate(), 12)
                    pickNow(programs)
                }.onFailure { error ->
                    AppLogging.w("EvneNix", "live_now_epg_failed channel=${channel.id} error=${error.message}")
                    // Back-off is detected only from the error message text.
                    if (error.message.orEmpty().let { it.contains("429") || it.contains("rate limit", true) || it.contains("blocked", true) }) {
                        backoffUntil = SystemClock.elapsedRealtime() + BACKOFF_MS
                    }
                }.getOrNull()
            }
            // Failures cache null too, so a failing channel is not refetched until TTL_MS passes.
            cache[channel.id] = Entry(airing, SystemClock.elapsedRealtime())
            queued.remove(channel.id)
            onUpdated?.invoke(channel.id)
            delay(PACE_MS)
        }
    }

    /**
     * Pick the airing programme: the one on air by its real start/end times, with its progress;
     * otherwise, when the guide has times, the first programme that hasn't ended (progress unknown, -1);
     * otherwise the one whose displayed start/end text contains the wall-clock time, wrapping past
     * midnight. Zero-length intervals are skipped rather than matched.
     */
    private fun pickNow(programs: List<LiveEpgProgram>): Now? {
        if (programs.isEmpty()) return null
        val clock = System.currentTimeMillis()
        programs.firstOrNull { it.isOnAir(clock) }?.let {
            // Example: start 0, end 3,600,000, clock 900,000 gives progress 0.25.
            return Now(it, ((clock - it.startMillis).toFloat() / (it.endMillis - it.startMillis)).coerceIn(0f, 1f))
        }
        if (LiveEpgProgram.hasTimes(programs)) return Now(programs.firstOrNull { !it.hasEnded(clock) } ?: programs.first(), -1f)
        val nowCal = Calendar.getInstance()
        val nowMinutes = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)
        for (program in programs) {
            val start = minutesOf(program.startText) ?: continue
            val end = minutesOf(program.endText) ?: continue
            // Wraps midnight: 23:30 (1410) to 00:30 (30) gives length 60; at 00:10 (10), elapsed
            // is 1450 - 1410 = 40.
            val length = if (end < start) (end + 1440) - start else end - start
            val elapsed = if (nowMinutes >= start) nowMinutes - start else (nowMinutes + 1440) - start
            if (length > 0 && elapsed in 0..length) return Now(program, elapsed.toFloat() / length)
        }
        // Nothing matched: fall back to the first programme.
        return Now(programs.first(), -1f)
    }

    private fun minutesOf(text: String): Int? {
        val trimmed = text.trim().ifEmpty { return null }
        // Patterns are tried in order, each first in the default locale, then in US.
        for (pattern in listOf("h:mm a", "H:mm", "H:mm:ss")) {
            val date = runCatching { SimpleDateFormat(pattern, Locale.getDefault()).parse(trimmed) }.getOrNull()
                ?: runCatching { SimpleDateFormat(pattern, Locale.US).parse(trimmed) }.getOrNull()
                ?: continue
            val calendar = Calendar.getInstance().apply { time = date }
            return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        }
        return null
    }

    /**
     * Locale.US keeps the date digits ASCII whatever the device locale.
     */
    private fun todayIsoDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * An in-flight fetch is not cancelled and may still write its result afterwards.
     */
    fun clear() {
        cache.clear(); queue.clear(); queued.clear()
    }

    /**
     * A null [now] records that nothing is airing (or the fetch failed); it expires after [TTL_MS]
     * like any other entry.
     */
    private class Entry(val now: Now?, val at: Long)

    private companion object {
        const val TTL_MS = 10 * 60_000L
        const val BACKOFF_MS = 10 * 60_000L
        const val PACE_MS = 600L
        // Safety cap on yielding the queue to a foreground preview load.
        const val PREVIEW_WAIT_MAX_MS = 15_000L
    }
}
