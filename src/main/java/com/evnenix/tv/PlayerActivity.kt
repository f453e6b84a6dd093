package com.evnenix.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.data.PlaybackAutoNextEpisodeStorage
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PlayerActivity : PlayerActivityBase(), RundownGuideSource {
  // Retro live-channel bar.
  private val retroLiveBar by lazy { RetroLiveBar(this) }
  // "Next episode in 10…" auto-advance (series only).
  private val nextEpisodeCountdown by lazy { NextEpisodeCountdown(this) }
  private var countdownEpisodeKey: String? = null
  private var countdownCancelledKey: String? = null
  // Only offer the countdown on episodes at least this long.
  private val nextEpisodeMinDurationMs = 300_000L

  private val uiTicker = Handler(Looper.getMainLooper())
  // Polls once a second near the end of a series episode to open the countdown.
  private val endingWatch = object : Runnable {
    override fun run() {
      // Reposts before any early return, so every return below still leaves the once-a-second poll
      // running until onStop.
      uiTicker.postDelayed(this, 1000)
      if (!isSeriesEpisodePlayback() || seriesSwitchInProgress || moviePlaybackCompleted) return
      if (nextEpisodeCountdown.isOpen()) return
      val state = currentSeriesEpisodePlayback?.let(::buildSeriesEpisodeStateKey)
        ?: return
      val duration = currentMovieDurationMs()
      // Also excludes an unknown or zero duration, which counts as too short.
      if (duration < nextEpisodeMinDurationMs) return
      val left = duration - currentMoviePositionMs()
      // Outside the last 75 s: re-arm for the next pass through the end window.
      if (left > 75_000L) {
        // Seeking back out of the end window clears both keys, so the countdown can open again on
        // the next approach.
        if (countdownEpisodeKey == state) countdownEpisodeKey = null
        if (countdownCancelledKey == state) countdownCancelledKey = null
        return
      }
      // Inside the window: open once per episode, unless the viewer cancelled it.
      if (!isMoviePlaying() || state == countdownEpisodeKey) return
      // Opens only with 1 ms to 60 s left. Between 60 s and 75 s the keys are neither cleared nor
      // used, so they do not flip back and forth at the boundary.
      if (state == countdownCancelledKey || left !in 1..60_000L) return
      showNextEpisodeCountdown(false)
    }
  }

  private fun stillAtEpisodeEnd(key: String?): Boolean =
    moviePlaybackCompleted && playerInFront() && currentSeriesEpisodePlayback?.let(::buildSeriesEpisodeStateKey) == key

  // "In front" = not finishing and at least STARTED.
  private fun playerInFront(): Boolean =
    !isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

  // Same episode, player in front and no more than 75 s left.
  private fun stillInLastMinute(key: String?): Boolean =
    playerInFront() && currentSeriesEpisodePlayback?.let(::buildSeriesEpisodeStateKey) == key &&
      currentMovieDurationMs().let { it > 0 && it - currentMoviePositionMs() <= 75_000L }

  override fun maybeAutoplayNextSeriesEpisode() {
    val state = currentSeriesEpisodePlayback?.let(::buildSeriesEpisodeStateKey) ?: return
    // Does not check countdownEpisodeKey, so reaching the end reopens the prompt if it closed
    // without a cancel.
    if (nextEpisodeCountdown.isOpen() || state == countdownCancelledKey) return
    showNextEpisodeCountdown(true)
  }

  private fun showNextEpisodeCountdown(atEnd: Boolean) {
    if (!PlaybackAutoNextEpisodeStorage.load(this)) return
    val episode = currentSeriesEpisodePlayback ?: return
    if (!isSeriesEpisodePlayback() || seriesSwitchInProgress) return
    val key = buildSeriesEpisodeStateKey(episode)
    // Set before the async resolve so the next tick does not start a second resolve. If the
    // resolve fails, the key stays set and this pass gets no countdown.
    countdownEpisodeKey = key

    lifecycleScope.launch {
      val next = runCatching { resolveSeriesEpisodeSwitchPlayback(1, episode) }.getOrNull() ?: return@launch
      // During the resolving the episode could have changed (we manually
      // switched in the meantime) → the key match prevents a stale countdown.
      val stillOurs = if (atEnd) stillAtEpisodeEnd(key) else stillInLastMinute(key)
      // Checked again because a second launch may have opened the countdown while this one was
      // resolving.
      if (!stillOurs || nextEpisodeCountdown.isOpen()) return@launch
      prefetchedNextSeriesEpisodePlayback = PrefetchedSeriesEpisodePlayback(key, next)
      // Chrome out fast — the prompt speaks now.
      hideMovieChromeImmediately(true)
      nextEpisodeCountdown.show(
        episodeLabel = next.state.episodeTitle.takeIf { it.isNotBlank() } ?: next.title,
        seconds = 10,
        // The countdown stays valid only while one of the checks above holds.
        stillValid = { stillAtEpisodeEnd(key) || stillInLastMinute(key) },
        onPlay = { launchSeriesEpisodeSwitch(1, true) },
      ) {
        // A cancel blocks both the ticker and the end-of-episode path for this key until playback
        // leaves the 75 s window.
        countdownCancelledKey = key
        // Bring the controls back so the viewer isn't left with a dead frame.
        if (moviePlaybackCompleted) showMovieChrome(false)
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // Removing first keeps repeated onStart calls from running two tickers.
    uiTicker.removeCallbacks(endingWatch)
    uiTicker.postDelayed(endingWatch, 1000)
  }

  override fun onStop() {
    uiTicker.removeCallbacks(endingWatch)
    super.onStop()
  }

  override fun handleOverlayKey(event: KeyEvent): Boolean =
    nextEpisodeCountdown.handleKey(event) || retroOkToList(event)

  override fun finish() {
    // Remember the live channel for the Retro screens.
    if (AppLook.style(this) == AppStyleMode.RETRO && isLivePlaybackMode()) {
      RetroBridge.setLastLiveChannelId(currentLiveChannel()?.id)
    }
    super.finish()
    if (isLivePlaybackMode()) overridePendingTransition(0, 0)
  }

  private fun retroOkToList(event: KeyEvent): Boolean = false

  private fun retroPills(root: View, dp: (Int) -> Int) {
    // Each TextView is dressed only once. The WeakHashMap lets views that are dropped be released.
    if (root is android.widget.TextView && root.background != null && retroDressed[root] == null) {
      val pill = android.graphics.drawable.GradientDrawable(
        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xF0143A9A.toInt(), 0xF00B2470.toInt()),
      ).apply { cornerRadius = dp(10).toFloat(); setStroke(dp(2), 0x9996B9FF.toInt()) }
      retroDressed[root] = pill
      root.background = pill
      // Clearing the tint keeps it from recolouring the pill.
      root.backgroundTintList = null
      root.setTextColor(0xFFFFFFFF.toInt())
      // If the font fails to load, the current typeface stays.
      runCatching { androidx.core.content.res.ResourcesCompat.getFont(this, com.evnenix.tv.R.font.retro_text_semibold) }
        .getOrNull()?.let(root::setTypeface)
    }
    if (root is ViewGroup) for (i in 0 until root.childCount) retroPills(root.getChildAt(i), dp)
  }

  override fun onResume() {
    super.onResume()
    // Retro keeps the stock live controls invisible.
    binding.liveControlsOverlay.alpha = if (AppLook.style(this) == AppStyleMode.RETRO) 0f else 1f
    // Removing first keeps repeated onResume calls from running two dressing loops.
    uiTicker.removeCallbacks(retroDressTick)
    uiTicker.post(retroDressTick)
  }

  override fun onPause() {
    uiTicker.removeCallbacks(retroDressTick)
    // Remember the live channel for the Retro screens.
    if (isLivePlaybackMode()) RetroBridge.setLastLiveChannelId(currentLiveChannel()?.id)
    super.onPause()
  }

  override fun onDestroy() {
    uiTicker.removeCallbacks(endingWatch)
    nextEpisodeCountdown.close()
    super.onDestroy()
  }

  override fun loadRundownGuide(channel: LiveChannel, onResult: (RundownGuide) -> Unit) {
    if (channel.id.isBlank()) return
    // The key includes today's date parameter, so a new day misses the cache.
    val today = liveEpgCacheKey(channel.id, liveEpgDateParam(0))
    // A cached entry answers for 5 minutes; after that it is fetched again.
    val cache = liveEpgCache[today]
    if (cache != null && SystemClock.elapsedRealtime() - cache.fetchedAtMs <= 300_000L) {
      answerRundownGuide(onResult, cache.programs)
      return
    }
    lifecycleScope.launch {
      // An empty list is cached and answered like any other. Only a failure or the 25 s timeout
      // leaves onResult uncalled.
      val programs = withTimeoutOrNull(25_000L) {
        withContext(Dispatchers.IO) {
          // Today only; a fetch failure is a plain "no guide".
          runCatching { loadLiveEpgPrograms(channel, 0) }.getOrNull()
        }
      } ?: return@launch
      liveEpgCache[today] = CachedLiveEpg(SystemClock.elapsedRealtime(), programs)
      answerRundownGuide(onResult, programs)
    }
  }

  // The programme on air now plus up to three titled ones after it.
  private fun answerRundownGuide(
    onResult: (RundownGuide) -> Unit,
    programs: List<LiveEpgProgram>,
  ) {
    val now = System.currentTimeMillis()
    val sorted = programs
      .filter { it.startMillis > 0L && it.endMillis > it.startMillis }
      .sortedBy { it.startMillis }
    val active = sorted.firstOrNull { it.isOnAir(now) }
    // Chain only from the active block's own END.
    val chainFrom = active?.endMillis ?: now
    val next = sorted
      .filter { it.startMillis >= chainFrom && realTitle(it.title).isNotBlank() }
      .take(3)
      .map { it.startMillis to it.title.trim() }
    onResult(
      RundownGuide(
        nowTitle = realTitle(active?.title.orEmpty()),
        nowStartMillis = active?.startMillis ?: 0L,
        nowEndMillis = active?.endMillis ?: 0L,
        upcoming = next,
      )
    )
  }

  private fun realTitle(title: String): String = onAirRealTitle(title)

  override fun showLayoutLiveBar(title: String, message: String, autoHideMs: Long): Boolean {
    if (AppLook.style(this) != AppStyleMode.RETRO) return false
    // If several channels share the title, the first one wins. With no match, the current channel
    // is used.
    val channel = liveChannelPlaylist.firstOrNull { it.title == title } ?: currentLiveChannel()
    retroLiveBar.show(channel?.number?.toString().orEmpty(), title, message, autoHideMs)
    val channelId = channel?.id
    retroLiveBar.channelId = channelId
    if (channel != null) {
      // Only apply the guide if the bar still shows this channel.
      loadRundownGuide(channel) { guide ->
        if (retroLiveBar.channelId == channelId) retroLiveBar.setGuide(guide)
      }
    }
    // True means the Retro bar handled it. The false above leaves the caller to show its own bar.
    return true
  }

  private var retroKeyDown = -1
  private val retroDressed = java.util.WeakHashMap<View, android.graphics.drawable.Drawable>()
  // Re-dresses the visible overlays in the Retro look every 400 ms; stops
  // once the activity is finishing or destroyed or the style is not Retro.
  private val retroDressTick: Runnable = object : Runnable {
    override fun run() {
      if (isFinishing || isDestroyed) return
      if (AppLook.style(this@PlayerActivity) != AppStyleMode.RETRO) return
      // Truncates, so 10 dp at density 1.5 gives 15 px.
      val dp = { i: Int -> (i * resources.displayMetrics.density).toInt() }
      val accent = resolveThemeColor(this@PlayerActivity, R.attr.stbColorAccent)
      val time = getString(R.string.system_time_badge, "").trim()
      listOf<ViewGroup>(
        binding.liveEpgOverlay, binding.liveControlsOverlay, binding.movieControlsOverlay,
      ).forEach { root ->
        if (root.visibility == View.VISIBLE)
          RetroLook.dressTree(root, dp, accent, time, retroDressed)
      }
      if (binding.liveControlsOverlay.visibility == View.VISIBLE) retroPills(binding.liveControlsOverlay, dp)
      // Reposted only here, so any early return ends the loop until the next onResume.
      uiTicker.postDelayed(this, 400)
    }
  }

  override val touchControls: Boolean
    get() = false
}
