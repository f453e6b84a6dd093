package com.evnenix.tv

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A labelled, wrapped key/value panel. One vertical [LinearLayout] of
 * stbListItemBackground card rows (title muted, value wrapping and
 * selectable). Each card is focusable so the D-pad can step through them.
 *
 * [render] places the panel right after the anchor view in its parent.
 */
object InfoTable {

    class Row(
        val label: String,
        val value: String,
        /** Small line rendered under the value in the accent colour. */
        val hint: String? = null,
        /** Render the value in the monospace face. */
        val mono: Boolean = false,
    )

    private const val TAG = "info_table"

    /**
     * Hides [anchor] and shows a labelled panel of [rows] after it. The
     * panel is found again by its tag, so repeated calls refill it.
     *
     * @param action optional (label, onClick) rendered as a full-width
     *   button under the rows.
     */
    fun render(anchor: TextView, rows: List<Row>, action: Pair<String, () -> Unit>? = null) {
        // An anchor without a ViewGroup parent is left untouched and stays visible.
        val parentGroup = anchor.parent as? ViewGroup ?: return
        val ctx: Context = anchor.context
        anchor.visibility = View.GONE

        // The tag lookup searches the whole parent subtree, so each parent holds only one panel. A
        // second anchor in the same parent reuses and refills the first panel, wherever that panel
        // sits.
        val panel = parentGroup.findViewWithTag<LinearLayout>(TAG) ?: LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            tag = TAG
            // The insert position is only computed when the panel is first created. Later calls
            // leave the panel where it is.
            parentGroup.addView(
                this,
                parentGroup.indexOfChild(anchor) + 1,
                ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        // The panel is emptied first so that a refill replaces the old rows instead of appending
        // to them.
        panel.removeAllViews()

        rows.forEachIndexed { i, row ->
            val card = card(ctx, row)
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The gap goes only between cards, so the first card sits flush with the panel top.
            if (i > 0) lp.topMargin = ctx.dp(10)
            panel.addView(card, lp)
        }

        action?.let { (label, onClick) ->
            val button = Button(ctx).apply {
                text = label
                isAllCaps = false
                setTextColor(android.graphics.Color.WHITE)
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f)
                setTypeface(typeface, Typeface.BOLD)
                setBackgroundResource(R.drawable.bg_button_accent)
                elevation = ctx.dp(3).toFloat()
                setOnClickListener { onClick() }
            }
            panel.addView(
                button,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ctx.dp(58),
                ).apply { topMargin = ctx.dp(18) },
            )
        }
    }

    private fun card(ctx: Context, row: Row): View {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = resolveThemeDrawable(ctx, R.attr.stbListItemBackground)
            setPadding(ctx.dp(18), ctx.dp(14), ctx.dp(18), ctx.dp(14))
            // The card takes focus so the D-pad stops once per row.
            isFocusable = true
            minimumHeight = ctx.dp(76)
        }

        col.addView(
            TextView(ctx).apply {
                text = row.label
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(resolveThemeColor(ctx, R.attr.stbColorTextMuted))
                letterSpacing = 0.02f
            },
        )
        col.addView(
            TextView(ctx).apply {
                // A blank value shows "-" so that every card keeps its value line.
                text = row.value.ifBlank { "-" }
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 19f)
                setTextColor(resolveThemeColor(ctx, R.attr.stbColorText))
                if (row.mono) typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                // This must come after setTextIsSelectable, which makes the view focusable again.
                // Otherwise the D-pad would also stop on each value.
                isFocusable = false
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = ctx.dp(4) },
        )

        // A null or blank hint adds no line at all.
        row.hint?.takeIf { it.isNotBlank() }?.let { hint ->
            col.addView(
                TextView(ctx).apply {
                    text = hint
                    setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
                    setTextColor(resolveThemeColor(ctx, R.attr.stbColorAccent))
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = ctx.dp(3) },
            )
        }
        return col
    }

    /**
     * The result is truncated toward zero: 10dp at density 1.5 is 15px, and 3dp at density 0.75 is
     * 2px.
     */
    private fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
