/*
 * Builds and runs a full-screen home scene for a TV app: a headline card for the first
 * quick-access live channel, a column of further channels, a row of movie posters and a scrolling
 * "on now" ticker, with the live preview player moved in behind them. show() adds the scene over
 * the home content, hides the first child, borrows the player, installs a focus watcher and starts
 * a repeating tick. Each tick calls refresh(), which repaints the clock and headline and rebuilds
 * the rails only when the data changed. pause() and hide() undo this, and the remembered tile lets
 * focus return after playback.
 */
package com.evnenix.tv.main

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.AspectRatioFrameLayout
import com.evnenix.tv.MainActivity
import com.evnenix.tv.OnAirColors
import com.evnenix.tv.R
import com.evnenix.tv.SlantDrawable
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.onAirRealTitle
import java.util.Date

/**
 * Owns one lazily built scene per host activity; the lateinit views are only set by build(), so
 * anything that reads them must run after the first show().
 */
internal class OnAirHome(private val host: MainActivity) {

    private val handler = Handler(Looper.getMainLooper())

    /** The scene, built once. */
    private var page: FrameLayout? = null
    /**
     * Set by show() and cleared by pause(); the tick and startPicture() stop doing work once it is
     * false.
     */
    private var active: Boolean = false

    private lateinit var videoSlot: FrameLayout
    private lateinit var clock: TextView

    private lateinit var headline: LinearLayout
    private lateinit var headSlab: SlantDrawable
    private lateinit var headNumber: TextView
    private lateinit var headName: TextView
    private lateinit var headTitle: TextView
    private lateinit var headMeta: TextView
    private lateinit var headHint: TextView
    /**
     * Channel painted on the headline card, or null when there are no channels; the headline's
     * click and startPicture() read it.
     */
    private var headlineChannel: LiveChannel? = null

    private lateinit var tvLabel: TextView
    private lateinit var tvColumn: LinearLayout
    private lateinit var videoLabel: TextView
    private lateinit var posterRow: LinearLayout
    private lateinit var tickerRow: LinearLayout
    private lateinit var ticker: TextView

    /**
     * Rail tiles in on-screen order, rebuilt by refresh(); indices in them are what
     * rememberReturn() stores and restoreReturn() looks up.
     */
    private val tvSlabs: MutableList<View> = mutableListOf()
    private val posters: MutableList<View> = mutableListOf()

    /**
     * Repeats every TICK_MS while active, and reposts itself even when the activity is not in
     * front, so the scene catches up on the next tick after a resume.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!active) return
            if (inFront()) {
                refresh(false)
                placeFirstFocus()
                startPicture()
            }
            handler.postDelayed(this, TICK_MS)
        }
    }

    /** The column hidden while this scene is shown. */
    private var hiddenColumn: View? = null

    /**
     * Parent, child index, layout params and resize mode the player had before borrowVideo(), kept
     * so returnVideo() can restore it exactly.
     */
    private var videoHome: ViewGroup? = null

    private var videoIndex = 0
    private var videoParams: ViewGroup.LayoutParams? = null
    private var videoResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    /**
     * Throttle state for startPicture(): the channel last scheduled and when, in elapsedRealtime
     * milliseconds.
     */
    private var lastPictureChannelId = ""
    private var lastPictureAtMs = 0L

    /** Key of what the rails were last bound to. */
    private var signature = ""

    /** Tile that had focus when playback was started from this scene: row tag and index. */
    private var returnTo: Pair<Char, Int>? = null

    private var focusWatch = false
    /**
     * elapsedRealtime of the last ON_RESUME, used with RETURN_WINDOW_MS to decide whether focus
     * may still be sent back to the remembered tile.
     */
    private var resumedAtMs = 0L

    /** True until focus has been placed on the scene once. */
    private var firstShow = true

    /**
     * True only while active and the scene view and all its ancestors are visible, so a paused or
     * covered scene reports false.
     */
    val isShowing: Boolean get() = active && page?.isShown == true

    /**
     * Shows the scene; safe to call again while already shown, since the view is built once, only
     * added when detached, and the tick is removed before it is reposted.
     */
    fun show() {
        val root = host.binding.homeContentView
        val scene = page ?: build().also { page = it }
        if (scene.parent == null) {
            // Index minOf(1, childCount) puts the scene directly above the first child, or at 0
            // when the root is empty, so the column at index 0 stays first and is the one hidden
            // below.
            root.addView(scene, minOf(1, root.childCount), FrameLayout.LayoutParams(MATCH, MATCH))
        }
        val column = root.getChildAt(0)
        // Only a visible column other than the scene is remembered, so a second show() does not
        // overwrite hiddenColumn with an already hidden view.
        if (column != null && column !== scene && column.visibility != View.GONE) {
            hiddenColumn = column
            column.visibility = View.GONE
        }
        scene.visibility = View.VISIBLE
        active = true
        borrowVideo()
        installFocusWatch()
        handler.removeCallbacks(tick)
        // Deferred to after layout so focus requests land on measured views; focus is only moved
        // when it is neither in the scene nor in the navigation dock.
        scene.post {
            refresh(true)
            if (!focusInside() && !focusInDock()) focusDefault()
            placeFirstFocus()
            startPicture()
        }
        handler.postDelayed(tick, TICK_MS)
    }

    /**
     * Stops ticking and hands the player back, and clears the up links that wireFocus() set on the
     * dock buttons so they no longer point into a hidden scene.
     */
    fun pause() {
        active = false
        handler.removeCallbacks(tick)
        returnVideo()
        val dockRow = host.binding.navRailView
        for (index in 0 until dockRow.childCount) {
            val child = dockRow.getChildAt(index)
            if (child is LinearLayout && child.id != View.NO_ID) {
                child.nextFocusUpId = View.NO_ID
            }
        }
    }

    /** Moves the live preview player into the scene's video slot. */
    private fun borrowVideo() {
        val player = host.binding.livePreviewPlayerView
        // Already borrowed: nothing to save, which keeps a second call from overwriting the saved
        // home with the slot itself.
        if (player.parent === videoSlot) return
        val parent = player.parent as? ViewGroup ?: return
        videoHome = parent
        videoIndex = parent.indexOfChild(player)
        videoParams = player.layoutParams
        videoResizeMode = player.resizeMode
        parent.removeView(player)
        // ZOOM fills the full-screen slot; the earlier mode was saved just above and is put back
        // by returnVideo().
        player.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        videoSlot.addView(player, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    /** Puts the live preview player back where [borrowVideo] found it. */
    private fun returnVideo() {
        val player = host.binding.livePreviewPlayerView
        val home = videoHome ?: return
        // The player was moved out of the slot by someone else, so it is left where it is and only
        // the saved home is forgotten.
        if (player.parent !== videoSlot) {
            videoHome = null
            return
        }
        videoSlot.removeView(player)
        player.resizeMode = videoResizeMode
        home.addView(
            player,
            videoIndex.coerceIn(0, home.childCount),
            videoParams ?: FrameLayout.LayoutParams(MATCH, MATCH),
        )
        videoHome = null
    }

    /**
     * In front means the host allows UI updates and its lifecycle is at least RESUMED.
     */
    private fun inFront(): Boolean =
        host.canUpdateActivityUi() && host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /**
     * Tunes to the headline channel. No-op when the host already shows it, it was tried in the
     * last [PICTURE_RETRY_MS], or the portal is not ready to tune.
     */
    private fun startPicture() {
        if (!active || !inFront()) return
        val headline = headlineChannel ?: return
        if (host.livePreviewPlayer != null && host.selectedLiveChannel?.id == headline.id) return
        if (host.verifiedConnectedPortalConfig == null || host.homeStartupNavigationLocked) return
        val now = SystemClock.elapsedRealtime()
        // Example: the same channel scheduled 20 s ago is skipped, one scheduled 61 s ago is tried
        // again, and a different channel is tried at once.
        if (headline.id == lastPictureChannelId && now - lastPictureAtMs < PICTURE_RETRY_MS) return
        lastPictureChannelId = headline.id
        lastPictureAtMs = now
        // The host's selected channel is set before the preview is scheduled, so the check above
        // sees it as already shown on the next tick.
        host.selectedLiveChannel = headline
        host.liveSection.scheduleLivePreview(headline)
    }

    /**
     * Detaches the scene and makes the hidden column visible again; after pause() has returned the
     * player, videoHome is null and the second returnVideo() call returns at once.
     */
    fun hide() {
        pause()
        returnVideo()
        (page?.parent as? ViewGroup)?.removeView(page)
        hiddenColumn?.visibility = View.VISIBLE
        hiddenColumn = null
    }

    /** Id the dock's up key should move to, or [View.NO_ID]. */
    fun dockUpTargetId(): Int = when {
        !::headline.isInitialized -> View.NO_ID
        posters.isNotEmpty() -> posters.first().id
        headline.visibility == View.VISIBLE -> headline.id
        tvSlabs.isNotEmpty() -> tvSlabs.first().id
        else -> View.NO_ID
    }

    /**
     * Layers from bottom to top: the video slot, a left-to-right scrim, a bottom-to-top scrim,
     * then the content column; later children draw over earlier ones.
     */
    private fun build(): FrameLayout {
        val root = FrameLayout(host).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF101B4A.toInt(), OnAirColors.INK, OnAirColors.INK),
            )
            // Clipping is turned off through the layout chain so focused tiles that scale up or
            // slide left can draw past their parents' bounds.
            clipChildren = false
        }

        videoSlot = FrameLayout(host)
        root.addView(videoSlot, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(
            View(host).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0xF0070912.toInt(), 0xB3070912.toInt(), 0x40070912),
                )
            },
            FrameLayout.LayoutParams(MATCH, MATCH),
        )
        root.addView(
            View(host).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(0xF2070912.toInt(), 0x80070912.toInt(), 0x00070912),
                )
            },
            FrameLayout.LayoutParams(MATCH, MATCH),
        )

        // Vertical stack of header, headline row, poster label, poster row and ticker.
        val content = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(36), dp(22), dp(36), dp(10))
            clipChildren = false
            clipToPadding = false
        }

        content.addView(
            LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    label(15f, bold = true).apply {
                        text = host.getString(R.string.app_name).uppercase()
                        letterSpacing = 0.12f
                        background = SlantDrawable(OnAirColors.accent(host))
                        setPadding(dp(14), dp(5), dp(18), dp(5))
                    },
                )
                clock = label(14f, bold = true).apply {
                    setTextColor(OnAirColors.PAPER)
                    letterSpacing = 0.08f
                }
                addView(clock, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = dp(14) })
            },
        )

        // The headline row takes all height left over by the fixed rows (height 0, weight 1); the
        // headline gets 0.85 of the width weight against 1 for the TV column, roughly 46% before
        // the 24 dp margin.
        content.addView(
            LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                clipChildren = false
                clipToPadding = false
                headline = buildHeadline()
                addView(headline, LinearLayout.LayoutParams(0, WRAP, 0.85f))
                addView(
                    LinearLayout(host).apply {
                        orientation = LinearLayout.VERTICAL
                        clipChildren = false
                        clipToPadding = false
                        tvLabel = sectionLabel(R.string.home_continue_tv_title)
                        addView(tvLabel, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = dp(14) })
                        tvColumn = LinearLayout(host).apply {
                            orientation = LinearLayout.VERTICAL
                            clipChildren = false
                            clipToPadding = false
                            setPadding(dp(14), dp(6), 0, 0)
                        }
                        addView(tvColumn, LinearLayout.LayoutParams(MATCH, WRAP))
                    },
                    LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = dp(24) },
                )
            },
            LinearLayout.LayoutParams(MATCH, 0, 1f),
        )

        videoLabel = sectionLabel(R.string.home_continue_video_title)
        content.addView(videoLabel)
        posterRow = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(dp(4), dp(8), 0, dp(8))
        }
        // Row height is the poster height plus 16 dp for the 8 dp top and bottom padding, so
        // scaled posters are not cut.
        content.addView(posterRow, LinearLayout.LayoutParams(MATCH, dp(POSTER_HEIGHT_DP + 16)))

        tickerRow = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply { setColor(OnAirColors.PAPER) }
        }
        tickerRow.addView(
            label(12f, bold = true).apply {
                text = host.getString(R.string.onair_on_now).uppercase()
                ellipsize = null
                letterSpacing = 0.1f
                gravity = Gravity.CENTER_VERTICAL
                background = SlantDrawable(OnAirColors.LIVE_RED)
                setPadding(dp(16), 0, dp(20), 0)
            },
            LinearLayout.LayoutParams(WRAP, MATCH),
        )
        ticker = label(14f, bold = true).apply {
            setTextColor(OnAirColors.INK)
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.MARQUEE
            // -1 repeats the marquee forever; the view must be selected for a single-line marquee
            // to scroll at all.
            marqueeRepeatLimit = -1
            isSelected = true
        }
        tickerRow.addView(
            ticker,
            LinearLayout.LayoutParams(0, WRAP, 1f).apply {
                marginStart = dp(14)
                marginEnd = dp(14)
            },
        )
        content.addView(tickerRow, LinearLayout.LayoutParams(MATCH, dp(32)).apply { topMargin = dp(4) })

        root.addView(content, FrameLayout.LayoutParams(MATCH, MATCH))
        return root
    }

    /**
     * Builds the focusable headline card and keeps its text views and slab in fields so
     * paintHeadline() can update them without rebuilding.
     */
    private fun buildHeadline(): LinearLayout {
        headSlab = SlantDrawable(OnAirColors.SLATE_DEEP, dp(6).toFloat(), maxLean = dp(HEAD_LEAN_DP).toFloat())

        headNumber = label(14f, bold = true).apply {
            gravity = Gravity.CENTER
            setTextColor(OnAirColors.INK)
            background = SlantDrawable(Color.WHITE)
            setPadding(dp(10), dp(1), dp(12), dp(1))
            minWidth = dp(46)
        }
        headName = label(16f, bold = true).apply {
            isAllCaps = true
            letterSpacing = 0.06f
            fitOnOneLine(11, 16)
        }
        headTitle = label(22f, bold = true).apply { fitOnOneLine(14, 22) }
        headMeta = label(13f, bold = false).apply { setTextColor(OnAirColors.PAPER) }
        headHint = label(12f, bold = true).apply {
            // The hint text is fixed when the card is built and only its colour changes with
            // focus.
            text = "OK  ·  " + host.getString(R.string.onair_resume_watching)
            setTextColor(OnAirColors.MUTED)
        }

        return LinearLayout(host).apply {
            // A generated id lets wireFocus() and the dock's up links point at this card.
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            background = headSlab
            setPadding(dp(36), dp(8), dp(24), dp(9))
            isFocusable = true
            isClickable = true

            addView(
                LinearLayout(host).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        tag(R.string.onair_live, OnAirColors.LIVE_RED),
                        LinearLayout.LayoutParams(WRAP, WRAP).apply { marginEnd = dp(8) },
                    )
                    addView(
                        tag(R.string.onair_resume, OnAirColors.accent(host)),
                    )
                },
            )
            addView(
                LinearLayout(host).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(headNumber, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginEnd = dp(12) })
                    addView(headName, LinearLayout.LayoutParams(0, WRAP, 1f))
                },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(5) },
            )
            addView(headTitle, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(2) })
            addView(headMeta, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(2) })
            addView(headHint, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(5) })

            // Plays whatever channel is painted at click time, not the one shown when the card was
            // built.
            setOnClickListener { headlineChannel?.let { play(it) } }
            setOnFocusChangeListener { _, hasFocus ->
                headSlab.setFill(if (hasFocus) OnAirColors.accent(host) else OnAirColors.SLATE_DEEP)
                headSlab.wipe = hasFocus
                headHint.setTextColor(if (hasFocus) Color.WHITE else OnAirColors.MUTED)
            }
        }
    }

    /**
     * One row for a non-headline channel; the number box and programme line are hidden when blank,
     * so a channel without a number or current programme still lines up.
     */
    private fun buildTvSlab(channel: LiveChannel, programme: String): View {
        val slab = SlantDrawable(OnAirColors.SLATE, dp(5).toFloat())
        val number = label(14f, bold = true).apply {
            gravity = Gravity.CENTER
            text = channel.number
            background = SlantDrawable(OnAirColors.NUMBER_BOX)
            visibility = if (channel.number.isBlank()) View.GONE else View.VISIBLE
        }
        val name = label(16f, bold = true).apply {
            text = host.liveSection.displayLiveChannelTitle(channel)
            fitOnOneLine(11, 16)
        }
        val show = label(12f, bold = false).apply {
            text = programme
            fitOnOneLine(9, 12)
            setTextColor(OnAirColors.MUTED)
            visibility = if (programme.isBlank()) View.GONE else View.VISIBLE
        }

        return LinearLayout(host).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = slab
            setPadding(dp(20), dp(8), dp(24), dp(8))
            isFocusable = true
            isClickable = true

            addView(number, LinearLayout.LayoutParams(dp(56), dp(32)).apply { marginEnd = dp(12) })
            addView(
                LinearLayout(host).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(name)
                    addView(show)
                },
                LinearLayout.LayoutParams(0, WRAP, 1f),
            )

            setOnClickListener { play(channel) }
            setOnFocusChangeListener { _, hasFocus ->
                slab.setFill(if (hasFocus) OnAirColors.accent(host) else OnAirColors.SLATE)
                slab.wipe = hasFocus
                (number.background as SlantDrawable).setFill(
                    if (hasFocus) Color.WHITE else OnAirColors.NUMBER_BOX)
                number.setTextColor(if (hasFocus) OnAirColors.accent(host) else Color.WHITE)
                show.setTextColor(if (hasFocus) Color.WHITE else OnAirColors.MUTED)
                // Cancelling first stops a running slide before the new one starts, so quick focus
                // changes do not stack animations.
                animate().cancel()
                animate().translationX(if (hasFocus) (-dp(SLIDE_DP)).toFloat() else 0f)
                    .setDuration(140).start()
            }
        }
    }

    /**
     * Poster tile whose transparent stroke becomes the accent ring on focus; the art and fallback
     * label are bound by the host's poster pipeline, with the fallback on top of the art.
     */
    private fun buildPoster(movie: MovieItem): View {
        val ring = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(dp(3), Color.TRANSPARENT)
        }
        val art = ImageView(host).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val fallback = label(12f, bold = true).apply {
            gravity = Gravity.CENTER
            maxLines = 3
            setPadding(dp(6), dp(6), dp(6), dp(6))
            background = GradientDrawable().apply { setColor(OnAirColors.SLATE) }
        }
        host.moviePosterPipeline.bindHomeMoviePoster(movie, art, fallback)

        return FrameLayout(host).apply {
            id = View.generateViewId()
            background = ring
            setPadding(dp(3), dp(3), dp(3), dp(3))
            isFocusable = true
            isClickable = true
            addView(art, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(fallback, FrameLayout.LayoutParams(MATCH, MATCH))

            // Stores the focused tile before playback so focus can return to it, then marks the
            // movie selected on the host before asking it to play.
            setOnClickListener {
                rememberReturn()
                host.homeMovieSelectionArmed = true
                host.selectedHomeMovieId = host.homeStageSection.homeMovieSelectionKey(movie)
                host.homeStageSection.playHomeHistoryMovie(movie)
            }
            setOnFocusChangeListener { _, hasFocus ->
                ring.setStroke(dp(3), if (hasFocus) OnAirColors.accent(host) else Color.TRANSPARENT)
                animate().cancel()
                animate().scaleX(if (hasFocus) 1.08f else 1f)
                    .scaleY(if (hasFocus) 1.08f else 1f).setDuration(140).start()
                // Raising translationZ with the scale keeps the enlarged poster drawn above its
                // neighbours.
                translationZ = if (hasFocus) dp(8).toFloat() else 0f
            }
        }
    }

    /**
     * Repaints the clock and headline on every call; the rails, ticker and focus links are rebuilt
     * only when force is set or the data key changed.
     */
    private fun refresh(force: Boolean) {
        page ?: return
        paintClock()

        // Failures fall back to empty lists; take(1 + TV_ROWS) keeps 5 channels, the first for the
        // headline and up to 4 for the column.
        val channels = runCatching { host.liveSection.homeTvQuickAccessChannelsForCurrentPortal() }
            .getOrDefault(emptyList()).take(1 + TV_ROWS)
        val movies = runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal() }
            .getOrDefault(emptyList()).take(POSTER_COUNT)
        // EPG lookups that fail map to null for that channel only, so one bad guide entry does not
        // empty the scene.
        val epg = channels.associate { channel ->
            channel.id to runCatching { host.liveNowEpg.nowFor(channel) }.getOrNull()
        }

        paintHeadline(channels.firstOrNull(), channels.firstOrNull()?.let { epg[it.id] })

        // Rebuild the rails only when the channels, programmes or movies changed.
        val key = buildString {
            // Example key for two channels and one movie: "a=News;b=null;|m1;"; a channel with no
            // programme appends "null", so a programme appearing later still changes the key.
            channels.forEach { append(it.id).append('=').append(epg[it.id]?.programme?.title).append(';') }
            append('|')
            movies.forEach { append(host.homeStageSection.homeMovieSelectionKey(it)).append(';') }
        }
        // The headline was already repainted above, so only the rails are skipped when nothing
        // changed.
        if (!force && key == signature) return
        signature = key

        // Focus positions are read before the tiles are removed, because removing them also drops
        // their focus.
        val tvFocus = tvSlabs.indexOfFirst { it.isFocused }
        val posterFocus = posters.indexOfFirst { it.isFocused }

        tvColumn.removeAllViews()
        tvSlabs.clear()
        // drop(1) skips the headline channel so it does not appear twice.
        channels.drop(1).forEach { channel ->
            val show = onAirRealTitle(epg[channel.id]?.programme?.title.orEmpty())
            val slab = buildTvSlab(channel, show)
            tvColumn.addView(slab, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(6) })
            tvSlabs.add(slab)
        }
        tvLabel.visibility = if (tvSlabs.isEmpty()) View.GONE else View.VISIBLE

        posterRow.removeAllViews()
        posters.clear()
        movies.forEach { movie ->
            val card = buildPoster(movie)
            posterRow.addView(
                card,
                LinearLayout.LayoutParams(dp(POSTER_WIDTH_DP), dp(POSTER_HEIGHT_DP))
                    .apply { marginEnd = dp(16) },
            )
            posters.add(card)
        }
        val hasVideo = posters.isNotEmpty()
        videoLabel.visibility = if (hasVideo) View.VISIBLE else View.GONE
        posterRow.visibility = if (hasVideo) View.VISIBLE else View.GONE

        // Each chunk is "number name — programme", with blank parts dropped; e.g. number "5", name
        // "News", no programme gives "5 News".
        val tickerChunks = channels.map { channel ->
            val show = onAirRealTitle(epg[channel.id]?.programme?.title.orEmpty())
            val name = listOf(channel.number, host.liveSection.displayLiveChannelTitle(channel))
                .filter { it.isNotBlank() }.joinToString(" ")
            if (show.isBlank()) name else "$name — $show"
        }
        tickerRow.visibility = if (tickerChunks.isEmpty()) View.GONE else View.VISIBLE
        // Only set the text when it changed, so the marquee is not restarted.
        val sentence = tickerChunks.joinToString("     •     ")
        // Comparing strings first avoids resetting the text, which would restart the scrolling.
        if (ticker.text.toString() != sentence) {
            ticker.text = sentence
        }

        // Links must be rewritten before focus is restored below, since the new tiles have new
        // ids.
        wireFocus()

        when {
            // Restores focus to the same position on the same rail, clamped to the new size; e.g.
            // focus on slab 3 with only 2 new slabs goes to slab 1.
            tvFocus >= 0 -> tvSlabs.getOrNull(tvFocus.coerceAtMost(tvSlabs.size - 1))?.requestFocus()
            posterFocus >= 0 -> posters.getOrNull(posterFocus.coerceAtMost(posters.size - 1))
                ?.requestFocus()
        }
    }

    /**
     * Shows the channel's title or, when no programme is known, puts the channel name in the large
     * title line and hides the smaller name line so it is not shown twice.
     */
    private fun paintHeadline(channel: LiveChannel?, now: LiveNowEpg.Now?) {
        headlineChannel = channel
        if (channel == null) {
            headline.visibility = View.GONE
            return
        }
        headline.visibility = View.VISIBLE
        headNumber.text = channel.number
        headNumber.visibility = if (channel.number.isBlank()) View.GONE else View.VISIBLE

        val name = host.liveSection.displayLiveChannelTitle(channel)
        headName.text = name

        val show = onAirRealTitle(now?.programme?.title.orEmpty())
        headTitle.text = show.ifBlank { name }
        headName.visibility = if (show.isBlank()) View.GONE else View.VISIBLE

        val programme = now?.programme
        // Times are shown only for a programme with a positive start and an end after the start.
        val meta = if (programme != null && programme.startMillis > 0L &&
            programme.endMillis > programme.startMillis
        ) {
            // Minutes left are truncated and never negative; e.g. 30.5 minutes left shows 30, and
            // a programme already past its end shows 0.
            val minutes = ((programme.endMillis - System.currentTimeMillis()) / 60000)
                .coerceAtLeast(0).toInt()
            "${time(programme.startMillis)} – ${time(programme.endMillis)}  ·  " +
                host.getString(R.string.onair_min_left, minutes)
        } else {
            ""
        }
        headMeta.text = meta
        headMeta.visibility = if (meta.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Places focus once per OnAirHome instance; while startup navigation is locked, the activity
     * is not in front or no portal is connected, it returns without clearing firstShow, so a later
     * tick tries again.
     */
    private fun placeFirstFocus() {
        if (!firstShow || host.homeStartupNavigationLocked || !inFront()) return
        if (host.verifiedConnectedPortalConfig == null) return
        val target = when {
            headline.visibility == View.VISIBLE -> headline
            else -> tvSlabs.firstOrNull() ?: posters.firstOrNull()
        } ?: return
        firstShow = false
        target.requestFocus()
    }

    private fun paintClock() {
        val now = Date()
        // The date uses a fixed pattern upper-cased, while the time follows the device's 12- or
        // 24-hour setting.
        val date = DateFormat.format("EEE d MMM", now).toString().uppercase()
        val time = DateFormat.getTimeFormat(host).format(now)
        clock.text = "$date  ·  $time"
    }

    /**
     * Focus links are rewritten after every rebuild, since the tiles get new ids. The ends of
     * each strip point at themselves, so the D-pad stops there.
     */
    private fun wireFocus() {
        val dock = R.id.navHomeButton
        // A hidden headline is treated as absent, so no tile links to it.
        val head = headline.takeIf { it.visibility == View.VISIBLE }

        head?.let { card ->
            card.nextFocusLeftId = card.id
            card.nextFocusUpId = card.id
            card.nextFocusRightId = tvSlabs.firstOrNull()?.id ?: card.id
            // Up and left lead back to the card itself; down goes to the first poster, or to the
            // dock's home button when there are no posters.
            card.nextFocusDownId = posters.firstOrNull()?.id ?: dock
        }

        tvSlabs.forEachIndexed { index, slab ->
            slab.nextFocusUpId = tvSlabs.getOrElse(index - 1) { slab }.id
            slab.nextFocusDownId =
                (tvSlabs.getOrNull(index + 1) ?: posters.lastOrNull())?.id ?: dock
            slab.nextFocusLeftId = head?.id ?: slab.id
            slab.nextFocusRightId = slab.id
        }

        posters.forEachIndexed { index, poster ->
            poster.nextFocusLeftId = posters.getOrElse(index - 1) { poster }.id
            poster.nextFocusRightId = posters.getOrElse(index + 1) { poster }.id
            // Up from a poster prefers the headline, then the first slab, else stays put; down
            // always leads to the dock.
            poster.nextFocusUpId = head?.id ?: tvSlabs.firstOrNull()?.id ?: poster.id
            poster.nextFocusDownId = dock
        }

        // Up from the nav goes back into the scene.
        val home = dockUpTargetId()
        if (home != View.NO_ID) {
            val binding = host.binding
            val dockRow = binding.navRailView
            // Only LinearLayout children with an id are linked; pause() clears the same set.
            for (index in 0 until dockRow.childCount) {
                val child = dockRow.getChildAt(index)
                if (child is LinearLayout && child.id != View.NO_ID) {
                    child.nextFocusUpId = home
                }
            }
        }
    }

    /**
     * Does nothing when there are no tiles at all.
     */
    private fun focusDefault() {
        // Land on the headline first, then the rails.
        val target = when {
            headline.visibility == View.VISIBLE -> headline
            tvSlabs.isNotEmpty() -> tvSlabs.first()
            else -> posters.firstOrNull() ?: return
        }
        target.requestFocus()
    }

    /**
     * Walks the parent chain from the focused view; true only if the scene is an ancestor, or is
     * the focused view itself.
     */
    private fun focusInside(): Boolean {
        val focused = host.currentFocus ?: return false
        val scene = page ?: return false
        var cursor: View? = focused
        while (cursor != null) {
            if (cursor === scene) return true
            cursor = cursor.parent as? View
        }
        return false
    }

    private fun focusInDock(): Boolean {
        val focused = host.currentFocus ?: return false
        return isWithin(focused, host.binding.navRailFrame)
    }

    /**
     * Keeps focus on the scene: focus that lands on the hidden column or nowhere is pulled back,
     * and focus that leaves the scene shortly after a resume is sent back to the tile remembered
     * by [rememberReturn].
     */
    private fun installFocusWatch() {
        if (focusWatch) return
        focusWatch = true
        host.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumedAtMs = SystemClock.elapsedRealtime()
        })
        // Fires for every focus change in the activity's view tree, but does nothing while the
        // scene is not showing.
        host.binding.root.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            if (!isShowing) return@addOnGlobalFocusChangeListener

            if (returnTo != null) {
                val fresh = SystemClock.elapsedRealtime() - resumedAtMs < RETURN_WINDOW_MS
                // If the scene has not been built the listener returns without handling the
                // change.
                val inside = newFocus != null && isWithin(newFocus, page ?: return@addOnGlobalFocusChangeListener)
                if (!fresh) {
                    // Past the return window the remembered tile expires.
                    returnTo = null
                } else if (!inside && inFront()) {
                    // Send focus back to the remembered tile; re-check the front right before it lands.
                    page?.post {
                        if (isShowing && inFront()) restoreReturn()
                    }
                    return@addOnGlobalFocusChangeListener
                } else if (!inside) {
                    // Not in front yet: keep the remembered tile for a later change.
                } else {
                    // Focus already came back into the scene by itself, so the remembered tile is
                    // no longer needed.
                    returnTo = null
                }
            }

            val hidden = hiddenColumn
            // Focus lost entirely or moved into the hidden column counts as strayed; focus in the
            // dock or elsewhere is left alone.
            val strayed = newFocus == null || (hidden != null && isWithin(newFocus, hidden))
            if (strayed) page?.post {
                if (isShowing && !focusInside()) focusDefault()
            }
        }
    }

    /**
     * Same parent walk as focusInside(), but against any container; a null view gives false.
     */
    private fun isWithin(view: View?, container: View): Boolean {
        var cursor = view
        while (cursor != null) {
            if (cursor === container) return true
            cursor = cursor.parent as? View
        }
        return false
    }

    /**
     * Stores the focused tile and the chosen channel id on the host before handing playback to the
     * live section.
     */
    private fun play(channel: LiveChannel) {
        rememberReturn()
        host.selectedHomeLiveHistoryChannelId = channel.id
        host.liveSection.playChannel(channel)
    }

    /** Note which tile had focus before playback carries focus to the player screen. */
    private fun rememberReturn() {
        // Row tags are 'h' for the headline, 's' for TV slabs and 'p' for posters; no focused tile
        // clears any earlier value.
        returnTo = when {
            headline.isFocused -> 'h' to 0
            tvSlabs.any { it.isFocused } -> 's' to tvSlabs.indexOfFirst { it.isFocused }
            posters.any { it.isFocused } -> 'p' to posters.indexOfFirst { it.isFocused }
            else -> null
        }
    }

    /** Move focus to the tile remembered by [rememberReturn]. */
    private fun restoreReturn(): Boolean {
        // The value is cleared before the lookup, so a remembered tile is restored at most once.
        val (row, index) = returnTo ?: return false
        returnTo = null
        // An index past the rebuilt rail falls back to its last tile; a hidden headline gives no
        // target and false is returned.
        val target = when (row) {
            'h' -> headline.takeIf { it.visibility == View.VISIBLE }
            's' -> tvSlabs.getOrNull(index) ?: tvSlabs.lastOrNull()
            else -> posters.getOrNull(index) ?: posters.lastOrNull()
        }
        return target?.requestFocus() ?: false
    }

    private fun sectionLabel(textRes: Int): TextView =
        label(12f, bold = true).apply {
            setText(textRes)
            isAllCaps = true
            letterSpacing = 0.14f
            setTextColor(OnAirColors.MUTED)
        }

    private fun tag(textRes: Int, colour: Int): TextView =
        label(11f, bold = true).apply {
            text = host.getString(textRes).uppercase()
            ellipsize = null
            letterSpacing = 0.1f
            background = SlantDrawable(colour)
            setPadding(dp(9), dp(2), dp(12), dp(2))
        }

    /**
     * Common text style: white, given size in sp, single line with an end ellipsis; callers
     * override what differs.
     */
    private fun label(sizeSp: Float, bold: Boolean): TextView =
        TextView(host).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            setTextColor(Color.WHITE)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    /** Shrinks the text between [minSp] and [maxSp] so it fits on one line. */
    private fun TextView.fitOnOneLine(minSp: Int, maxSp: Int) {
        maxLines = 1
        ellipsize = null
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            this, minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP,
        )
    }

    private fun time(millis: Long): String =
        DateFormat.getTimeFormat(host).format(Date(millis))

    /**
     * Converts density-independent pixels with the host's own helper; every size in this class
     * goes through it.
     */
    private fun dp(value: Int): Int = host.dpToPx(value)

    /**
     * Layout and timing constants; sizes are in dp and durations in milliseconds.
     */
    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        // Upper limit on movie history posters taken by refresh().
        const val POSTER_COUNT = 7
        const val POSTER_WIDTH_DP = 112
        const val POSTER_HEIGHT_DP = 168

        /** Lean of the headline slab's slanted edge. */
        const val HEAD_LEAN_DP = 18

        /** How far a focused TV slab slides to the left. */
        const val SLIDE_DP = 14

        /** Live channels listed beside the headline channel. */
        const val TV_ROWS = 4

        /** Refresh interval while the scene is shown. */
        const val TICK_MS = 5_000L

        /** Minimum time before the same channel's preview is scheduled again. */
        const val PICTURE_RETRY_MS = 60_000L

        /** How long after a resume focus may be sent back to the remembered tile. */
        const val RETURN_WINDOW_MS = 2_500L
    }
}
