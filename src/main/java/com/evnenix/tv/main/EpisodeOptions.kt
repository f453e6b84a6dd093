/*
 * Builds and shows a small themed dialog for one episode, containing an accent-tinted play badge,
 * the episode title, an optional series title and three full-width buttons. All views are created
 * in code inside a context wrapped with the app's dialog theme, and colours come from theme
 * attributes, so the panel follows the active palette. Each button dismisses the dialog before
 * running its callback. The dialog variable is declared lateinit and assigned only after every
 * button exists; clicks can only arrive once it is shown. After showing, the window gets a rounded
 * background, a capped width and the app's font scaling.
 */
package com.evnenix.tv.main

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

internal object EpisodeOptions {

    /** Shows the per-episode actions panel (Play / Download / Cancel), themed to the active palette. */
    fun show(
        activity: Activity,
        episodeTitle: String,
        seriesTitle: String,
        onPlay: () -> Unit,
        onDownload: () -> Unit,
    ) {
        val dialogTheme = AppLook.dialogTheme(activity)
        // Views built with this wrapper take the dialog theme's styles, while the colour
        // attributes below are resolved against the activity itself.
        val t = ContextThemeWrapper(activity, dialogTheme)

        val textColor = resolveThemeColor(activity, R.attr.stbColorText)
        val accent = resolveThemeColor(activity, R.attr.stbColorAccent)

        val list = LinearLayout(t).apply {
             orientation = LinearLayout.VERTICAL
             gravity = Gravity.CENTER_HORIZONTAL
             setPadding(dp(activity, 28), dp(activity, 26), dp(activity, 28), dp(activity, 24))
         }

        // Round, faintly accent-filled badge with the play icon on top.
        val badge = FrameLayout(t).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // An alpha of 46 out of 255 keeps roughly 18% of the accent, so the badge reads as
                // a pale disc behind the full-strength icon.
                setColor(ColorUtils.setAlphaComponent(accent, 46))
            }
        }
        badge.addView(ImageView(t).apply {
            setImageResource(R.drawable.ic_movie_detail_play)
            imageTintList = ColorStateList.valueOf(accent)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = null
        }, FrameLayout.LayoutParams(dp(activity, 28), dp(activity, 28), Gravity.CENTER))
        list.addView(badge, LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 64)))

        list.addView(TextView(t).apply {
            text = episodeTitle
            setTextColor(textColor)
            textSize = 21f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        }, wide(dp(activity, 14)))

        // A blank series title adds no row at all rather than leaving an empty gap.
        if (seriesTitle.isNotBlank()) {
            list.addView(TextView(t).apply {
                text = seriesTitle
                setTextColor(accent)
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
            }, wide(dp(activity, 6)))
        }

        lateinit var dialog: AlertDialog
        // Builds one full-width button 54dp tall, appends it to the list in call order and returns
        // it. An iconRes of 0, or a drawable that cannot be resolved, gives a plain-text label. A
        // null onClick only dismisses.
        fun action(label: String, iconRes: Int, topMargin: Int, onClick: (() -> Unit)?): Button {
            val row = Button(t)
            val drawable =
                if (iconRes != 0) {
                    // mutate() gives this drawable its own state, so setTint below does not
                    // recolour other users of the same resource.
                    ContextCompat.getDrawable(t, iconRes)?.mutate()
                }
                else {
                    null
                }
            row.text =
                if (drawable == null) {
                    label
                }
                else {
                    drawable.setTint(textColor)
                    drawable.setBounds(0, 0, dp(activity, 22), dp(activity, 22))
                    // ImageSpan.ALIGN_CENTER exists only from API 29; older devices fall back to
                    // bottom alignment.
                    val align = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ImageSpan.ALIGN_CENTER else ImageSpan.ALIGN_BOTTOM
                    // Transparent stand-in of the icon's size at the end keeps the label centred.
                    val spacer = ColorDrawable(0).apply { setBounds(0, 0, dp(activity, 22), dp(activity, 22)) }
                    // The leading and trailing thin spaces are the characters the two spans
                    // replace. Index 0 becomes the 22dp icon and the last index an equally wide
                    // invisible span, leaving the label with three spaces of padding on each side.
                    SpannableStringBuilder("\u2009   $label   \u2009").also {
                        it.setSpan(ImageSpan(drawable, align), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        it.setSpan(ImageSpan(spacer, align), it.length - 1, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            row.isAllCaps = false
            row.setTextColor(textColor)
            row.textSize = 16f
            row.setTypeface(row.typeface, Typeface.BOLD)
            row.maxLines = 1
            row.setBackgroundResource(R.drawable.bg_button)
            // Clearing the state list animator removes the default elevation change on press and
            // focus.
            row.stateListAnimator = null
            row.gravity = Gravity.CENTER
            // The dialog is dismissed before the callback runs, so the callback never runs with
            // this panel still open.
            row.setOnClickListener { dialog.dismiss(); onClick?.invoke() }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 54)).apply { this.topMargin = topMargin })
            return row
        }

        action(activity.getString(R.string.movie_play_button), R.drawable.ic_movie_detail_play, dp(activity, 22), onPlay)
        action(activity.getString(R.string.downloads_confirm_button), R.drawable.ic_download, dp(activity, 12), onDownload)
        // Cancel: no icon, no action — just closes the dialog.
        val cancel = action(activity.getString(android.R.string.cancel), 0, dp(activity, 12), null)

        // Assigned after all three buttons are built; their click lambdas read this lateinit value
        // only when clicked, which is after show().
        dialog =
            AppDialogBuilder(t, dialogTheme)
                .setView(list)
                .create()
        // Back closes it without calling any callback, the same outcome as Cancel.
        dialog.setCancelable(true)
        // Focus starts on Cancel, so pressing select right after the dialog opens only closes it.
        dialog.setOnShowListener { cancel.requestFocus() }
        dialog.show()

        dialog.window?.run {
            setBackgroundDrawable(ContextCompat.getDrawable(t, R.drawable.bg_dialog_rounded))
            // Width is the screen minus 40dp, capped at 460dp; on a 1920px-wide screen at density
            // 2.0 that is min(1840, 920) = 920px.
            setLayout(
                minOf(activity.resources.displayMetrics.widthPixels - dp(activity, 40), dp(activity, 460)),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Runs after show(), so the window's decor view exists and already holds the content set
        // above.
        AppFontScaleHelper.applyToViewTree(dialog.window?.decorView)
    }

    /**
     * Truncates toward zero: 22dp at density 1.33 gives 29.26, stored as 29px.
     */
    private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Full-width, wrap-height params with only a top margin, used to space the title rows under
     * the badge.
     */
    private fun wide(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = top }
}
