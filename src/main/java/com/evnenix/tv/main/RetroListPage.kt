package com.evnenix.tv.main

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.evnenix.tv.LayoutAccent
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.RetroBackdrop
import com.evnenix.tv.RetroLoading
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * A full-screen Retro list page laid out on a 1920×1080 design grid scaled to the screen (the
 * factor is [sx]): a breadcrumb and clock on top, a page of [RetroRow]s, a footer with the page
 * count, a key hint at the bottom, a loading bar and an options menu. Subclasses place their own
 * views in [layoutPage] and fill the rows in [refresh].
 */
abstract class RetroListPage(protected val host: MainActivity) : FrameLayout(host) {

    /** Design pixels to screen pixels; 0 until the page has been measured. */
    protected var sx = 0f
        private set

    protected val fontText: Typeface = font(R.font.retro_text_medium)
    protected val fontTextBold: Typeface = font(R.font.retro_text_semibold)
    protected val condensedBold: Typeface = font(R.font.retro_condensed_bold)

    protected val crumb = TextView(host)
    protected val clock = TextView(host)
    protected val footer = TextView(host)
    protected val hint = TextView(host)
    protected val rowStack = LinearLayout(host)
    protected val rows: List<RetroRow> = List(ROWS) { RetroRow(host) }
    protected val rowsPerPage: Int get() = rows.size

    private val loading = RetroLoading(host)
    private val options = LinearLayout(host)
    private var optionItems: List<Pair<String, () -> Unit>> = emptyList()
    private var optionIndex = 0
    protected var optionsOpen = false
        private set

    init {
        isFocusable = true
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        RetroBackdrop.apply(this)
    }

    /** Places the page's own views; called whenever [sx] changes. */
    protected abstract fun layoutPage()

    /** Brings the rows in line with the data. */
    abstract fun refresh()

    /** Adds the views every Retro list page shares; subclasses call it once their own are in. */
    protected fun addSharedChrome() {
        listOf(crumb, clock, footer, hint).forEach {
            it.isSingleLine = true
            it.ellipsize = TextUtils.TruncateAt.END
            it.typeface = fontText
        }
        crumb.setTextColor(Color.WHITE)
        crumb.typeface = condensedBold
        clock.setTextColor(Color.WHITE)
        clock.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        footer.setTextColor(TEXT_2)
        hint.setTextColor(TEXT_3)
        hint.gravity = Gravity.CENTER
        rowStack.orientation = LinearLayout.VERTICAL
        rows.forEach { rowStack.addView(it) }
        options.orientation = LinearLayout.VERTICAL
        options.visibility = GONE
        options.background = frameBackground()
        addView(crumb); addView(clock); addView(rowStack); addView(footer); addView(hint)
        addView(options)
        addView(loading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0) return
        val scale = w / DESIGN_WIDTH
        if (scale == sx) return
        sx = scale
        // Layout params cannot change inside a layout pass, so the new geometry is posted.
        post {
            loading.scale(sx)
            rows.forEach { it.sx = sx }
            layoutPage()
            refresh()
        }
    }

    protected fun px(design: Float): Int = (design * sx).toInt()

    /** Puts [view] at design position ([x], [y]) with design size [w]×[h]. */
    protected fun place(view: View, x: Float, y: Float, w: Float, h: Float) {
        view.layoutParams = LayoutParams(px(w), px(h)).apply {
            leftMargin = px(x)
            topMargin = px(y)
        }
    }

    /** Text size in design pixels. */
    protected fun size(view: TextView, design: Float) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, design * sx)
    }

    /** The row block from ([x], [y]), [w] wide; every row is [ROW_HEIGHT] design pixels. */
    protected fun layoutRows(x: Float, y: Float, w: Float) {
        place(rowStack, x, y, w, ROW_HEIGHT * rows.size)
        rows.forEach { it.layoutParams = LinearLayout.LayoutParams(px(w), px(ROW_HEIGHT)) }
        val menuWidth = 640f
        place(options, (DESIGN_WIDTH - menuWidth) / 2f, 260f, menuWidth, 560f)
    }

    protected fun setCrumb(section: String, path: String) {
        crumb.text = if (path.isBlank()) section.uppercase(locale()) else "${section.uppercase(locale())}  /  $path"
    }

    protected fun setFooter(page: Int, pages: Int, count: Int, noun: String) {
        footer.text = if (count <= 0) "" else host.getString(R.string.retro_footer, page, pages.coerceAtLeast(1), count, noun)
    }

    protected fun tickClock() {
        clock.text = DateFormat.getTimeInstance(DateFormat.SHORT, locale()).format(Date())
    }

    /** The loading bar with [text], or none for null. */
    protected fun busy(text: String?) {
        if (text == null) loading.hide() else loading.show(text)
    }

    protected fun locale(): Locale = host.resources.configuration.locales.get(0) ?: Locale.getDefault()

    /** The framed panel behind posters and menus. */
    protected fun frameBackground(): Drawable = GradientDrawable().apply {
        setColor(LayoutAccent.retroBlue(0xCC0A1440.toInt()))
        setStroke(px(2f).coerceAtLeast(1), LayoutAccent.retroBlue(0x80AAC3FF.toInt()))
        cornerRadius = px(8f).toFloat()
    }

    /** A plain bar with corner [radius] and [stroke] width, in screen pixels. */
    protected fun bar(radius: Int, stroke: Int): Drawable = GradientDrawable().apply {
        setColor(LayoutAccent.retroBlue(0x99142A6E.toInt()))
        setStroke(stroke, LayoutAccent.retroBlue(0x40AAC3FF))
        cornerRadius = radius.toFloat()
    }

    /** The highlighted bar of the selected entry. */
    protected fun selectedBar(radius: Int, stroke: Int): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.WHITE, LayoutAccent.retroBlue(0xFFDFE6FB.toInt())),
    ).apply {
        setStroke(stroke, ACCENT)
        cornerRadius = radius.toFloat()
    }

    /** Opens the options menu: [items] are labels and their actions. */
    protected fun openOptions(title: String, items: List<Pair<String, () -> Unit>>) {
        optionItems = items
        optionIndex = 0
        optionsOpen = true
        options.removeAllViews()
        options.addView(TextView(host).apply {
            text = title.uppercase(locale())
            setTextColor(ACCENT_2)
            typeface = condensedBold
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * sx)
            setPadding(px(24f), px(16f), px(24f), px(8f))
        })
        items.forEach { (label, _) ->
            options.addView(TextView(host).apply {
                text = label
                isSingleLine = true
                gravity = Gravity.CENTER_VERTICAL
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f * sx)
                setPadding(px(24f), 0, px(24f), 0)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(64f)))
        }
        bindOptions()
        options.visibility = VISIBLE
        options.bringToFront()
    }

    protected fun closeOptions() {
        optionsOpen = false
        options.visibility = GONE
    }

    /** Keys while the menu is open: UP/DOWN choose, OK runs, BACK/LEFT/MENU close. */
    protected fun handleOptionsKey(code: Int): Boolean {
        when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> optionIndex = Math.floorMod(optionIndex - 1, optionItems.size.coerceAtLeast(1))
            KeyEvent.KEYCODE_DPAD_DOWN -> optionIndex = Math.floorMod(optionIndex + 1, optionItems.size.coerceAtLeast(1))
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                val action = optionItems.getOrNull(optionIndex)?.second
                closeOptions()
                action?.invoke()
                return true
            }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MENU -> {
                closeOptions()
                return true
            }
            else -> return true
        }
        bindOptions()
        return true
    }

    private fun bindOptions() {
        optionItems.indices.forEach { index ->
            val row = options.getChildAt(index + 1) as? TextView ?: return@forEach
            val chosen = index == optionIndex
            row.setTextColor(if (chosen) SELECTED_TEXT else Color.WHITE)
            row.typeface = if (chosen) fontTextBold else fontText
            row.background = if (chosen) selectedBar(px(8f), px(2f)) else null
        }
    }

    private fun font(resId: Int): Typeface =
        runCatching { ResourcesCompat.getFont(host, resId) }.getOrNull() ?: Typeface.DEFAULT

    /**
     * One entry of a Retro list: an optional marker (lock, star), the name, a quality badge, a
     * cell at the right ("Today", "12 episodes"), and a thin progress line for resumable titles.
     */
    class RetroRow(context: Context) : FrameLayout(context) {
        data class State(
            val blank: Boolean = false,
            val marker: String? = null,
            val center: String = "",
            val badge: String? = null,
            val right: String? = null,
            /** How fresh [right] is, 1 (today) to 3 (older); it picks the cell's shade. */
            val rightFrom: Int = 0,
            val rightWidth: Float = 250f,
            val progress: Float = 0f,
            val selected: Boolean = false,
        )

        var sx = 1f

        private val barView = View(context)
        private val name = TextView(context)
        private val badge = TextView(context)
        private val cell = TextView(context)
        private val progress = View(context)

        init {
            addView(barView); addView(name); addView(badge); addView(cell); addView(progress)
            listOf(name, badge, cell).forEach { it.isSingleLine = true; it.gravity = Gravity.CENTER_VERTICAL }
            name.ellipsize = TextUtils.TruncateAt.END
            badge.gravity = Gravity.CENTER
            cell.gravity = Gravity.CENTER
        }

        fun bind(s: State) {
            fun px(v: Float) = (v * sx).toInt()
            val w = width.takeIf { it > 0 } ?: px(1100f)
            val h = height.takeIf { it > 0 } ?: px(ROW_HEIGHT)
            visibility = VISIBLE
            barView.visibility = if (s.blank) INVISIBLE else VISIBLE
            val inset = if (s.selected) 0 else px(10f)
            val rowH = if (s.selected) h - px(6f) else h - px(16f)
            barView.layoutParams = LayoutParams(w - inset * 2, rowH).apply {
                leftMargin = inset
                topMargin = (h - rowH) / 2
            }
            barView.background = GradientDrawable().apply {
                if (s.selected) {
                    colors = intArrayOf(Color.WHITE, LayoutAccent.retroBlue(0xFFDFE6FB.toInt()))
                    setStroke(px(3f).coerceAtLeast(1), ACCENT)
                } else {
                    setColor(LayoutAccent.retroBlue(0x99142A6E.toInt()))
                }
                cornerRadius = px(if (s.selected) 9f else 7f).toFloat()
            }
            if (s.blank) {
                name.text = ""; badge.visibility = GONE; cell.visibility = GONE; progress.visibility = GONE
                return
            }
            val marker = s.marker?.let { "$it  " }.orEmpty()
            name.text = marker + s.center
            name.setTextColor(if (s.selected) SELECTED_TEXT else Color.WHITE)
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (if (s.selected) 40f else 36f) * sx)
            RetroMarquee.apply(name, s.selected)
            val cellWidth = if (s.right == null) 0 else px(s.rightWidth)
            val badgeWidth = if (s.badge == null) 0 else px(110f)
            val nameStart = inset + px(22f)
            name.layoutParams = LayoutParams(w - nameStart - cellWidth - badgeWidth - px(40f), h).apply { leftMargin = nameStart }
            badge.visibility = if (s.badge == null) GONE else VISIBLE
            if (s.badge != null) {
                badge.text = s.badge
                badge.setTextColor(if (s.selected) Color.WHITE else NUMBER_TEXT)
                badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f * sx)
                badge.background = GradientDrawable().apply {
                    setColor(if (s.selected) NUMBER_SELECTED else Color.WHITE)
                    cornerRadius = px(5f).toFloat()
                }
                badge.layoutParams = LayoutParams(px(96f), px(36f)).apply {
                    leftMargin = w - inset - cellWidth - badgeWidth - px(12f)
                    topMargin = (h - px(36f)) / 2
                }
            }
            cell.visibility = if (s.right == null) GONE else VISIBLE
            if (s.right != null) {
                cell.text = s.right
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * sx)
                cell.setTextColor(if (s.rightFrom == 1 && !s.selected) ACCENT_2 else if (s.selected) SELECTED_TEXT else TEXT_2)
                cell.layoutParams = LayoutParams(cellWidth, h).apply { leftMargin = w - inset - cellWidth - px(8f) }
            }
            progress.visibility = if (s.progress > 0f) VISIBLE else GONE
            if (s.progress > 0f) {
                progress.setBackgroundColor(ACCENT)
                progress.layoutParams = LayoutParams(((w - nameStart * 2) * s.progress.coerceIn(0f, 1f)).toInt(), px(4f).coerceAtLeast(1)).apply {
                    leftMargin = nameStart
                    topMargin = h - (h - rowH) / 2 - px(8f)
                }
            }
        }
    }

    companion object {
        private const val DESIGN_WIDTH = 1920f
        private const val ROW_HEIGHT = 100f
        private const val ROWS = 8

        val ACCENT: Int get() = LayoutAccent.retro(0xFFFF8A1F.toInt())
        val ACCENT_2: Int get() = LayoutAccent.retro(0xFFFFC24A.toInt())
        val NUMBER_SELECTED: Int get() = LayoutAccent.retroBlue(0xFF2D4BB4.toInt())
        val NUMBER_TEXT: Int get() = LayoutAccent.retroBlue(0xFF0D1A47.toInt())
        val SELECTED_TEXT: Int get() = LayoutAccent.retroBlue(0xFF0D1A47.toInt())
        val TEXT_2: Int get() = LayoutAccent.retroBlue(0xFFB4C2EE.toInt())
        val TEXT_3: Int get() = LayoutAccent.retroBlue(0xFF7F8FC7.toInt())

        private val QUALITY = Regex("""\b(4K|UHD|2160P|FHD|1080P|HD|720P|SD|HDR|CAM|TS)\b""", RegexOption.IGNORE_CASE)

        /** The quality a title carries in its name ("Film [4K]" → "4K"), or null. */
        fun badgeFor(title: String): String? {
            val tag = QUALITY.find(title)?.value?.uppercase(Locale.ROOT) ?: return null
            return when (tag) {
                "2160P", "UHD" -> "4K"
                "1080P" -> "FHD"
                "720P" -> "HD"
                else -> tag
            }
        }
    }
}
