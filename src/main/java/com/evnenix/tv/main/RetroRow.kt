/*
 * Builds one row of a retro list as a FrameLayout whose eight child views are placed by absolute
 * left and top margins during bind. Their content comes from an immutable State snapshot. A
 * running left offset grows past the number, play marker and icon. A right inset shrinks past the
 * cell and badge, and the title takes the space between them. The row keeps the last state so it
 * can rebind once real dimensions arrive. Bar backgrounds are cached per scale, and sx or fonts
 * changes clear the bind key so the next bind reapplies everything.
 */
package com.evnenix.tv.main

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.evnenix.tv.LayoutAccent

/**
 * ONE channel row: фон-бар + № + ▶ + иконка + имя + бейдж + ячейка справа + прогресс.
 *
 * BIND CACHE: повторный bind с тем же ключом (state, w, h) пропускается —
 * drawables и layout-params не пересоздаются.
 */
class RetroRow(context: Context) : FrameLayout(context) {
    /**
     * State is a data class, so its equality is structural, and bind relies on that equality to
     * detect an unchanged snapshot.
     */
    data class State(
        val empty: Boolean = false,
        val number: String? = null,
        val playing: Boolean = false,
        val icon: String? = null,
        val title: String = "",
        val badge: String? = null,
        // текст ячейки у правого края; null → без ячейки.
        val cell: String? = null,
        // 1..3 — варианты заливки ячейки, иначе полупрозрачная.
        val cellLevel: Int = 0,
        // базовая ширина ячейки в дизайн-пикселях (масштабируется по sx).
        val cellWidth: Float = 250f,
        val progress: Float = 0f,
        val selected: Boolean = false,
        // приглушённый цвет имени для невыделенной строки.
        val dim: Boolean = false,
    )

    private val bar = View(context)
    private val numberBox = TextView(context)
    private val playBox = TextView(context)
    private val icon = TextView(context)
    private val name = TextView(context)
    private val badge = TextView(context)
    private val cell = TextView(context)
    private val progress = View(context)

    init {
        /**
         * Add order is draw order, so the bar lies beneath all content and the progress strip is
         * drawn over it.
         */
        addView(bar); addView(numberBox); addView(playBox)
        addView(icon); addView(name); addView(badge); addView(cell); addView(progress)
        /**
         * These five views get centred single-line text. The name is set up separately with left
         * alignment and an end ellipsis.
         */
        listOf(numberBox, playBox, icon, badge, cell).forEach {
            it.gravity = Gravity.CENTER; it.isSingleLine = true
        }
        name.isSingleLine = true; name.ellipsize = TextUtils.TruncateAt.END
        name.gravity = Gravity.CENTER_VERTICAL
        playBox.text = "▶"
    }

    /**
     * This inset is applied on both sides of an unselected bar. It is not part of the bind key, so
     * changing it does not by itself invalidate the cache.
     */
    var sideInset = 0   // боковой отступ невыделенной строки

    /** Масштаб дизайн-пикселей; при смене сбрасывается кэш bind. */
    var sx = 1f
        set(v) { if (field != v) { field = v; boundKey = null } }

    private var fCond: Typeface? = null
    private var fText: Typeface? = null
    private var fBold: Typeface? = null
    /**
     * The typefaces are only applied inside bind. Clearing boundKey makes the next bind with an
     * identical state apply them anyway.
     */
    fun fonts(text: Typeface?, bold: Typeface?, cond: Typeface?) {
        fText = text; fBold = bold; fCond = cond; boundKey = null
    }

    /**
     * The result truncates toward zero, so 62f at sx 1.5 gives 93, and 7f at sx 0.1 gives 0.
     */
    private fun Float.scaled() = (this * sx).toInt()

    private var last: State? = null
    /**
     * The deferred block reads last when it runs, so it binds the newest state. Because width and
     * height are part of the key, this rebind is not skipped.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // повторный bind с реальными размерами, отложенно через post.
        if (last != null && w > 0 && h > 0) post { last?.let { bind(it) } }
    }

    /**
     * Holds the state, width and height of the most recent full bind. Null forces the next bind to
     * run.
     */
    private var boundKey: Triple<State, Int, Int>? = null

    fun bind(s: State) {
        last = s
        val key = Triple(s, width, height)
        if (key == boundKey) return
        boundKey = key
        // фоновые drawables пересоздаются только при смене масштаба.
        if (bgScale != sx) {
            plainBg = null; selectedBg = null
            bgScale = sx
        }
        // Before layout the height is 0, so the selected row height of 62 design px is used for
        // centring.
        val h = height.takeIf { it > 0 } ?: 62f.scaled()
        // ставит дочку с отступом слева, по центру строки по вертикали.
        fun at(v: View, start: Int, vw: Int, vh: Int) {
            v.layoutParams = FrameLayout.LayoutParams(vw, vh).apply {
                leftMargin = start; topMargin = (h - vh) / 2
            }
        }
        val sel = s.selected
        // selected — бар на всю ширину, иначе с боковым отступом.
        val x = if (sel) 0 else sideInset
        val rowH = if (sel) 62f.scaled() else 52f.scaled()
        val y = (h - rowH) / 2
        // For example, with width 800, sideInset 20 and an unselected row, x is 20, w is 760 and
        // rowH is 52, so y = (62 - 52) / 2 = 5.
        val w = (width.takeIf { it > 0 } ?: 800f.scaled()) - x * 2
        at(bar, x, w, rowH)
        val bg = if (sel) selectedBg ?: selected(9f.scaled().toFloat()).also { selectedBg = it }
                 else plainBg ?: plain(7f.scaled().toFloat()).also { plainBg = it }
        // The cached drawable is reused, so the background is only reassigned when switching
        // between plain and selected.
        if (bar.background != bg) bar.background = bg
        bar.alpha = if (s.empty) 0.82f else 1f
        // Elevation raises the selected row so it casts a shadow over its neighbours.
        elevation = if (sel) 10f.scaled().toFloat() else 0f

        // empty — только бар-плашка, никакого контента.
        val contentOff = s.empty
        // pl = стартовый отступ контента слева, растёт по мере размещения №/▶/иконки.
        var pl = x + (if (sel) 16f else 8f).scaled()
        numberBox.visibility = if (contentOff || s.number == null) GONE else VISIBLE
        if (numberBox.visibility == VISIBLE) {
            numberBox.text = s.number; numberBox.typeface = fBold
            numberBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * sx)
            numberBox.setTextColor(if (sel) Color.WHITE else RetroListPage.NUMBER_TEXT)
            // A new gradient is built on every bind where the number is shown. Only the bar
            // backgrounds are cached.
            numberBox.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                if (sel) intArrayOf(LayoutAccent.retroBlue(0xFF5B86FF.toInt()), RetroListPage.NUMBER_SELECTED)
                else intArrayOf(Color.WHITE, LayoutAccent.retroBlue(0xFFD9E2FF.toInt()))
            ).apply { cornerRadius = 5f.scaled().toFloat() }
            at(numberBox, pl, 92f.scaled(),
                if (sel) 50f.scaled() else 42f.scaled())
            pl += 98f.scaled()
        }

        playBox.visibility = if (contentOff || !s.playing) GONE else VISIBLE
        if (s.playing) {
            playBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * sx)
            playBox.setTextColor(if (sel) Color.WHITE else RetroListPage.NUMBER_SELECTED)
            playBox.background = GradientDrawable().apply {
                setColor(if (sel) RetroListPage.NUMBER_SELECTED else Color.WHITE)
                cornerRadius = 5f.scaled().toFloat()
            }
            at(playBox, pl, 44f.scaled(), 42f.scaled())
            pl += 52f.scaled()
        }

        icon.visibility = if (contentOff || s.icon == null) GONE else VISIBLE
        if (s.icon != null) {
            icon.text = s.icon
            // ★ рисуется векторным drawable вместо символа.
            val isStar = s.icon == "★"
            icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f * sx)
            icon.setTextColor(RetroListPage.ACCENT_2)
            icon.includeFontPadding = false
            icon.translationY = 0f
            if (isStar) icon.text = ""
            icon.background = if (isStar) RetroStar.Drawable(sx * STAR_PX) else null
            at(icon, pl, if (isStar) 60f.scaled() else 38f.scaled(),
                if (isStar) rowH else 46f.scaled())
            pl += if (isStar) 64f.scaled() else 42f.scaled()
        }

        // A zero cellW removes the cell from the right-hand layout and from the progress width as
        // well.
        val cellW = if (!contentOff && s.cell != null) s.cellWidth.scaled() else 0
        cell.visibility = if (cellW > 0) VISIBLE else GONE
        if (cellW > 0) {
            cell.text = s.cell; cell.typeface = fText
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f * sx)
            val (bg, fg) = when (s.cellLevel) {
                1 -> GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.WHITE, LayoutAccent.retroBlue(0xFFDFE6FB.toInt()))) to RetroListPage.NUMBER_TEXT
                2 -> GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(LayoutAccent.retroBlue(0xFFB9C8F4.toInt()), LayoutAccent.retroBlue(0xFFA3B5EC.toInt()))) to RetroListPage.NUMBER_TEXT
                3 -> GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(LayoutAccent.retroBlue(0xFF22357A.toInt()), LayoutAccent.retroBlue(0xFF172763.toInt()))) to LayoutAccent.retroBlue(0xFFE8EDFF.toInt())
                else -> GradientDrawable().apply { setColor(0x2E000000) } to (if (sel) LayoutAccent.retroBlue(0xFF3A4B86.toInt()) else RetroListPage.TEXT_2)
            }
            // скруглены только правые углы — ячейка прилегает к правому краю бара.
            val cr = (if (sel) 9f else 7f).scaled().toFloat()
            // The radii come in x,y pairs clockwise from top-left, so only the top-right and
            // bottom-right corners are rounded.
            bg.cornerRadii = floatArrayOf(0f, 0f, cr, cr, cr, cr, 0f, 0f)
            cell.background = bg; cell.setTextColor(fg)
            cell.setPadding(12f.scaled(), 0, 12f.scaled(), 0)
            // The cell's right edge coincides with the bar's right edge at x + w.
            at(cell, x + w - cellW, cellW, rowH)
        }

        // правая граница для бейджа и имени.
        var rightInset = x + w - cellW - 14f.scaled()
        badge.visibility = if (contentOff || s.badge == null) GONE else VISIBLE
        if (s.badge != null) {
            badge.text = s.badge; badge.typeface = fCond
            badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f * sx)
            // 4K-бейдж — акцентная плашка.
            val dark = s.badge == "4K"
            badge.setTextColor(when { dark -> 0xFF2A1200.toInt(); sel -> Color.WHITE; else -> RetroListPage.NUMBER_TEXT })
            badge.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                when { dark -> intArrayOf(RetroListPage.ACCENT_2, RetroListPage.ACCENT)
                       sel -> intArrayOf(LayoutAccent.retroBlue(0xFF5B86FF.toInt()), RetroListPage.NUMBER_SELECTED)
                       else -> intArrayOf(Color.WHITE, LayoutAccent.retroBlue(0xFFD9E2FF.toInt())) }
            ).apply { cornerRadius = 5f.scaled().toFloat() }
            val bw = 54f.scaled()
            // The badge's right edge sits on rightInset. With 516 it starts at 462, and rightInset
            // then drops to 516 - 66 = 450.
            at(badge, rightInset - bw, bw, 34f.scaled())
            rightInset -= bw + 12f.scaled()
        }

        // имя занимает место от левого контента до правой зоны.
        name.visibility = if (contentOff) GONE else VISIBLE
        if (!contentOff) {
            name.text = s.title; name.typeface = if (sel) fBold else fText
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (if (sel) 40f else 38f) * sx)
            name.setTextColor(
                if (sel) RetroListPage.SELECTED_TEXT
                else if (s.dim) RetroListPage.TEXT_3 else Color.WHITE
            )
            if (sel) name.setShadowLayer(0f, 0f, 0f, 0)
            else name.setShadowLayer(2f, 0f, 1f, 0x66000000)
            RetroMarquee.apply(name, sel)
            val nx = pl + 10f.scaled()
            // With pl 220 and rightInset 450, this gives 450 - 220 - 10 = 220. The 40 design px
            // floor keeps the name visible when the row is crowded, even if it then overlaps the
            // badge.
            val nw = (rightInset - pl - 10f.scaled()).coerceAtLeast(40f.scaled())
            at(name, nx, nw, rowH)
        }

        // прогресс — полоска по низу бара, ширина пропорциональна просмотренному.
        progress.visibility = if (!contentOff && s.progress > 0f) VISIBLE else GONE
        if (s.progress > 0f) {
            progress.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(RetroListPage.ACCENT_2, RetroListPage.ACCENT))
            // The fraction is clamped to 0..1, so (760 - 250) * 0.5 gives 255. The strip starts at
            // the bar's left edge and never reaches under the cell.
            val pw = ((w - cellW) * s.progress.coerceIn(0f, 1f)).toInt()
            progress.layoutParams = FrameLayout.LayoutParams(pw, 6f.scaled()).apply {
                // The strip's top is set so its 6 design px height ends exactly at the bar's
                // bottom edge.
                leftMargin = x; topMargin = y + rowH - 6f.scaled()
            }
        }
        // Layout params were replaced directly on the children, so a layout pass is requested for
        // the new margins to take effect.
        requestLayout()
        invalidate()
    }

    /** масштаб, под который созданы текущие фоновые drawables */
    private var bgScale = 0f

    /**
     * Each of these is built on first use and shared by every bind at the same bgScale.
     */
    private var plainBg: Drawable? = null
    private var selectedBg: Drawable? = null

    // idle: тёмно-синий градиент с обводкой + верхний глянец.
    private fun plain(r: Float): Drawable = LayerDrawable(arrayOf(
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(LayoutAccent.retroBlue(0xFF4D82FF.toInt()), LayoutAccent.retroBlue(0xFF2B55D6.toInt()), LayoutAccent.retroBlue(0xFF1A2F93.toInt())))
            .apply { cornerRadius = r
                // The stroke width never drops below 1 px, even at tiny scales where 2 design px
                // would truncate to 0.
                setStroke(2f.scaled().coerceAtLeast(1), LayoutAccent.retroBlue(0xAAAAD7FF.toInt())) },
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x30FFFFFF, 0x05FFFFFF, 0x00FFFFFF)).apply { cornerRadius = r })
    )

    // selected: светлый градиент + акцентная полоса слева.
    private fun selected(r: Float): Drawable = LayerDrawable(arrayOf(
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.WHITE, 0xFFFDF3E4.toInt(), 0xFFF2CF9C.toInt()))
            .apply { cornerRadius = r; setStroke(2f.scaled().coerceAtLeast(1), 0xCCFFFFFF.toInt()) },
        // скруглены только левые углы полосы.
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(RetroListPage.ACCENT_2, RetroListPage.ACCENT)).apply {
            // Only the top-left and bottom-left corners are rounded, so the strip follows the
            // bar's rounded left edge.
            cornerRadii = floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r) })
    ).apply { setLayerWidth(1, 8f.scaled()); setLayerGravity(1, Gravity.START) }

    private companion object {
        /**
         * Star drawable size in design pixels, multiplied by sx when the drawable is created.
         */
        const val STAR_PX = 54f
    }
}
