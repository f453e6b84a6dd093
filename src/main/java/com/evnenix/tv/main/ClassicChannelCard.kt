package com.evnenix.tv.main

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.ui.ChannelAdapter

/**
 * The classic-mode channel card: a solid tile coloured from the channel id and title (see
 * ClassicTv.tileColour), big initials, a gradient shade rising from the foot for
 * legibility, a LIVE badge, a favourites star, and the channel name + now-playing on
 * the foot. Built in code so it can follow the classic-mode scale.
 */
class ClassicChannelCard(context: Context) : FrameLayout(context) {

    private var h = 0f
    private var w = 0f
    private val initials = TextView(context)
    private val live = TextView(context)
    private val star = TextView(context)
    private val shade = View(context)
    private val name = TextView(context)
    private val now = TextView(context)
    private var sx = 1f

    init {
        // Add order sets the drawing order: the shade covers the initials but stays under the
        // badge, star and foot text.
        addView(initials)
        addView(shade)
        addView(live)
        addView(star)
        addView(name)
        addView(now)

        initials.gravity = Gravity.CENTER
        initials.setTextColor(0xEBFFFFFF.toInt())
        initials.typeface = ClassicTv.black
        initials.isSingleLine = true

        live.text = "LIVE"
        live.setTextColor(ClassicTv.ON_RED)
        live.typeface = ClassicTv.bold
        live.gravity = Gravity.CENTER
        live.includeFontPadding = false

        star.text = "★"
        star.setTextColor(ClassicTv.GOLD)
        star.setShadowLayer(4f, 0f, 1f, 0xCC000000.toInt())

        name.setTextColor(Color.WHITE)
        name.typeface = ClassicTv.bold
        name.isSingleLine = true
        name.ellipsize = TextUtils.TruncateAt.END

        now.setTextColor(ClassicTv.TEXT_2)
        now.typeface = ClassicTv.regular
        now.isSingleLine = true
        now.ellipsize = TextUtils.TruncateAt.END
    }

    /** Positions the children for a card of this (scaled) size. */
    fun size(width: Float, height: Float, scale: Float) {
        // Turns design units into whole pixels, truncating, e.g. 12 at scale 1.5 gives 18.
        fun i(v: Float) = (v * scale).toInt()

        // Kept for bind, which scales the tile radius and focus frame; before the first size call
        // it stays 1.
        sx = scale
        w = width
        h = height

        initials.layoutParams = LayoutParams(i(w), i(h))
        initials.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54f * scale)
        // Lifts the initials clear of the name and now-playing lines on the foot.
        initials.setPadding(0, 0, 0, i(30f))

        shade.layoutParams = LayoutParams(i(w), i(h * 0.55f), Gravity.BOTTOM)
        // Only the bottom corners are rounded, following the tile.
        val r = scale * 6f
        shade.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x00000000.toInt(), 0xE0000000.toInt())).apply {
            // The radius matches the 6-unit tile corner used in bind.
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
        }

        live.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale)
        live.setPadding(i(9f), i(5f), i(9f), i(5f))
        live.background = ClassicTv.box(ClassicTv.RED, 4f * scale)
        live.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END).apply {
            rightMargin = i(12f); topMargin = i(12f)
        }

        star.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * scale)
        star.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = i(12f); topMargin = i(6f)
        }

        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f * scale)
        // Width leaves 14 units each side, and the 44-unit bottom margin stacks the name above the
        // now-playing line.
        name.layoutParams = LayoutParams(i(w - 28f), LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            leftMargin = i(14f); bottomMargin = i(44f)
        }

        now.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * scale)
        now.layoutParams = LayoutParams(i(w - 28f), LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            leftMargin = i(14f); bottomMargin = i(14f)
        }
    }

    /** Fills the card with the channel's data and focus state. */
    fun bind(
        channel: LiveChannel,
        title: String,
        nowText: String?,
        favourite: Boolean,
        focused: Boolean,
    ) {
        // If initialsOf throws, the first three characters of the title are shown.
        initials.text = runCatching { ChannelAdapter.initialsOf(title) }.getOrDefault(title.take(3))
        // The colour comes from id plus title, so the same channel keeps the same tile colour.
        background = ClassicTv.box(ClassicTv.tileColour(channel.id + title), sx * 6f)

        // The number rides in with the name on a single text line.
        name.text = if (channel.number.isNotBlank()) "${channel.number}  ${title}" else title
        now.text = nowText.orEmpty()
        now.visibility = if (nowText.isNullOrBlank()) GONE else VISIBLE
        star.visibility = if (favourite) VISIBLE else GONE

        // A red frame when focused, scaled with the card.
        foreground = if (focused) {
            // The frame is never thinner than 3 px, e.g. scale 0.4 gives 2.4, which becomes 3.
            ClassicTv.box(0, sx * 6f, (sx * 6f).toInt().coerceAtLeast(3), ClassicTv.RED)
        } else null

        val target = if (focused) 1.06f else 1.0f
        // The scale is written only when it changes.
        if (scaleX != target) { scaleX = target; scaleY = target }
        translationZ = if (focused) sx * 10f else 0f
    }
}
