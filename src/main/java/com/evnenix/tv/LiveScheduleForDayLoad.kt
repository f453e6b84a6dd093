/*
 * Loads one day of a live channel's EPG on the IO dispatcher and awaits it with a timeout.
 * Afterwards, requestSeq, the channel id and the day offset are compared with the activity's
 * fields, so a late answer to an older request is dropped. On success the programs are cached with
 * a timestamp and shown; on timeout or failure, an unavailable message is shown.
 */
package com.evnenix.tv

import android.os.SystemClock
import com.evnenix.tv.model.LiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** Загрузка EPG канала на день на IO с таймаутом; результат показывается, только если запрос ещё актуален. */
@Suppress("TooGenericExceptionCaught")
internal suspend fun CoroutineScope.showLiveScheduleForDayLoad(
    requestSeq: Int,
    activity: PlayerActivityBase,
    channel: LiveChannel,
    dayOffset: Int,
    dateParam: String,
    cacheKey: String,
) {
    try {
        val loading = async(Dispatchers.IO) {
            activity.loadLiveEpgResult(channel, dayOffset)
        }
        val result = activity.awaitLiveEpg(loading)
        if (requestSeq != activity.liveEpgRequestSeq) return
        if (activity.currentLiveChannelId != channel.id || activity.liveEpgDayOffset != dayOffset) return

        if (result == null) {
            // The timeout only stops waiting, so the still-running load is cancelled here.
            loading.cancel()
            AppLogging.w("EvneNix", "live_epg_load_timeout channelId=${channel.id} title=${channel.title} date=$dateParam")
            activity.showLiveScheduleUnavailable(channel.title, dayOffset)
            return
        }
        // Ошибка загрузки пробрасывается и обрабатывается в catch ниже.
        val programs = result.getOrThrow()
        activity.liveEpgCache[cacheKey] = PlayerActivityBase.CachedLiveEpg(SystemClock.elapsedRealtime(), programs)
        activity.showLiveEpgOverlay(channel, dayOffset, programs)
    } catch (throwable: Exception) {
        // A stale request fails silently, without logging or changing what is on screen.
        if (requestSeq == activity.liveEpgRequestSeq &&
            activity.currentLiveChannelId == channel.id &&
            activity.liveEpgDayOffset == dayOffset
        ) {
            AppLogging.w("EvneNix", "live_epg_load_failed channelId=${channel.id} title=${channel.title} date=$dateParam", throwable)
            activity.showLiveScheduleUnavailable(channel.title, dayOffset)
        }
    } finally {
        // Only the latest request clears the loading marker, so an older load finishing cannot
        // wipe a newer one's marker.
        if (requestSeq == activity.liveEpgRequestSeq) activity.liveEpgLoadingChannelId = ""
    }
}
