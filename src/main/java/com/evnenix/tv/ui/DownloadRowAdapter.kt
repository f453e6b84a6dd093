/*
 * Shows a list of downloads as rows built entirely in code, each with a rounded poster, a text
 * column, a progress bar, a status line and two round action buttons. The screen pushes a whole
 * list through submit, which replaces the adapter's copy and redraws every row. Each bind passes
 * the row's poster URL through posterModel and hands the result to RowView.bind. RowView.bind sets
 * the text, colours, progress visibility and button icons from the row's done, failed and paused
 * flags. Row and button clicks are wired again on every bind, so they always report the row
 * currently shown.
 */
package com.evnenix.tv.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

/**
 * One row per download item: a poster thumbnail loaded with Glide, the title,
 * a subtitle, an inline progress bar while the download is active, a status
 * line, and primary/delete action buttons.
 *
 * All interactions route through row callbacks so the screen owns the logic:
 * clicking the row calls [onOpen], the primary button calls [onPrimary]
 * (play, retry, resume or pause depending on the row state), and the delete
 * button calls [onDelete].
 */
class DownloadRowAdapter(
    private val posterModel: (String) -> Any?,
    private val onOpen: (DownloadRow) -> Unit,
    private val onPrimary: (DownloadRow) -> Unit,
    private val onDelete: (DownloadRow) -> Unit
) : RecyclerView.Adapter<DownloadRowAdapter.Holder>() {

    /**
     * The adapter's own copy of the rows. Only submit changes it, so the positions RecyclerView
     * passes in index into the last submitted list.
     */
    private val rows = mutableListOf<DownloadRow>()

    init {
        // Stable ids let RecyclerView match rows across the full refresh in submit. The ids come
        // from getItemId.
        setHasStableIds(true)
    }

    fun submit(newRows: List<DownloadRow>) {
        rows.clear()
        rows.addAll(newRows)
        // Every submit redraws all rows, changed or not. Because ids are stable, holders can still
        // be matched to rows whose id stays the same.
        notifyDataSetChanged()
    }

    /**
     * The Long id is the row id's Int hashCode, so it stays the same only as long as the row's id
     * value does.
     */
    override fun getItemId(position: Int): Long = rows[position].id.hashCode().toLong()

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Rows have no XML layout. Each holder gets a fresh RowView that builds its own children.
        return Holder(RowView(parent.context))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(rows[position])
    }

    inner class Holder(private val view: RowView) : RecyclerView.ViewHolder(view) {
        fun bind(row: DownloadRow) {
            // posterModel turns the URL into whatever Glide should load. A null result makes
            // RowView clear the poster.
            view.bind(row, posterModel(row.posterUrl))
            // Clicking the row opens it; the buttons run their own actions.
            view.setOnClickListener { onOpen(row) }
            // Listeners are replaced on each bind, so a recycled holder reports its new row, not
            // the one it showed before.
            view.primary.setOnClickListener { onPrimary(row) }
            view.delete.setOnClickListener { onDelete(row) }
        }
    }

    class RowView(context: Context) : LinearLayout(context) {
        private val density = context.resources.displayMetrics.density
        /**
         * Converts dp to pixels by truncating. At density 1.5, dp(11) is 16.5, which becomes 16.
         */
        private fun dp(v: Int): Int = (v * density).toInt()

        private val poster = ImageView(context)
        private val title = TextView(context)
        private val subtitle = TextView(context)
        private val status = TextView(context)
        private val progress = ProgressBar(
            context, null, android.R.attr.progressBarStyleHorizontal
        )
        val primary = ImageButton(context)
        val delete = ImageButton(context)
        /**
         * Fixed to true. It keeps the row itself unfocusable, gives the buttons a focus-state
         * background and makes bind swap the delete icon.
         */
        private val tv = true

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // With tv true the row takes no focus of its own, so D-pad focus lands on the two
            // buttons.
            isFocusable = !tv
            isClickable = !tv
            setPadding(dp(12), dp(12), dp(8), dp(12))
            background = AppAppearanceHelper.createListItemHighlightBackground(context, tv)
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10) }

            poster.scaleType = ImageView.ScaleType.CENTER_CROP
            // The rounded panel colour shows behind the image while a poster loads, or when none
            // is set.
            poster.background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(resolveThemeColor(context, R.attr.stbColorPanelAlt))
            }
            // Clipping to this outline rounds the loaded image as well. The background alone would
            // only round the fill behind it. The size is read at call time, so the outline follows
            // the view's size.
            poster.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, outline: Outline) {
                    outline.setRoundRect(0, 0, v.width, v.height, dp(10).toFloat())
                }
            }
            poster.clipToOutline = true
            addView(poster, LayoutParams(dp(POSTER_W_DP), dp(POSTER_H_DP)))

            val text = LinearLayout(context)
            text.orientation = VERTICAL
            title.setTextColor(resolveThemeColor(context, R.attr.stbColorText))
            title.textSize = 15f
            title.typeface = android.graphics.Typeface.DEFAULT_BOLD
            title.maxLines = 2
            title.ellipsize = android.text.TextUtils.TruncateAt.END
            subtitle.setTextColor(resolveThemeColor(context, R.attr.stbColorTextMuted))
            subtitle.textSize = 13f
            subtitle.maxLines = 1
            subtitle.ellipsize = android.text.TextUtils.TruncateAt.END
            status.setTextColor(resolveThemeColor(context, R.attr.stbColorTextMuted))
            status.textSize = 12f
            status.maxLines = 1
            // With max at 100, row.percent is read as a percentage: 45 fills 45% of the bar.
            progress.max = 100
            progress.progressTintList =
                ColorStateList.valueOf(resolveThemeColor(context, R.attr.stbColorAccent))
            progress.progressBackgroundTintList =
                ColorStateList.valueOf(resolveThemeColor(context, R.attr.stbColorBorder))
            text.addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            text.addView(
                subtitle,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(2) }
            )
            text.addView(
                progress,
                LayoutParams(LayoutParams.MATCH_PARENT, dp(6))
                    .apply { topMargin = dp(8) }
            )
            text.addView(
                status,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(6) }
            )
            // Zero width with weight 1 makes the text column take all the space left after the
            // poster and the two 44dp buttons.
            addView(
                text,
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(12)
                    marginEnd = dp(8)
                }
            )

            addView(
                styleControl(primary),
                LayoutParams(dp(CONTROL_DP), dp(CONTROL_DP))
            )
            addView(
                styleControl(delete),
                LayoutParams(dp(CONTROL_DP), dp(CONTROL_DP)).apply {
                    marginStart = dp(6)
                }
            )
            // Initial icon. In tv mode, bind replaces it for each row.
            delete.setImageResource(R.drawable.ic_delete)
            delete.contentDescription = context.getString(R.string.downloads_delete)

            // D-pad focus chain within the row: left/right hop between the
            // buttons; up/down fall through to the standard RecyclerView
            // traversal so a focused button still walks to the rows around.
            primary.id = View.generateViewId()
            delete.id = View.generateViewId()
            // Each button points to itself on its outer side. Pressing left on primary or right on
            // delete keeps focus in place instead of leaving the row.
            primary.nextFocusLeftId = primary.id
            primary.nextFocusRightId = delete.id
            delete.nextFocusLeftId = primary.id
            delete.nextFocusRightId = delete.id
        }

        private fun styleControl(button: ImageButton): View {
            val base = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(resolveThemeColor(context, R.attr.stbColorPanelAlt))
                setStroke(dp(1), resolveThemeColor(context, R.attr.stbColorBorder))
            }
            // Outside tv mode the buttons keep the plain oval. In tv mode, focus swaps in an
            // accent oval with a 2dp focus-coloured ring.
            button.background = if (!tv) base else StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(resolveThemeColor(context, R.attr.stbColorAccent))
                        setStroke(
                            dp(2),
                            resolveThemeColor(context, R.attr.stbColorBorderFocus)
                        )
                    }
                )
                // The empty state set matches every state, and StateListDrawable uses the first
                // match. It must therefore come after the focused entry, or the focus look would
                // never show.
                addState(intArrayOf(), base)
            }
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
            // 11dp of padding on each side of a 44dp button leaves about 22dp for the icon, which
            // CENTER_INSIDE shrinks if needed.
            button.setPadding(dp(11), dp(11), dp(11), dp(11))
            button.imageTintList =
                ColorStateList.valueOf(resolveThemeColor(context, R.attr.stbColorText))
            button.isFocusable = true
            return button
        }

        fun bind(row: DownloadRow, posterModel: Any?) {
            title.text = row.title
            subtitle.text = row.subtitle
            // A blank subtitle is removed from layout, so the progress bar and status move up.
            subtitle.visibility = if (row.subtitle.isBlank()) View.GONE else View.VISIBLE
            status.text = row.status
            status.setTextColor(
                resolveThemeColor(
                    context,
                    when {
                        // Failed and done rows share the accent colour. Only rows still running or
                        // paused use the muted colour.
                        row.failed -> R.attr.stbColorAccent
                        row.done -> R.attr.stbColorAccent
                        else -> R.attr.stbColorTextMuted
                    }
                )
            )
            // The bar shows only for running or paused rows. Finished and failed rows hide it.
            progress.visibility = if (row.done || row.failed) View.GONE else View.VISIBLE
            progress.progress = row.percent

            // Cases are checked in order, so done wins over failed and paused: a row flagged both
            // done and paused shows play. Paused rows reuse the play-circle icon with a resume
            // label.
            val (icon, label) = when {
                row.done -> R.drawable.ic_series_play_circle to R.string.downloads_play
                row.failed -> R.drawable.ic_download to R.string.downloads_retry
                row.paused -> R.drawable.ic_series_play_circle to R.string.downloads_resume
                else -> R.drawable.ic_pause to R.string.downloads_pause
            }
            primary.setImageResource(icon)
            primary.contentDescription = context.getString(label)

            if (tv) {
                // The delete button cancels a download that is still running
                // or paused, and removes a finished or failed one; its icon
                // and description name the actual action.
                val cancelsDownload = !row.done && !row.failed
                delete.setImageResource(
                    if (cancelsDownload) R.drawable.ic_clear_black_24 else R.drawable.ic_delete
                )
                delete.contentDescription = context.getString(
                    if (cancelsDownload) R.string.downloads_cancel_button
                    else R.string.downloads_delete
                )
            }

            // Glide loads are tied to the poster view, so a new load replaces any request still
            // pending from this view's previous row.
            if (posterModel != null) {
                Glide.with(poster).load(posterModel).centerCrop().into(poster)
            } else {
                // Clearing cancels a pending load for a recycled view and drops its image. A row
                // without a poster then never shows the previous row's art.
                Glide.with(poster).clear(poster)
                poster.setImageDrawable(null)
            }
        }

        private companion object {
            /**
             * Posters are 64 by 92 dp, and both buttons are 44 dp squares.
             */
            const val POSTER_W_DP = 64
            const val POSTER_H_DP = 92
            const val CONTROL_DP = 44
        }
    }
}
