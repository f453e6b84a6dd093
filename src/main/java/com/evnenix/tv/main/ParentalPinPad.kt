package com.evnenix.tv.main

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

/**
 * The parental PIN pad: heading, sub-heading, a dot per digit, an on-screen number pad that the
 * remote's digit keys also feed, an error line and an optional footnote link ("Forgot PIN?").
 * A full entry goes to [onSubmit], which answers with [close], [showError], [pauseFor] or
 * [restart].
 */
class ParentalPinPad(
    private val activity: Activity,
    private var heading: String,
    private var subheading: String,
    private val pinLength: Int = ParentalPinStore.PIN_LENGTH,
    private val footnote: String? = null,
    private val onFootnote: (() -> Unit)? = null,
    private val onCancel: () -> Unit = {},
    private val onSubmit: (String, ParentalPinPad) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val entered = StringBuilder()
    private var dialog: AlertDialog? = null
    private var closedByPad = false
    private var pausedUntilMs = 0L
    private lateinit var headingView: TextView
    private lateinit var subheadingView: TextView
    private lateinit var dotsView: TextView
    private lateinit var errorView: TextView

    /** Shows the pad; null when the activity is already going away. */
    fun show(): ParentalPinPad? {
        if (activity.isFinishing || activity.isDestroyed) return null
        val built = AppDialogBuilder(activity, AppLook.dialogTheme(activity))
            .setView(buildContent())
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        built.setOnDismissListener {
            handler.removeCallbacksAndMessages(null)
            if (!closedByPad) onCancel()
        }
        built.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { type('0' + (keyCode - KeyEvent.KEYCODE_0)); true }
                KeyEvent.KEYCODE_DEL -> { erase(); true }
                else -> false
            }
        }
        dialog = built
        built.show()
        return this
    }

    /** Closes the pad after a successful entry (the cancel callback does not run). */
    fun close() {
        closedByPad = true
        handler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
        dialog = null
    }

    /** Shows [message] and clears the entry for another try. */
    fun showError(message: String) {
        entered.clear()
        refreshDots()
        if (::errorView.isInitialized) errorView.text = message
    }

    /** Locks the pad for [seconds] after too many wrong tries, counting down on the error line. */
    fun pauseFor(seconds: Int) {
        entered.clear()
        refreshDots()
        pausedUntilMs = System.currentTimeMillis() + seconds * 1000L
        handler.removeCallbacksAndMessages(null)
        handler.post(object : Runnable {
            override fun run() {
                val left = ((pausedUntilMs - System.currentTimeMillis() + 999L) / 1000L).toInt()
                if (left <= 0) {
                    pausedUntilMs = 0L
                    if (::errorView.isInitialized) errorView.text = ""
                    return
                }
                if (::errorView.isInitialized) {
                    errorView.text = activity.resources.getQuantityString(R.plurals.parental_pin_paused, left, left)
                }
                handler.postDelayed(this, 1000L)
            }
        })
    }

    /** Starts a new step of the same pad (e.g. "Confirm PIN") with an empty entry. */
    fun restart(newHeading: String, newSubheading: String) {
        heading = newHeading
        subheading = newSubheading
        entered.clear()
        if (::headingView.isInitialized) {
            headingView.text = heading
            subheadingView.text = subheading
            errorView.text = ""
        }
        refreshDots()
    }

    private fun type(digit: Char) {
        if (pausedUntilMs > System.currentTimeMillis() || entered.length >= pinLength) return
        entered.append(digit)
        if (::errorView.isInitialized) errorView.text = ""
        refreshDots()
        if (entered.length == pinLength) {
            val pin = entered.toString()
            // Posted so the last dot is drawn before the answer replaces the pad's state.
            handler.post { onSubmit(pin, this) }
        }
    }

    private fun erase() {
        if (entered.isNotEmpty()) entered.setLength(entered.length - 1)
        refreshDots()
    }

    private fun refreshDots() {
        if (!::dotsView.isInitialized) return
        dotsView.text = (0 until pinLength).joinToString("  ") { if (it < entered.length) "●" else "○" }
    }

    private fun buildContent(): LinearLayout {
        val density = activity.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        val text = resolveThemeColor(activity, R.attr.stbColorText)
        val muted = resolveThemeColor(activity, R.attr.stbColorTextMuted)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(20), dp(24), dp(8))
        }
        headingView = TextView(activity).apply {
            this.text = heading
            setTextColor(text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        subheadingView = TextView(activity).apply {
            this.text = subheading
            setTextColor(muted)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
        }
        dotsView = TextView(activity).apply {
            setTextColor(text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(8))
        }
        errorView = TextView(activity).apply {
            setTextColor(resolveThemeColor(activity, R.attr.stbColorDanger))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity = Gravity.CENTER
        }
        root.addView(headingView)
        root.addView(subheadingView)
        root.addView(dotsView)
        val pad = GridLayout(activity).apply { columnCount = 3 }
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "")
        keys.forEach { label ->
            val button = Button(activity).apply {
                this.text = label
                isAllCaps = false
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                isEnabled = label.isNotEmpty()
                isFocusable = label.isNotEmpty()
                setOnClickListener {
                    if (label == "⌫") erase() else type(label[0])
                }
            }
            pad.addView(button, GridLayout.LayoutParams().apply {
                width = dp(72)
                height = dp(52)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            })
        }
        root.addView(pad)
        root.addView(errorView)
        if (footnote != null) {
            root.addView(TextView(activity).apply {
                this.text = footnote
                setTextColor(resolveThemeColor(activity, R.attr.stbColorAccent))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER
                isFocusable = true
                isClickable = true
                setPadding(dp(8), dp(10), dp(8), dp(4))
                setOnClickListener {
                    close()
                    onFootnote?.invoke()
                }
            })
        }
        refreshDots()
        return root
    }
}
