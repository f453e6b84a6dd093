/*
 * Polls a DLNA renderer and mirrors its playback state in the player UI. Each run starts a daemon
 * thread that queries the transport state and, in movie mode, the position, then applies the
 * results on the UI thread. Those results go into shared activity fields such as dlnaPaused,
 * dlnaPositionMs and dlnaDurationMs. The watcher posts itself again every 5 s until the device
 * reports it has stopped, which ends the chain.
 */
package com.evnenix.tv

import android.os.SystemClock

/**
 * Следит за состоянием DLNA-устройства каждые 5 сек: переводит UI в паузу,
 * подхватывает длительность и авто-завершает просмотр, если устройство остановило воспроизведение.
 */
@Suppress("LongMethod")
internal class DlnaPlaybackWatcher(
    private val activity: PlayerActivityBase,
    private val controlUrl: String,
    private val startedAt: Long,
    private val routeName: String,
) : Runnable {
    override fun run() {
        // Returning here without posting again is how polling ends once casting is turned off or
        // the activity is closing.
        if (!activity.dlnaActive || activity.isFinishing) return
        // The same instance is passed to postDelayed below, so the watcher reschedules itself.
        val cb = this
        Thread(
            {
                // A null state becomes an empty string, which matches no branch below, so that
                // tick neither pauses nor stops and polling continues.
                val state = DlnaCast.transportState(controlUrl).orEmpty()
                // Позиция запрашивается только в режиме фильма.
                val pos = if (activity.isMoviePlaybackMode) DlnaCast.position(controlUrl) else null
                activity.runOnUiThread {
                    // Checked again because the cast may have ended while the background queries
                    // were running.
                    if (!activity.dlnaActive || activity.isFinishing) return@runOnUiThread
                    if (pos != null) {
                        activity.dlnaPositionMs = pos.first
                        // Момент замера позиции фиксируется уже в UI-потоке.
                        activity.dlnaPositionSampledAtMs = SystemClock.elapsedRealtime()
                        // Only a positive duration replaces the stored one, so a device reporting
                        // 0 keeps an earlier known value.
                        if (pos.second > 0L) activity.dlnaDurationMs = pos.second
                    }
                    if (state == "PAUSED_PLAYBACK") {
                        // The button changes only on a transition; other states such as
                        // TRANSITIONING leave dlnaPaused as it was.
                        if (!activity.dlnaPaused) {
                            activity.dlnaPaused = true
                            activity.updateMoviePlayPauseButton(playing = false)
                        }
                    } else if (state == "PLAYING") {
                        if (activity.dlnaPaused) {
                            activity.dlnaPaused = false
                            activity.updateMoviePlayPauseButton(playing = true)
                        }
                    }
                    // Если устройство не сообщило длительность, берём её у relay.
                    if (activity.isMoviePlaybackMode && activity.dlnaDurationMs <= 0L) {
                        // Asked only while no duration is known; once a positive value is stored,
                        // this fallback is skipped.
                        val dur = CastRelay.durationOf(activity.dlnaCastUrl)
                        if (dur != null && dur > 0L) {
                            activity.dlnaDurationMs = dur
                            CastRelayService.setDlnaSource(controlUrl, activity.binding.playerTitleText.text?.toString().orEmpty(), dur)
                        }
                    }
                    if (activity.isMoviePlaybackMode) activity.updateMovieProgress()
                    // Строка состояния для уведомления relay-сервиса.
                    CastRelayService.setLine(activity.dlnaNotificationLine(state))
                    // Авто-стоп: STOPPED или NO_MEDIA_PRESENT спустя 15 с после старта — устройство само завершило воспроизведение.
                    val ranLong = SystemClock.elapsedRealtime() - startedAt > 15_000L
                    // For example, with startedAt = 10 000 and a current time of 20 000, 10 000 is
                    // not over 15 000, so STOPPED is ignored and polling goes on; at 25 001 it
                    // ends the session.
                    if ((state == "STOPPED" || state == "NO_MEDIA_PRESENT") && ranLong) {
                        AppLogging.w("EvneNix", "dlna_playback_stopped name=$routeName state=$state")
                        CastJournal.end(activity, "stopped", "state=$state ${activity.castRelayNote()}")
                        activity.reportCastProblem(
                            "DLNA",
                            routeName,
                            activity.dlnaRoute?.extras?.getString("dlna_maker").orEmpty(),
                            "set stopped by itself: $state",
                        )
                        // finishPlayer = false keeps the player open so the status message below
                        // can be shown.
                        activity.dlnaRoute?.let { activity.onDlnaDisconnected(it, finishPlayer = false) }
                        activity.showGestureStatus(activity.getString(R.string.player_cast_failed, routeName) + " [tv=$state]", durationMs = 12000L)
                    } else {
                        // Rescheduling happens only here, so the stop branch ends the polling
                        // chain.
                        activity.binding.root.postDelayed(cb, 5000L)
                    }
                }
            },
            "dlna-state",
        ).apply {
            // A daemon thread does not keep the process alive if a query hangs.
            isDaemon = true
            start()
        }
    }
}
