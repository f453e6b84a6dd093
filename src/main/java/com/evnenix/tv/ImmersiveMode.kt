/*
 * Hides system bars for activities and dialogs, using either the WindowInsetsControllerCompat API
 * or the legacy systemUiVisibility flags depending on the phone check. The public apply and
 * applyPlayback overloads pick a flag set and pass it to the private apply(window, flags).
 * applyPlayback(activity) first sets the window's display-cutout mode. edgeToEdge and
 * keepContentClearOfBars handle layout on their own: one makes the bars transparent, the other
 * pads the content view by the insets. No state is kept between calls.
 */
package com.evnenix.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Hides system bars for immersive screens. */
object ImmersiveMode {
    /**
     * Sticky immersive lets a swipe show the bars for a moment, after which they hide again.
     */
    private const val FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    // Playback also hides the status bar and lays the content out behind
    // the bars.
    private const val PLAYBACK_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    private val phone: Boolean
        get() = false

    /**
     * Enables edge-to-edge with transparent dark system bar styles on
     * phones. No-op otherwise or for activities that aren't a
     * [ComponentActivity].
     */
    fun edgeToEdge(activity: Activity) {
        if (!phone) return
        val componentActivity = activity as? ComponentActivity ?: return
        val scrim = SystemBarStyle.dark(Color.TRANSPARENT)
        componentActivity.enableEdgeToEdge(scrim, scrim)
    }

    /**
     * Pads the content view by the system bar, display cutout and IME
     * insets. Applies on phones, or when both the device and the app's
     * target SDK are API 35 or newer.
     */
    fun keepContentClearOfBars(activity: Activity) {
        val ts = activity.applicationInfo.targetSdkVersion
        // This returns early unless phone is true or both versions are 35 or higher; for example,
        // a device on API 35 running an app that targets 34 gets no padding.
        if (!phone && (Build.VERSION.SDK_INT < 35 || ts < 35)) return
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime(),
            )
            // This replaces any padding the content view already had.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Consuming the insets stops child views from padding for them a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    fun apply(activity: Activity) {
        apply(activity.window, FLAGS)
    }

    fun apply(dialog: Dialog) {
        apply(dialog.window, FLAGS)
    }

    fun applyPlayback(activity: Activity) {
        val window = activity.window
        if (phone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val attributes = window.attributes
            // The ALWAYS cutout mode needs API R and SHORT_EDGES needs API P; attributes must be
            // assigned back to the window for the change to take effect.
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            window.attributes = attributes
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        apply(window, PLAYBACK_FLAGS)
    }

    fun applyPlayback(dialog: Dialog) {
        apply(dialog.window, PLAYBACK_FLAGS)
    }

    private fun apply(window: Window?, flags: Int) {
        // A dialog with no window is skipped without error.
        val decorView = window?.decorView ?: return
        if (phone) {
            val controller = WindowCompat.getInsetsController(window, decorView)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Only PLAYBACK_FLAGS carries the FULLSCREEN bit, so playback hides all system bars,
            // while FLAGS hides just the navigation bar.
            controller.hide(
                if ((flags and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
                    WindowInsetsCompat.Type.systemBars()
                else WindowInsetsCompat.Type.navigationBars(),
            )
        } else {
            // The flags are ORed onto the current visibility, so bits set earlier are kept and
            // none are ever cleared.
            decorView.systemUiVisibility =
                decorView.systemUiVisibility or flags
        }
    }
}
