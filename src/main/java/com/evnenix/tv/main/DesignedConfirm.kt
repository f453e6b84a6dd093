package com.evnenix.tv.main

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.StatFs
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

/**
 * The designed confirmation card: an icon, a question, the thing it is about, a few facts with
 * their own icons, an optional sentence, and cancel/confirm buttons.
 */
object DesignedConfirm {

    /** DANGER paints the confirm button in the danger colour (delete, cancel a download). */
    enum class Tone { NORMAL, DANGER }

    /** One line of the card with its icon. */
    data class Fact(@DrawableRes val iconRes: Int, val text: String)

    /**
     * One declaration serves both ways the card is asked for: heading [title] with [subject],
     * plain [bullets] and [confirmTone]; or heading [question] with the thing in [title], [facts]
     * and [tone]. [onConfirm] or [start] runs on confirm, [onDecline] on cancel. [focusConfirm]
     * puts the first focus on confirm; otherwise cancel holds it, so a stray OK does nothing.
     */
    fun show(
        host: Activity,
        @DrawableRes iconRes: Int,
        title: String = "",
        subject: String = "",
        bullets: List<String> = emptyList(),
        cancelText: String = "",
        confirmText: String = "",
        confirmTone: Tone? = null,
        message: String? = null,
        focusConfirm: Boolean = false,
        onDecline: (() -> Unit)? = null,
        question: String = "",
        facts: List<Fact> = emptyList(),
        cancelLabel: String = "",
        confirmLabel: String = "",
        tone: Tone? = null,
        start: (() -> Unit)? = null,
        onConfirm: (() -> Unit)? = null,
    ) {
        if (host.isFinishing || host.isDestroyed) return
        val heading = question.ifBlank { title }
        val thing = if (question.isNotBlank()) title else subject
        val lines = facts + bullets.map { Fact(0, it) }
        val danger = (tone ?: confirmTone) == Tone.DANGER
        var confirmed = false
        val dialog = AppDialogBuilder(host, AppLook.dialogTheme(host))
            .setView(card(host, iconRes, heading, thing, lines, message.orEmpty()))
            .setNegativeButton(cancelLabel.ifBlank { cancelText }.ifBlank { host.getString(android.R.string.cancel) }, null)
            .setPositiveButton(confirmLabel.ifBlank { confirmText }.ifBlank { host.getString(android.R.string.ok) }) { _, _ ->
                confirmed = true
                (start ?: onConfirm)?.invoke()
            }
            .create()
        dialog.setOnShowListener {
            if (danger) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    ?.setTextColor(resolveThemeColor(host, R.attr.stbColorDanger))
            }
            dialog.getButton(if (focusConfirm) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE)
                ?.requestFocus()
        }
        dialog.setOnDismissListener { if (!confirmed) onDecline?.invoke() }
        dialog.show()
    }

    /** Free space on the app's storage, e.g. "12 GB"; blank when it cannot be read. */
    fun freeSpaceLabel(context: Context): String = runCatching {
        val stat = StatFs(context.filesDir.absolutePath)
        Formatter.formatShortFileSize(context, stat.availableBytes)
    }.getOrDefault("")

    private fun card(
        context: Context,
        iconRes: Int,
        heading: String,
        thing: String,
        lines: List<Fact>,
        message: String,
    ): View {
        val density = context.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        val text = resolveThemeColor(context, R.attr.stbColorText)
        val muted = resolveThemeColor(context, R.attr.stbColorTextMuted)
        val accent = resolveThemeColor(context, R.attr.stbColorAccent)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(20), dp(24), dp(8))
        }
        if (iconRes != 0) {
            card.addView(ImageView(context).apply {
                setImageResource(iconRes)
                setColorFilter(accent)
            }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { bottomMargin = dp(10) })
        }
        card.addView(TextView(context).apply {
            this.text = heading
            setTextColor(text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        })
        if (thing.isNotBlank()) {
            card.addView(TextView(context).apply {
                this.text = thing
                setTextColor(accent)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                gravity = Gravity.CENTER
                maxLines = 2
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            })
        }
        lines.forEach { fact ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            if (fact.iconRes != 0) {
                row.addView(ImageView(context).apply {
                    setImageResource(fact.iconRes)
                    setColorFilter(muted)
                }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(10) })
            }
            row.addView(TextView(context).apply {
                this.text = if (fact.iconRes == 0) "•  ${fact.text}" else fact.text
                setTextColor(muted)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            })
            card.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            })
        }
        if (message.isNotBlank()) {
            card.addView(TextView(context).apply {
                this.text = message
                setTextColor(muted)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            })
        }
        return card
    }
}
