package com.evnenix.tv

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.util.Date

/**
 * The Retro style's live-channel bar along the bottom of the player: channel number, name and
 * status, then the guide (what is on now with its times, and the next titles) once it arrives.
 */
class RetroLiveBar(private val activity: Activity) {

    /** The channel the bar shows; a guide that arrives for another channel is dropped by the caller. */
    var channelId: String? = null

    private val handler = Handler(Looper.getMainLooper())
    private var bar: View? = null
    private lateinit var numberView: TextView
    private lateinit var titleView: TextView
    private lateinit var messageView: TextView
    private lateinit var nowView: TextView
    private lateinit var nextView: TextView
    private val hide = Runnable { bar?.visibility = View.GONE }

    /** Shows the bar for a channel; [autoHideMs] above 0 hides it again after that long. */
    fun show(number: String, title: String, message: String, autoHideMs: Long) {
        val view = bar ?: build() ?: return
        numberView.text = number
        numberView.visibility = if (number.isBlank()) View.GONE else View.VISIBLE
        titleView.text = title
        messageView.text = message
        messageView.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        // The guide of the channel shown before does not belong to this one.
        setGuide(null)
        view.visibility = View.VISIBLE
        view.bringToFront()
        handler.removeCallbacks(hide)
        if (autoHideMs > 0) handler.postDelayed(hide, autoHideMs)
    }

    /** Fills the guide lines; null or an empty guide hides them. */
    fun setGuide(guide: RundownGuide?) {
        if (bar == null) return
        if (guide == null || guide.isEmpty) {
            nowView.visibility = View.GONE
            nextView.visibility = View.GONE
            return
        }
        val times = if (guide.nowStartMillis > 0L && guide.nowEndMillis > guide.nowStartMillis) {
            "${time(guide.nowStartMillis)}\u2013${time(guide.nowEndMillis)}  "
        } else ""
        nowView.text = "$times${guide.nowTitle}"
        nowView.visibility = if (guide.nowTitle.isBlank()) View.GONE else View.VISIBLE
        nextView.text = guide.upcoming.joinToString("     ") { (start, title) -> "${time(start)}  $title" }
        nextView.visibility = if (guide.upcoming.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun time(millis: Long): String = DateFormat.getTimeFormat(activity).format(Date(millis))

    private fun build(): View? {
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return null
        val font = runCatching { ResourcesCompat.getFont(activity, R.font.retro_text_semibold) }.getOrNull()
        fun line(size: Float, color: Int, bold: Boolean = false) = TextView(activity).apply {
            textSize = size
            setTextColor(color)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            typeface = if (bold) Typeface.create(font ?: Typeface.DEFAULT, Typeface.BOLD) else font ?: Typeface.DEFAULT
        }
        val white = 0xFFFFFFFF.toInt()
        val soft = LayoutAccent.retroBlue(0xFFAAD7FF.toInt())
        numberView = line(26f, LayoutAccent.onRetro(white), bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(6), dp(14), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(LayoutAccent.retro(0xFFFF8A1F.toInt()))
            }
        }
        titleView = line(24f, white, bold = true)
        messageView = line(16f, LayoutAccent.retro(0xFFFFC24A.toInt()))
        nowView = line(18f, white)
        nextView = line(15f, soft)
        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(messageView)
            addView(nowView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            addView(nextView)
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(14), dp(24), dp(14))
            background = RetroLook.panel(::dp, 18)
            addView(numberView, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(18) })
            addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            visibility = View.GONE
        }
        content.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM).apply {
            marginStart = dp(48)
            marginEnd = dp(48)
            bottomMargin = dp(36)
        })
        bar = box
        return box
    }

    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), activity.resources.displayMetrics,
    ).toInt()
}
