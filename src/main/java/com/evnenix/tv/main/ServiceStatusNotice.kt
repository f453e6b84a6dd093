package com.evnenix.tv.main

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

/**
 * The "service has ended" notice: which side ended (the IPTV provider or the EvneNix licence),
 * a sentence saying what to do, and a small table with the state of both sides.
 */
object ServiceStatusNotice {

    enum class Problem { PROVIDER, EVNENIX }

    /** One side's state: [expired] flags it, [date] is its expiry ("" when unknown). */
    data class Line(val expired: Boolean, val date: String)

    @StringRes
    fun titleRes(problem: Problem): Int = when (problem) {
        Problem.PROVIDER -> R.string.svc_provider_title
        Problem.EVNENIX -> R.string.svc_evnenix_title
    }

    fun body(context: Context, problem: Problem, portalName: String, licence: Line, provider: Line?): String =
        when (problem) {
            Problem.PROVIDER -> context.getString(R.string.svc_provider_body)
            Problem.EVNENIX -> context.getString(
                if (portalName.isBlank()) R.string.svc_evnenix_body_noportal else R.string.svc_evnenix_body
            )
        }

    /** Two rows, EvneNix and the provider (when its state is known): name, state pill, date. */
    fun table(context: Context, problem: Problem, portalName: String, licence: Line, provider: Line?): View {
        val density = context.resources.displayMetrics.density
        val table = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        table.addView(row(context, context.getString(R.string.svc_row_evnenix), licence, density))
        if (provider != null) {
            val name = portalName.ifBlank { context.getString(R.string.svc_provider_generic) }
            table.addView(row(context, "${context.getString(R.string.svc_row_provider)} · $name", provider, density))
        }
        table.contentDescription = if (problem == Problem.EVNENIX && licence.expired) {
            context.getString(R.string.svc_pill_expired_sentence)
        } else {
            body(context, problem, portalName, licence, provider)
        }
        return table
    }

    /**
     * The dialog form of the notice. PROVIDER offers Refresh ([onCheck]); EVNENIX offers
     * Enter code, which also runs [onCheck] so the caller can lead to the activation page.
     */
    fun show(
        host: Activity,
        problem: Problem,
        portalName: String,
        licence: Line,
        provider: Line?,
        onCheck: () -> Unit,
    ) {
        if (host.isFinishing || host.isDestroyed) return
        val dialog = AppDialogBuilder(host, AppLook.dialogTheme(host))
            .setTitle(titleRes(problem))
            .setMessage(body(host, problem, portalName, licence, provider))
            .setView(table(host, problem, portalName, licence, provider).apply {
                val pad = (20 * host.resources.displayMetrics.density).toInt()
                setPadding(pad, 0, pad, 0)
            })
            .setNegativeButton(R.string.svc_close, null)
            .setPositiveButton(
                if (problem == Problem.PROVIDER) R.string.svc_refresh else R.string.svc_enter_code,
            ) { _, _ -> onCheck() }
            .create()
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
    }

    private fun row(context: Context, name: String, line: Line, density: Float): View {
        fun dp(v: Int) = (v * density).toInt()
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, dp(6))
        }
        row.addView(TextView(context).apply {
            text = name
            setTextColor(resolveThemeColor(context, R.attr.stbColorText))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val tone = resolveThemeColor(context, if (line.expired) R.attr.stbColorDanger else R.attr.stbColorAccent)
        row.addView(TextView(context).apply {
            text = context.getString(if (line.expired) R.string.svc_pill_expired else R.string.svc_pill_working)
            setTextColor(tone)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(dp(10), dp(2), dp(10), dp(2))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setStroke(dp(1), tone)
            }
        })
        val dateLine = when {
            line.date.isBlank() -> if (line.expired) context.getString(R.string.svc_has_expired) else context.getString(R.string.svc_row_working)
            line.expired -> "${context.getString(R.string.svc_row_expired_on)} ${line.date}"
            else -> "${context.getString(R.string.svc_row_valid_until)} ${line.date}"
        }
        row.addView(TextView(context).apply {
            text = dateLine
            setTextColor(resolveThemeColor(context, R.attr.stbColorTextMuted))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.END
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
        return row
    }
}
