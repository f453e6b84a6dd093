package com.evnenix.tv.speed

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLook
import com.evnenix.tv.ImmersiveMode
import com.evnenix.tv.R
import com.evnenix.tv.main.FormParts
import com.evnenix.tv.resolveThemeColor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Speed-test dialog: runs the measurement, shows a live gauge that ramps while the download is
 * measured, the result in Mbps, a plain verdict — and, for each kind of stream, the speed it needs
 * with a clear ✓/✕ for the current speed, plus an estimate of how many HD screens the line could carry.
 */
object SpeedTestDialog {

    /** The stream grades worth showing, each with the speed it needs in Mbps. */
    private class Need(@StringRes val labelRes: Int, val mbps: Double)

    /** The mark and state views of one grade row. */
    private class NeedRow(val mark: TextView, val state: TextView)

    private val needs = listOf(
        Need(R.string.speed_test_need_sd, 3.0),
        Need(R.string.speed_test_need_hd, 8.0),
        Need(R.string.speed_test_need_fhd, 12.0),
        Need(R.string.speed_test_need_4k, 25.0),
    )

    fun show(activity: ComponentActivity) {
        // Responsive: everything scales with the actual screen height so the dialog fits on small
        // screens too.
        val dm = activity.resources.displayMetrics
        val density = dm.density
        /**
         * Screen height in dp. At 1080 px and density 1.5 this is 720 dp, so s = (720·0.92 − 150)
         * / 690 ≈ 0.74. At density 2 it is 540 dp, which gives about 0.50 and is clamped to 0.6.
         * Full size starts at about 913 dp.
         */
        val cssH = dm.heightPixels / density
        // proportional scaling by the window height; upper bound 1, lower bound 0.6
        val s = ((cssH * 0.92f - 150f) / 690f).coerceIn(0.6f, 1.0f)
        /**
         * Only dp() multiplies by density. sp() applies just the scale factor, because
         * COMPLEX_UNIT_SP already lets the system apply its own text scaling.
         */
        fun dp(v: Int) = (v * density * s).toInt()
        fun sp(v: Float) = v * s

        val textColor = activity.resolveThemeColor(R.attr.stbColorText)
        val muted = activity.resolveThemeColor(R.attr.stbColorTextMuted)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(4), dp(20), dp(4))
        }

        // Gauge + centred, BOLD big value and unit (clear digits) and the verdict underneath
        val gauge = SpeedGaugeView(activity)
        root.addView(gauge, LinearLayout.LayoutParams(dp(280), dp(200)))
        val value = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(36f))
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(textColor)
            gravity = Gravity.CENTER
            text = "–"
        }
        root.addView(value, full())
        val unit = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(13f))
            setTextColor(muted)
            gravity = Gravity.CENTER
            text = "Mbps"
        }
        root.addView(unit, full())
        val verdict = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(18f))
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(textColor)
            text = activity.getString(R.string.speed_test_running)
        }
        root.addView(verdict, full().apply { topMargin = dp(12) })
        val detail = TextView(activity).apply {   // ping / MB / seconds after the measurement
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(14f))
            gravity = Gravity.CENTER
            setTextColor(muted)
            text = activity.getString(R.string.speed_test_running_hint)
        }
        root.addView(detail, full().apply { topMargin = dp(4) })

        // "Expected speeds per stream grade" block — marked ✓/✕ after the measurement + screen estimate
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(activity.resolveThemeColor(R.attr.stbColorPanelAlt))
                setStroke(dp(1), activity.resolveThemeColor(R.attr.stbColorBorder))
            }
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        panel.addView(TextView(activity).apply {
            text = activity.getString(R.string.speed_test_expect_title)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(14f))
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(muted)
            letterSpacing = 0.02f
        }, full())

        // grade rows + screens line own state (before any measurement: neutral "·" instead of ✓/✕)
        val rows = needs.map { n ->
            val mark = TextView(activity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(18f))
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                setTextColor(muted)
                text = "·"
            }
            val label = TextView(activity).apply {
                text = activity.getString(n.labelRes)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(16f))
                setTextColor(textColor)
            }
            val req = TextView(activity).apply {
                // Locale.US keeps "." as the decimal separator whatever the device locale is. 3.0
                // is shown as "3".
                text = activity.getString(R.string.speed_test_need_from, "%.0f".format(Locale.US, n.mbps))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(12f))
                setTextColor(muted)
            }
            val texts = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label, full())
                addView(req, full())
            }
            val state = TextView(activity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(14f))
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(muted)
                gravity = Gravity.END
                text = activity.getString(R.string.speed_test_state_pending)
            }
            panel.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(mark, LinearLayout.LayoutParams(dp(28), ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = dp(6) })
                addView(state, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
            }, full().apply { topMargin = dp(10) })
            NeedRow(mark, state)
        }
        // screens line — filled in only after the measurement
        val screens = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(14f))
            setTextColor(textColor)
        }
        panel.addView(screens, full().apply { topMargin = dp(12) })

        root.addView(panel, full().apply { topMargin = dp(16) })

        val repeat = Button(activity).apply {
            text = activity.getString(R.string.speed_test_again)
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_button_accent)
            isAllCaps = false
            // Disabled until the first automatic run finishes.
            isEnabled = false
            setPadding(dp(26), 0, dp(26), 0)
        }
        root.addView(repeat, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(46)).apply {
            topMargin = dp(16); bottomMargin = dp(4)
        })

        // the whole content is scrollable
        val scroll = ScrollView(activity).apply {
            // Root is only as tall as its content, and the ScrollView scrolls once the content
            // exceeds the dialog height.
            isFillViewport = false
            addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // app-themed dialog with a close button
        val dialog = AppDialogBuilder(activity, AppLook.dialogTheme(activity))
            .setTitle(R.string.speed_test_title)
            .setView(scroll)
            .setNegativeButton(R.string.player_menu_close, null)
            .create()
        ImmersiveMode.apply(dialog)

        var job: Job? = null

        // paints the states (pending / ✓ / ✕ + screens) prominently onto the grades
        fun applyNeeds(mbps: Double?) {
            // rows was built by needs.map in the same order, so rows[i] always pairs with
            // needs[i]. Reordering or filtering only one of the two lists would mismatch marks and
            // rates.
            rows.forEachIndexed { i, row ->
                val need = needs[i].mbps
                when {
                    mbps == null -> {                      // before the measurement: neutral
                        row.mark.text = "·"; row.mark.setTextColor(muted)
                        row.state.text = activity.getString(R.string.speed_test_state_pending)
                        row.state.setTextColor(muted)
                    }
                    // The 25 % check must come before the plain "mbps >= need" check, or it could
                    // never match. For HD (8 Mbps), 10 Mbps and up is green and 8 to under 10 is
                    // amber.
                    mbps >= need * 1.25 -> {               // comfortable headroom (≥25 % above the rate)
                        row.mark.text = "✓"; row.mark.setTextColor(GREEN)
                        row.state.text = activity.getString(R.string.speed_test_state_ok)
                        row.state.setTextColor(GREEN)
                    }
                    mbps >= need -> {                      // just enough
                        row.mark.text = "✓"; row.mark.setTextColor(AMBER)
                        row.state.text = activity.getString(R.string.speed_test_state_borderline)
                        row.state.setTextColor(AMBER)
                    }
                    else -> {                              // under the rate: this grade plays badly
                        row.mark.text = "✕"; row.mark.setTextColor(RED)
                        row.state.text = activity.getString(R.string.speed_test_state_no)
                        row.state.setTextColor(RED)
                    }
                }
            }
            // screens line (≈ 8 Mbps per HD stream) — only after the measurement; hidden before that
            screens.text = when {
                mbps == null -> ""
                // The 8 Mbps step matches the HD rate in needs. Below 8 there are no screens, from
                // 8 to under 16 there is one, and from 16 up it is floor(mbps / 8), so 30 Mbps
                // gives 3.
                mbps < 8 -> activity.getString(R.string.speed_test_screens_none)
                mbps < 16 -> activity.getString(R.string.speed_test_screens_one)
                else -> activity.getString(R.string.speed_test_screens_many, (mbps / 8).toInt())
            }
            // Before a result the text is already empty. Alpha 0 also keeps the line invisible
            // until a measurement fills it.
            screens.alpha = if (mbps == null) 0f else 1f
        }

        /**
         * Sets the neutral pending state before the dialog appears. start() repeats this for every
         * run.
         */
        applyNeeds(null)

        fun start() {
            // The button stays disabled while a run is in progress, so only one job runs at a
            // time. It is re-enabled after both success and failure.
            repeat.isEnabled = false
            gauge.reset()
            value.text = "–"
            verdict.setTextColor(textColor)
            verdict.text = activity.getString(R.string.speed_test_running)
            detail.text = activity.getString(R.string.speed_test_running_hint)
            applyNeeds(null)
            job = activity.lifecycleScope.launch {
                val result = runCatching {
                    SpeedTestRunner.run { live ->
                        gauge.animateTo(live, 300L)
                        // One decimal with a fixed separator, so 12.345 shows as "12.3".
                        value.text = "%.1f".format(Locale.US, live)
                    }
                }
                result.onSuccess { r ->
                    gauge.animateTo(r.mbps, 700L)
                    value.text = "%.1f".format(Locale.US, r.mbps)
                    val (label, color) = verdictFor(activity, r.mbps)
                    verdict.text = label
                    verdict.setTextColor(color)
                    // detail line: ping / data transferred / duration — in the small muted line underneath
                    detail.text = activity.getString(R.string.speed_test_detail,
                        if (r.pingMs >= 0) r.pingMs.toString() else "–",
                        "%.0f".format(Locale.US, r.bytes / 1_000_000.0),
                        "%.1f".format(Locale.US, r.seconds))
                    applyNeeds(r.mbps)
                }.onFailure { e ->
                    // at least a verdict instead of an endless "measuring…" — a busy runner gets
                    // its own message, anything else the failure text
                    val busy = (e as? SpeedTestRunner.BusyException)
                        ?.let { FormParts.speedTestBusyText(activity) }
                    verdict.text = busy ?: activity.getString(R.string.speed_test_failed,
                        e.message.orEmpty().ifBlank { "network" })
                    verdict.setTextColor(RED)
                    detail.text = ""
                }
                repeat.isEnabled = true
            }
        }

        repeat.setOnClickListener { start() }
        /**
         * Closing the dialog cancels the running measurement job.
         */
        dialog.setOnDismissListener { job?.cancel() }
        /**
         * The dialog is shown first, and then the first run starts at once.
         */
        dialog.show()
        start()
    }

    /**
     * Returns a new params object on each call. Callers set topMargin on it, so sharing one
     * instance would carry one view's margin over to the others.
     */
    private fun full() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /** Plain verdict + color depending on the speed. */
    private fun verdictFor(activity: ComponentActivity, mbps: Double): Pair<String, Int> = when {
        // The boundaries 3, 8 and 25 match the SD, HD and 4K rates in needs. The Full HD rate of
        // 12 is not a verdict boundary.
        mbps < 3 -> activity.getString(R.string.speed_test_verdict_slow) to RED
        mbps < 8 -> activity.getString(R.string.speed_test_verdict_sd) to AMBER
        mbps < 25 -> activity.getString(R.string.speed_test_verdict_hd) to GREEN
        else -> activity.getString(R.string.speed_test_verdict_4k) to BLUE
    }

    /**
     * 0xFF… literals exceed Int.MAX_VALUE and are Longs in Kotlin. toInt() gives the ARGB int with
     * full alpha that setTextColor expects.
     */
    private const val GREEN = 0xFF3CBF6F.toInt()
    private const val AMBER = 0xFFE8A93A.toInt()
    private const val RED = 0xFFD9463C.toInt()
    private const val BLUE = 0xFF3AA0FF.toInt()

    // roughly the rate of one HD stream
    private const val HD_STREAM_MBPS = 8.0
}
