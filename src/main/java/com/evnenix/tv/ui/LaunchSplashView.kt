package com.evnenix.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Full-screen launch splash laid over the main screen: the app's name on a dark backdrop.
 *
 * The main screen shows it on a cold start, waits in [awaitMinimumTime] before it publishes the
 * first catalog (so nothing changes under the splash in its first moment), and calls
 * [requestHide] once loading ends; the splash then fades out, but never before its minimum time.
 * All members are for the main thread.
 */
class LaunchSplashView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    // A view's own post queue waits for the window; the timer must run even before the splash is
    // attached.
    private val timer = Handler(Looper.getMainLooper())
    private var minimumTimeUp = true
    private var hideRequested = false
    private val waiters = mutableListOf<() -> Unit>()
    private val minimumTimeElapsed = Runnable {
        minimumTimeUp = true
        val ready = waiters.toList()
        waiters.clear()
        ready.forEach { it() }
        if (hideRequested) fadeOut()
    }

    init {
        setBackgroundColor(BACKDROP)
        // Clicks on the splash must not reach the screen underneath while it is up.
        isClickable = true
        // The manifest label is the app name, so no text is kept here.
        val title = TextView(context).apply {
            text = context.applicationInfo.loadLabel(context.packageManager)
            setTextColor(Color.WHITE)
            textSize = TITLE_SP
            typeface = Typeface.DEFAULT_BOLD
        }
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** True from [show] until the fade-out after [requestHide] has finished. */
    val isShowing: Boolean
        get() = visibility == VISIBLE

    /** Shows the splash at full opacity and starts its minimum display time. */
    fun show(minimumMs: Long = MINIMUM_SHOW_MS) {
        animate().cancel()
        timer.removeCallbacks(minimumTimeElapsed)
        alpha = 1f
        visibility = VISIBLE
        bringToFront()
        hideRequested = false
        minimumTimeUp = false
        timer.postDelayed(minimumTimeElapsed, minimumMs)
    }

    /** Suspends until the minimum display time has passed; returns at once when not showing. */
    suspend fun awaitMinimumTime() {
        if (minimumTimeUp || !isShowing) return
        // A waiter cancelled meanwhile is skipped when the time is up.
        suspendCancellableCoroutine { cont -> waiters += { if (cont.isActive) cont.resume(Unit) } }
    }

    /** Fades the splash out, at once when its minimum time is over, otherwise when it is. */
    fun requestHide() {
        if (!isShowing) return
        hideRequested = true
        if (minimumTimeUp) fadeOut()
    }

    private fun fadeOut() {
        hideRequested = false
        animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            visibility = GONE
            alpha = 1f
        }.start()
    }

    override fun onDetachedFromWindow() {
        // A splash taken off screen before its time lets any waiter go on.
        timer.removeCallbacks(minimumTimeElapsed)
        if (!minimumTimeUp) minimumTimeElapsed.run()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val MINIMUM_SHOW_MS = 1200L
        const val FADE_MS = 300L
        const val TITLE_SP = 40f
        const val BACKDROP = 0xFF101014.toInt()
    }
}
