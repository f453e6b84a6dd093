package com.evnenix.tv

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView

/**
 * A clickable, colour-highlighted TextView. It reads the accent colour from the
 * active theme (`R.attr.stbColorAccent`) so every skin gets its own highlight,
 * decorates the text as a discoverable link (accent colour + underline + bold +
 * a north-east arrow), and routes OK/tap to [onClick].
 */
object LinkText {

    /** Trailing arrow shared by every link label for a consistent affordance. */
    private const val ARROW = " ↗"

    /** Build the styled, clickable link text for [label] (arrow appended) without wiring a click handler. */
    fun styled(context: Context, label: CharSequence): CharSequence {
        // Idempotent: never double-append the arrow if the caller already included it.
        var base = label.toString().trimEnd()
        // Strips every trailing arrow, including repeats, e.g. "Help ↗ ↗" becomes "Help". The
        // arrow is then added back exactly once.
        while (base.endsWith(ARROW.trim())) {
            base = base.removeSuffix(ARROW.trim()).trimEnd()
        }
        // The arrow includes its leading space, so the label and the arrow are always one space
        // apart.
        val text = SpannableString(base + ARROW)
        decorate(text, context, 0, text.length)
        return text
    }

    /**
     * Render [label] as a link: sets the styled text and an OK/tap handler running [onClick].
     */
    fun present(view: TextView, label: CharSequence = view.text, onClick: () -> Unit) {
        view.text = styled(view.context, label)
        view.isClickable = true
        // The click handler is set on the whole view, so a tap or OK anywhere on it runs onClick.
        view.setOnClickListener { onClick() }
    }

    /** Makes link spans inside the TextView clickable (no-op if [view] is null). */
    fun enableLinks(view: TextView?) {
        view?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun decorate(spannable: Spannable, context: Context, start: Int, end: Int) {
        // The colour is resolved on every call, so the highlight follows the theme of the context
        // passed in.
        val accent = context.resolveThemeColor(R.attr.stbColorAccent)
        // Exclusive spans do not grow over text that is later inserted at either edge.
        spannable.setSpan(ForegroundColorSpan(accent), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
