package com.evnenix.tv.main

import com.google.android.gms.cast.MediaStatus
import com.evnenix.tv.AppLogging
import com.evnenix.tv.CastHandoff
import com.evnenix.tv.CastJournal
import com.evnenix.tv.CastSupport
import com.evnenix.tv.DlnaCast
import com.evnenix.tv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun LiveSection.watchBrowseCastHealth(
    seq: Int,
    target: CastHandoff.Target,
    control: String,
    name: String,
) {
    // Four checks at about 4s, 8s, 13s and 20s after start; after the last check the watch just
    // ends.
    val backoffMs = longArrayOf(4_000, 4_000, 5_000, 7_000)
    for (delayMs in backoffMs) {
        delay(delayMs)
        // A newer watch started, the host is finishing, or the cast target changed.
        if (seq != browseCastWatchSeq ||
            host.isFinishing ||
            host.browseCastTarget != target
        ) {
            return
        }
        var stopped = false
        when (target) {
            CastHandoff.Target.DLNA -> {
                // Without a control URL there is nothing to probe, so the watch ends.
                if (control.isBlank()) return
                // The transport-state probe runs on the IO dispatcher.
                val state = withContext(Dispatchers.IO) { DlnaCast.transportState(control) }
                // Only a reported STOPPED or NO_MEDIA_PRESENT counts as stopped.
                stopped = state == "STOPPED" || state == "NO_MEDIA_PRESENT"
            }
            CastHandoff.Target.CHROMECAST -> {
                // No session or media client ends the watch instead of retrying.
                val remote = CastSupport.currentSession(host)?.remoteMediaClient ?: return
                // Only an idle player with an error reason counts as stopped.
                stopped =
                    remote.playerState == MediaStatus.PLAYER_STATE_IDLE &&
                        remote.idleReason == MediaStatus.IDLE_REASON_ERROR
            }
            else -> return
        }
        // Any other state, including an unreadable one, waits for the next delay.
        if (!stopped) continue
        // Report the failed hand-off and show the placeholder.
        AppLogging.w("EvneNix", "cast_preview_stopped name=$name target=$target")
        CastJournal.end(host, "failed", "set stopped after the hand-off")
        showLivePreviewPlaceholder(
            host.getString(R.string.player_cast_failed, name),
            false,
        )
        // The failure is handled once per watch.
        return
    }
}
