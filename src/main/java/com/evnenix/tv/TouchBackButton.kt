package com.evnenix.tv

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * On phones and tablets there is no remote Back key, so the screens get a floating Back button
 * in the bottom-start corner. TVs (leanback or a TV UI mode) never show it.
 */
object TouchBackButton {
    private const val TAG = "evnenix_touch_back"
    private const val BASE_MARGIN_DP = 16

    /** True on a device driven by touch: a touchscreen and neither a TV UI mode nor leanback. */
    fun isTouchPrimary(context: Context): Boolean {
        val uiModeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) return false
        val pm = context.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return false
        return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    /**
     * Lifts the button [offsetPx] above its corner (clear of a bottom menu bar); 0 puts it back.
     * The button is added on first use, on touch-primary devices only.
     */
    fun setBottomOffset(activity: Activity, offsetPx: Int) {
        if (!isTouchPrimary(activity)) return
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val button = root.findViewWithTag<TextView>(TAG) ?: create(activity).also { root.addView(it) }
        val params = button.layoutParams as FrameLayout.LayoutParams
        params.bottomMargin = dp(activity, BASE_MARGIN_DP) + offsetPx
        button.layoutParams = params
    }

    private fun create(activity: Activity): TextView = TextView(activity).apply {
        tag = TAG
        text = "\u2190"
        contentDescription = activity.getString(R.string.touch_back_description)
        textSize = 22f
        gravity = Gravity.CENTER
        setTextColor(resolveThemeColor(activity, R.attr.stbColorText))
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(resolveThemeColor(activity, R.attr.stbColorPanelAlt))
            setStroke(dp(activity, 1), resolveThemeColor(activity, R.attr.stbColorBorder))
        }
        elevation = dp(activity, 6).toFloat()
        setOnClickListener {
            // The same path as the hardware Back key, so each screen's own Back handling runs.
            (activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: activity.finish()
        }
        val side = dp(activity, 52)
        layoutParams = FrameLayout.LayoutParams(side, side, Gravity.BOTTOM or Gravity.START).apply {
            marginStart = dp(activity, BASE_MARGIN_DP)
        }
    }

    private fun dp(context: Context, value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics,
    ).toInt()
}
