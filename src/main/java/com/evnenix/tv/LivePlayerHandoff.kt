package com.evnenix.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer

/**
 * Holds one live ExoPlayer handed over by the mini-player so the full player can take it
 * back keyed by the channel and keep it playing instead of tearing the stream down.
 *
 * Depth-1 by construction: a new give replaces (releases) whatever was shelved, unless it is
 * the same player. Stale or channel-mismatched players are released rather than handed over.
 */
object LivePlayerHandoff {

    /** The shelved player together with the link it was playing. */
    class Taken(val player: ExoPlayer, val streamUrl: String, val headers: Map<String, String>)

    /** A shelved player older than this is released instead of handed over. */
    private const val MAX_WAIT_MS = 10_000L

    /** Marks a player as coming from the handoff. */
    const val SOURCE = "handoff"

    private class Handed(
        val channelId: String, val player: ExoPlayer, val atMs: Long,
        val streamUrl: String, val headers: Map<String, String>,
    )

    private var waiting: Handed? = null
    private val handler = Handler(Looper.getMainLooper())
    private val expire = Runnable { drop() }

    /**
     * Shelf [player] for the activity that opens [channelId]'s full player, together with the
     * link it plays. Anything not taken within [MAX_WAIT_MS] is released.
     */
    fun give(
        channelId: String,
        player: ExoPlayer,
        streamUrl: String = "",
        headers: Map<String, String> = emptyMap(),
    ) {
        // Giving the same player again must not release it. Any other shelved player is released,
        // because only one is ever held.
        waiting?.takeIf { it.player !== player }?.player?.release()
        waiting = Handed(channelId, player, SystemClock.elapsedRealtime(), streamUrl, headers)
        // Each give restarts the full 10 s expiry.
        handler.removeCallbacks(expire)
        handler.postDelayed(expire, MAX_WAIT_MS)
    }

    /**
     * Claim the shelved player if it plays [channelId] and isn't stale; otherwise release it.
     * Ownership of the player moves to the caller. Null means nothing was handed off.
     */
    fun take(channelId: String): ExoPlayer? = takeWithLink(channelId)?.player

    /** Like [take] but also returns the link the shelved player was playing. Every call
     *  clears the shelf. */
    fun takeWithLink(channelId: String): Taken? {
        val given = waiting ?: return null
        // The shelf is cleared before the checks, so a player is either returned or released,
        // never both.
        waiting = null
        handler.removeCallbacks(expire)
        // The age is checked again here, because the expiry runnable may not have run yet.
        val fresh = SystemClock.elapsedRealtime() - given.atMs <= MAX_WAIT_MS
        // A blank channel id never matches, even when the shelved id is also blank.
        return if (given.channelId == channelId && channelId.isNotBlank() && fresh) {
            Taken(given.player, given.streamUrl, given.headers)
        } else {
            // On a mismatch the player is released here, and the caller gets null.
            given.player.release()
            null
        }
    }

    /** Whether a player for [channelId] is currently shelved. */
    fun has(channelId: String): Boolean =
        waiting?.channelId == channelId && channelId.isNotBlank()

    /** Release anything still shelved. */
    fun drop() {
        waiting?.player?.release()
        waiting = null
    }
}
