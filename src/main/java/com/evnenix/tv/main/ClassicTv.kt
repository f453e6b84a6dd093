package com.evnenix.tv.main

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.bumptech.glide.Glide
import com.evnenix.tv.AppLook
import com.evnenix.tv.ClassicFonts
import com.evnenix.tv.LayoutAccent
import com.evnenix.tv.MainActivity
import com.evnenix.tv.NeonFocus
import com.evnenix.tv.EvnenixApplication
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.MovieItem
import java.util.Collections
import java.util.HashSet

/**
 * Shared pieces of the "Classic TV" app style: the palette, the fonts, the focus drawables
 * and the poster loader.
 */
object ClassicTv {

    // Palette: near-black surfaces, grey secondary text.
    val BG = -0xebebec
    val PANEL = -0xe4e4e5
    val PANEL_2 = -0xd5d5d6
    val ROW_FOCUS = -0xcccccd
    val TEXT = -0x1
    val TEXT_2 = -0x36362f
    val TEXT_3 = -0x707064
    val GOLD = -0xa3ae8

    // Small card corner radius.
    const val CORNER = 6f

    /** The accent red, read from LayoutAccent on every access. */
    val RED: Int get() = LayoutAccent.rcRed()

    /** Accent red for text. */
    val RED_TEXT: Int get() = LayoutAccent.rcText()

    /** Text ON a red fill (pills, badges). */
    val ON_RED: Int get() = LayoutAccent.onRc()

    /**
     * Throws if the application instance is not set yet. Every font getter below goes through it.
     */
    private val app: Context get() = EvnenixApplication.instance!!

    val black: Typeface get() = ClassicFonts.black(app)
    val bold: Typeface get() = ClassicFonts.bold(app)
    val medium: Typeface get() = ClassicFonts.medium(app)
    val regular: Typeface get() = ClassicFonts.regular(app)

    fun active(host: MainActivity): Boolean =
        AppLook.style(host) == AppStyleMode.CLASSIC

    val ON_FOCUS = -0x1

    /** Focus drawable in the accent red, with the corner radius capped at [CORNER]. */
    fun focus(radius: Float, sx: Float): Drawable =
        NeonFocus(minOf(radius, CORNER * sx), sx, RED, null, true)

    /** Same as [focus] but without the corner cap. */
    fun focusRound(radius: Float, sx: Float): Drawable =
        NeonFocus(radius, sx, RED, null, true)

    /** Focus for views drawn over a solid red fill: white is passed as the extra colour. */
    fun focusOnRed(radius: Float, sx: Float): Drawable =
        NeonFocus(minOf(radius, CORNER * sx), sx, RED, Color.WHITE, true)

    /** Focus for a full-frame image tile (poster / recent-thumb). */
    fun focusFrame(radius: Float, sx: Float): Drawable =
        NeonFocus(radius, sx, RED, null, false, 0f, 9f, true, 7f,
            intArrayOf(200, 150, 108, 72, 42, 18))

    /** Flat panel: solid fill, optional stroke, corner radius capped at 12. */
    fun box(@androidx.annotation.ColorInt colour: Int, radius: Float, stroke: Int = 0,
            @androidx.annotation.ColorInt strokeColour: Int = 0) =
        GradientDrawable().apply {
            // The cap is not scaled. With sx = 2, a 12 radius scaled to 24 is drawn at 12.
            setColor(colour); cornerRadius = minOf(radius, CORNER * 2)
            if (stroke > 0) setStroke(stroke, strokeColour)
        }

    /** A library row's category line — same names the Retro page uses. */
    fun tagFor(film: MovieItem): String =
        if (film.isSeries) "SERIES" else RetroListPage.badgeFor(film.title).orEmpty()

    /** Row / card title: an episode shows its series' title when it has one. */
    fun nameOf(film: MovieItem): String =
        if (film.isSeriesEpisode && film.seriesParentTitle.isNotBlank())
            film.seriesParentTitle else film.title

    /** The meta line: the year when it is four digits and not "0000", else the `added` date,
     *  else nothing. */
    fun metaFor(film: MovieItem): String? {
        // A year of "2019-05" becomes "2019". "19" and "0000" fall through to the added date.
        val year = film.year.trim().take(4)
        if (year.length == 4 && year.all { it.isDigit() } && year != "0000") return year
        val d = film.added.trim().take(10)
        // Only the first ten characters are parsed, so "2021-03-04T10:00" shows as "4 Mar 2021" in
        // the default locale. A parse failure returns null.
        val date = runCatching { java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(d) }
            .getOrNull() ?: return null
        return java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.getDefault()).format(date)
    }

    /** Resume fraction 0…1 — 0 when there is no duration or no resume point. */
    fun progressOf(film: MovieItem): Float {
        val dur = film.durationSeconds
        val res = film.resumeSeconds
        if (dur <= 0 || res <= 0) return 0f
        // 1800 of 3600 seconds gives 0.5. A resume point past the end is clamped to 1.
        return (res.toFloat() / dur).coerceIn(0f, 1f)
    }

    /** Stable no-art tile fill: a muted palette hash keyed on the tile's identity. */
    fun tileColour(seed: String): Int = intArrayOf(
        -0xd094c1, -0x75c5ee, -0xe2b076, -0x95d386,
        -0x85e2dc, -0xe0a19d, -0xa4b5ee, -0xc5c071
    )[Math.floorMod(seed.hashCode(), 8)]

    fun isFavouriteFilm(host: MainActivity, film: MovieItem): Boolean =
        runCatching { (MovieIdentity.movieFavoriteKeys(film)).any { host.favoriteMovieKeys.contains(it) } }
            .getOrDefault(false)

    /**
     * The synchronized wrapper locks single calls. Iterating it still needs a synchronized block
     * on the set.
     */
    val noPoster: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Poster loader: builds an error-fallback chain over every request model of the URL, and
     * when the last one fails too, posts [onFailed] on the target view.
     */
    fun loadPoster(host: MainActivity, url: String, into: android.widget.ImageView,
                   w: Int, h: Int, onFailed: (() -> Unit)? = null) {
        // Glide.with can throw for a host it cannot bind to. The load is then skipped without
        // calling onFailed.
        val glide = runCatching { Glide.with(host) }.getOrNull() ?: return
        val variants = runCatching {
            host.moviePosterPipeline.posterRequestModels(url).map { it.second as Any }
        }.getOrNull().orEmpty().ifEmpty { listOf(url) }
        runCatching {
            posterRequest(glide, variants, w, h, onFailed, into, 0).into(into)
        }
    }

    private fun posterRequest(
        glide: com.bumptech.glide.RequestManager, variants: List<Any>, w: Int, h: Int,
        onFailed: (() -> Unit)?, into: android.widget.ImageView, index: Int
    ): com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> {
        // Each step loads one request model. While more models follow, the next step becomes this
        // one's error request, so three models chain as 0 → 1 → 2 and a failure falls through in
        // order.
        val builder = glide.load(variants[index])
            .format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888)
            .override(w.coerceAtLeast(1), h.coerceAtLeast(1))
            .centerCrop()
        return when {
            index + 1 < variants.size ->
                builder.error(posterRequest(glide, variants, w, h, onFailed, into, index + 1))
            // Only the last model gets the listener, so onFailed runs once, after every model has
            // failed, and never on an earlier miss.
            onFailed != null -> builder.listener(object : com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable> {
                override fun onLoadFailed(e: com.bumptech.glide.load.engine.GlideException?, model: Any?,
                    target: com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>,
                    isFirstResource: Boolean): Boolean {
                    // Posting runs the callback on the view's thread after Glide's callback
                    // returns. Returning false lets Glide go on with its own failure handling for
                    // the target.
                    into.post(onFailed); return false
                }
                override fun onResourceReady(resource: android.graphics.drawable.Drawable, model: Any,
                    target: com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>?,
                    dataSource: com.bumptech.glide.load.DataSource, isFirstResource: Boolean) = false
            })
            else -> builder
        }
    }

    /**
     * Fire-and-forget cache prefill: no-op for blank URLs, and it warms the first request
     * model of the URL (or the URL itself) at the given size.
     */
    fun preloadPoster(host: MainActivity, url: String, w: Int, h: Int) {
        if (url.isBlank()) return
        val glide = runCatching { Glide.with(host) }.getOrNull() ?: return
        val primary = runCatching {
            host.moviePosterPipeline.posterRequestModels(url).firstOrNull()?.second
        }.getOrNull() ?: url
        runCatching {
            glide.load(primary)
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888)
                .override(w.coerceAtLeast(1), h.coerceAtLeast(1))
                .centerCrop()
                .preload()
        }
    }

    /** Date and time text ("WED, JUL 15  ·  7:14"). */
    fun clockText(host: MainActivity): String {
        val locale = host.resources.configuration.locales.get(0) ?: java.util.Locale.getDefault()
        val now = java.util.Date()
        val day = java.text.SimpleDateFormat("EEE, MMM d", locale).format(now)
        // Follows the device's 12- or 24-hour setting.
        val time = android.text.format.DateFormat.getTimeFormat(host).format(now)
        return "$day  ·  $time"
    }

}

private const val CORNER_CARD = 6f

/** Transparent box with an accent-red edge. */
fun classicFocusEdge(sx: Float, radius: Float = 12f): Drawable =
    ClassicTv.box(0, radius * sx, maxOf((sx * 4).toInt(), 3), ClassicTv.RED)
