package com.evnenix.tv

import android.app.Activity
import androidx.mediarouter.media.MediaRouter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Hands an already-resolved stream off to the connected cast receiver (Google Cast, Roku or DLNA).
 *
 * Reads the route straight from the platform [MediaRouter].
 */
object CastHandoff {

    /** The kind of cast receiver currently selected. */
    enum class Target { CHROMECAST, ROKU, DLNA, NONE }

    fun targetOf(activity: Activity): Target {
        // If the router lookup throws, the route is null and only the Google Cast session check
        // can still match.
        val route = runCatching { MediaRouter.getInstance(activity).selectedRoute }.getOrNull()
        // Roku and DLNA are matched from the selected route before the Cast session, so a
        // connected Cast session never overrides a selected Roku or DLNA route.
        return when {
            RokuCast.isRokuRoute(route) -> Target.ROKU
            DlnaCast.isDlnaRoute(route) -> Target.DLNA
            CastSupport.currentSession(activity)?.isConnected == true -> Target.CHROMECAST
            else -> Target.NONE
        }
    }

    /** The selected route's display name ("" when not known). */
    fun deviceName(activity: Activity): String =
        runCatching { MediaRouter.getInstance(activity).selectedRoute?.name.orEmpty() }.getOrNull().orEmpty()

    /**
     * Send the already-resolved [streamUrl] to the connected receiver. Blocks the calling thread while the
     * Google Cast load is handed to the UI thread.
     * @return `null` on success (sent), or a short failure label such as "no_stream", "no_receiver",
     *   "tv_no_control", "roku_no_address" or "cast_load_refused".
     */
    fun send(
        activity: Activity,
        target: Target,
        route: MediaRouter.RouteInfo?,
        streamUrl: String,
        headers: Map<String, String>,
        title: String,
        isLive: Boolean,
    ): String? {
        // A blank URL returns before anything is written to the journal. Every other call is
        // bracketed by begin and end.
        if (streamUrl.isBlank()) return "no_stream"
        val tag = when (target) {
            Target.ROKU -> "Roku"
            Target.DLNA -> "DLNA"
            Target.CHROMECAST -> "Google Cast"
            Target.NONE -> "none"
        }
        val receiverName = route?.name.orEmpty().ifBlank { deviceName(activity) }
        CastJournal.begin(activity, tag, receiverName, if (isLive) "live channel (preview)" else "film (preview)")
        val err = sendInner(activity, target, route, streamUrl, headers, title, isLive)
        if (err == null) {
            CastJournal.end(activity, "sent", "tv=${CastRelay.requestCount()}")
        } else {
            CastJournal.end(activity, "failed", err)
        }
        return err
    }

    private fun sendInner(
        activity: Activity,
        target: Target,
        route: MediaRouter.RouteInfo?,
        streamUrl: String,
        headers: Map<String, String>,
        title: String,
        isLive: Boolean,
    ): String? = when (target) {
        Target.ROKU -> {
            val ip = route?.extras?.getString("roku_ip").orEmpty()
            if (ip.isBlank()) {
                "roku_no_address"
            } else {
                // Uses the original URL when the relay does not publish one.
                val mediaUrl = CastRelay.publish(activity, streamUrl, headers) ?: streamUrl
                // The query is stripped before the extension check. For example, "a.M3U8?t=1"
                // gives "hls", and "a.mp4?f=.m3u8" gives "mp4".
                val format = if (streamUrl.substringBefore('?').lowercase().contains(".m3u8")) "hls" else "mp4"
                RokuCast.play(ip, mediaUrl, title, format)
            }
        }
        Target.DLNA -> {
            val control = route?.extras?.getString("dlna_control").orEmpty()
            if (control.isBlank()) {
                "tv_no_control"
            } else {
                val href = CastRelay.publishForDlna(activity, streamUrl, headers) ?: streamUrl
                DlnaCast.play(control, href, title, CastRelay.dlnaMimeFor(href))
            }
        }
        Target.CHROMECAST -> {
            val castUrl = CastRelay.publishForCast(activity, streamUrl, headers, isLive) ?: streamUrl
            var failure: String? = null
            val done = CountDownLatch(1)
            activity.runOnUiThread {
                // Success here only means the load started. A later failure reported in the
                // callback is logged but not returned.
                val started = CastSupport.loadMedia(activity, castUrl, title, isLive, 0L) { ok, msg, _ ->
                    if (!ok) AppLogging.w("CastHandoff", "cast_load_failed $msg")
                }
                if (!started) failure = "cast_load_refused"
                done.countDown()
            }
            // After 5 seconds, or on interrupt, this returns whatever failure holds at that
            // moment. That is null if the UI block has not run yet.
            runCatching { done.await(5, TimeUnit.SECONDS) }
            failure
        }
        Target.NONE -> "no_receiver"
    }

    /** Best-effort: stop whatever the receiver is playing and release the relay. */
    fun stop(activity: Activity, target: Target, route: MediaRouter.RouteInfo?) {
        when (target) {
            Target.ROKU -> route?.extras?.getString("roku_ip")?.takeIf { it.isNotBlank() }
                ?.let { RokuCast.home(it) }
            Target.DLNA -> route?.extras?.getString("dlna_control")?.takeIf { it.isNotBlank() }
                ?.let { DlnaCast.stop(it) }
            else -> Unit
        }
        // The relay is released for every target, including NONE.
        CastRelay.stop()
    }
}
