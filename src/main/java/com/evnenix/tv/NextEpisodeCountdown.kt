/*
 * Shows an overlay card in the bottom-end corner of the activity's content frame that counts down
 * to auto-playing the next episode, with a draining progress bar and Play and Cancel buttons.
 * show() builds the card, stores the callbacks and posts tick once a second. tick decrements the
 * count, calls play() at zero, or closes silently once stillValid() turns false. The host must
 * route key events to handleKey(), which moves focus between the buttons and confirms or cancels.
 */
package com.evnenix.tv

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.evnenix.tv.model.AppStyleMode

class NextEpisodeCountdown(private val activity: Activity) {

    private val handler = Handler(Looper.getMainLooper())
    private var card: View? = null
    private var caption: TextView? = null
    private var playButton: TextView? = null
    private var cancelButton: TextView? = null
    /**
     * Remaining whole seconds; decremented once per tick, and the card auto-plays when it reaches
     * zero or below.
     */
    private var secondsLeft = 0
    private var playFocused = true
    /**
     * Polled on each tick; returning false closes the card without calling either callback.
     */
    private var stillValid: () -> Boolean = { true }
    private var onPlay: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    fun isOpen(): Boolean = card != null

    fun show(
        episodeLabel: String,
        seconds: Int,
        stillValid: () -> Boolean,
        onPlay: () -> Unit,
        onCancel: () -> Unit
    ) {
        // Tears down any card already showing, so a second show() replaces it instead of stacking
        // two cards and two tick chains.
        close()
        // Without a content frame nothing is shown, no tick is posted and neither callback ever
        // runs.
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        this.stillValid = stillValid
        this.onPlay = onPlay
        this.onCancel = onCancel
        secondsLeft = seconds
        playFocused = true

        val style = AppLook.style(activity)
        val accent = resolveThemeColor(activity, R.attr.stbColorAccent)
        val textColor = resolveThemeColor(activity, R.attr.stbColorText)
        val mutedText = resolveThemeColor(activity, R.attr.stbColorTextMuted)
        val mono = style == AppStyleMode.BROADCAST
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(22), dp(28), dp(24))
            background = ExitDialog.cardBackground(activity, style, accent, ::dp)
            elevation = dp(16).toFloat()
            clipChildren = false
            clipToPadding = false
        }
        caption = TextView(activity).apply {
            text = activity.getString(R.string.next_episode_in, seconds)
            textSize = 15f
            setTextColor(mutedText)
            if (mono) {
                isAllCaps = true
                letterSpacing = 0.08f
            }
        }.also(box::addView)
        TextView(activity).apply {
            text = episodeLabel
            textSize = 21f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(textColor)
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
        }.also { box.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) }) }

        // Progress bar that drains to zero over the countdown.
        val barTrack = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(2).toFloat()
                setColor(0x26FFFFFF)
            }
        }
        val barFill = View(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(2).toFloat()
                setColor(accent)
            }
            // Scaling pivots on the left edge, so the fill shrinks toward the start as scaleX
            // falls to 0.
            pivotX = 0f
        }
        barTrack.addView(barFill, FrameLayout.LayoutParams(-1, -1))
        barTrack.also { box.addView(it, LinearLayout.LayoutParams(-1, dp(4)).apply { topMargin = dp(14) }) }

        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        playButton = button(activity.getString(R.string.next_episode_play_now), accent, textColor, style)
        cancelButton = button(activity.getString(R.string.exit_dialog_cancel), 0xFF4A5269.toInt(), textColor, style)
        // Zero width with weight 1 gives both buttons equal halves of the row, minus the 14dp gap
        // before Cancel.
        buttons.addView(playButton, LinearLayout.LayoutParams(0, dp(50), 1f))
        buttons.addView(
            cancelButton,
            LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(14) }
        )
        box.addView(buttons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })

        AppFontScaleHelper.applyToViewTree(box)
        // Starting transparent and 24dp low sets up the fade-and-rise entrance that animate()
        // below undoes over 200 ms.
        box.alpha = 0f
        box.translationY = dp(24).toFloat()
        val params = FrameLayout.LayoutParams(
            dp(CARD_WIDTH_DP),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END
        ).apply {
            marginEnd = dp(48)
            bottomMargin = dp(56)
        }
        root.addView(box, params)
        card = box
        paintFocus()
        box.animate().alpha(1f).translationY(0f).setDuration(200).start()
        // The bar and the caption run on separate clocks: seconds = 10 drains the bar linearly
        // over 10000 ms while tick rewrites the text every 1000 ms. With seconds = 0 the bar
        // empties at once, and the first tick, one second later, drops the count to -1 and plays.
        barFill.animate().scaleX(0f).setDuration(seconds * 1000L).setInterpolator(LinearInterpolator()).start()
        handler.postDelayed(tick, 1000L)
    }

    fun handleKey(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Checked before isOpen(), so the key-up that follows a consumed key-down is still eaten
        // after the card has closed; the Enter that triggered play() never reaches the screen
        // underneath.
        if (event.action == KeyEvent.ACTION_UP && swallowedKeyUps.remove(code)) return true
        if (!isOpen()) return false
        val down = event.action == KeyEvent.ACTION_DOWN
        when (code) {
            // Left and Right pick Play and Cancel directly rather than toggling, so repeated
            // presses keep the same button.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (down) { playFocused = true; paintFocus() }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (down) { playFocused = false; paintFocus() }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT -> if (down && event.repeatCount == 0) {
                if (playFocused) play() else cancel()
            }
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ESCAPE -> if (down) cancel()
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN -> Unit
            else -> return false
        }
        // Every consumed down registers its code, whether or not it acted, so its matching up is
        // swallowed.
        if (down) swallowedKeyUps.add(code)
        return true
    }

    fun close() {
        // Removing the pending tick first stops it from firing against a closed card.
        handler.removeCallbacks(tick)
        card?.let { view ->
            view.animate().cancel()
            (view.parent as? ViewGroup)?.removeView(view)
        }
        card = null
        caption = null
        playButton = null
        cancelButton = null
    }

    private fun play() {
        // The callback is read before close() so the card, timer and view references are already
        // gone when it runs, and isOpen() is false inside it.
        val action = onPlay
        close()
        action?.invoke()
    }

    private fun cancel() {
        val action = onCancel
        close()
        action?.invoke()
    }

    /**
     * Self-reposting runnable: each run either reposts itself one second later or ends the chain
     * through close() or play().
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!isOpen()) return
            if (!stillValid()) {
                close()
                return
            }
            secondsLeft -= 1
            if (secondsLeft <= 0) {
                play()
                return
            }
            caption?.text = activity.getString(R.string.next_episode_in, secondsLeft)
            handler.postDelayed(this, 1000L)
        }
    }

    private fun paintFocus() {
        // Pairs each button with whether it is the active one; a null button, as after close(), is
        // skipped.
        listOf(playButton to playFocused, cancelButton to !playFocused).forEach { (button, active) ->
            val view = button ?: return@forEach
            view.isSelected = active
            // The tag holds the resting text color set in button(); the cast relies on every
            // button coming from there.
            view.setTextColor(if (active) 0xFFFFFFFF.toInt() else view.tag as Int)
            // Cancelling first lets rapid Left and Right presses restart the scale from its
            // current value instead of queueing.
            view.animate().cancel()
            view.animate().scaleX(if (active) 1.05f else 1f).scaleY(if (active) 1.05f else 1f)
                .setDuration(130).start()
        }
    }

    private fun button(label: String, fill: Int, baseColor: Int, style: AppStyleMode): TextView {
        val mono = style == AppStyleMode.BROADCAST
        // CINEMA and VIVID get 25dp pill corners and every other style 12dp, though the retro look
        // uses its own 8dp.
        val radius = when (style) {
            AppStyleMode.CINEMA, AppStyleMode.VIVID -> dp(25)
            else -> dp(12)
        }.toFloat()
        val retroLook = style == AppStyleMode.RETRO
        return TextView(activity).apply {
            text = label
            tag = baseColor
            textSize = 17f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(baseColor)
            gravity = Gravity.CENTER
            maxLines = 1
            if (mono) {
                isAllCaps = true
                letterSpacing = 0.08f
            }
            background = StateListDrawable().apply {
                // The selected state is added before the empty state set, which matches every
                // view; StateListDrawable takes the first match, so reversing them would hide the
                // focus look.
                addState(intArrayOf(android.R.attr.state_selected), if (retroLook) {
                    // Chosen retro key: bright blue gradient with a thick warm rim.
                    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                        LayoutAccent.retroBlue(0xFF7AA6FF.toInt()),
                        LayoutAccent.retroBlue(0xFF3F6DF0.toInt()),
                        LayoutAccent.retroBlue(0xFF2541B8.toInt())
                    )).apply {
                        val radius = dp(8).toFloat()
                        cornerRadius = radius
                        setStroke(dp(3), LayoutAccent.retro(0xFFFFC24A.toInt()))
                    }
                } else if (mono) {
                    SlantDrawable(fill, dp(5).toFloat()).apply {
                        setWipe(true)
                    }
                } else {
                    GradientDrawable().apply {
                        this.cornerRadius = radius
                        setColor(fill)
                        setStroke(dp(2), 0xFFFFFFFF.toInt())
                    }
                })
                addState(intArrayOf(), if (retroLook) {
                    // Resting retro key: darker blue gradient with a thin rim.
                    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                        LayoutAccent.retroBlue(0xFF4D82FF.toInt()),
                        LayoutAccent.retroBlue(0xFF2B55D6.toInt()),
                        LayoutAccent.retroBlue(0xFF1A2F93.toInt())
                    )).apply {
                        val radius = dp(8).toFloat()
                        cornerRadius = radius
                        setStroke(dp(1), LayoutAccent.retroBlue(0xAAAAD7FF.toInt()))
                    }
                } else if (mono) {
                    SlantDrawable(0x33FFFFFF)
                } else {
                    GradientDrawable().apply {
                        this.cornerRadius = radius
                        setColor(0x14FFFFFF)
                        setStroke(dp(2), 0x40FFFFFF)
                    }
                })
            }
        }
    }

    private val swallowedKeyUps = HashSet<Int>()

    /**
     * Converts dp to pixels and truncates, for example 28dp at density 2.0 gives 56 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), activity.resources.displayMetrics).toInt()

    private companion object {
        const val CARD_WIDTH_DP = 440
        const val BUTTON_HEIGHT_DP = 50
    }
}
