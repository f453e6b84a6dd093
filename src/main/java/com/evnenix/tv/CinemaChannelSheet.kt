package com.evnenix.tv

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evnenix.tv.model.LiveChannel

/**
 * The player's channel list in the Cinema shell: a side panel over the video. The first level
 * lists the categories and the player's menu entries; a category opens its channels (a group
 * first lists its sub-categories). It opens on the list that holds the channel on screen, and
 * the focused channel shows what is on now. Keys are handled here, not by view focus, so the
 * video underneath keeps its own key handling while the sheet is closed.
 */
class CinemaChannelSheet(
    private val activity: Activity,
    private val categories: () -> List<ChannelSheetCategory>,
    private val currentChannelId: () -> String?,
    private val onPlay: (List<LiveChannel>, Int, String) -> Unit,
    private val menu: List<Pair<String, String>>,
    private val onMenu: (String) -> Unit,
    private val onExitRequest: (() -> Unit)?,
    private val design: () -> ChannelSheetDesign,
    private val nowPlaying: ((LiveChannel, (String, Float) -> Unit) -> Unit)?,
) : ChannelSheet {

    /** A row is a category, channel [index] of [channels], or a menu key. */
    private class Row(
        val label: String,
        val category: ChannelSheetCategory? = null,
        val channels: List<LiveChannel>? = null,
        val index: Int = -1,
        val categoryId: String = "",
        val menuKey: String? = null,
    )

    private class Level(val title: String, val rows: List<Row>, var selected: Int)

    private class RowViews(val box: LinearLayout, val label: TextView, val badge: TextView)

    private val handler = Handler(Looper.getMainLooper())
    private val levels = ArrayList<Level>()
    private var panel: View? = null
    private var titleView: TextView? = null
    private var counterView: TextView? = null
    private val rowViews = ArrayList<RowViews>()
    private var nowView: TextView? = null
    private var progressFill: View? = null
    private var hintView: View? = null
    private var openedByBack = false
    // Each now-playing request gets a number; a late answer for an older row is dropped.
    private var nowSeq = 0
    private val swallowedKeyUps = HashSet<Int>()

    private val nowTask = Runnable { askNowPlaying() }
    private val hideHint = Runnable { removeHint() }

    override fun isOpen(): Boolean = panel != null

    override fun handleKey(event: KeyEvent, backOpens: Boolean): Boolean {
        val code = event.keyCode
        // The key-up of a press this sheet took never reaches the player.
        if (event.action == KeyEvent.ACTION_UP && swallowedKeyUps.remove(code)) return true
        val down = event.action == KeyEvent.ACTION_DOWN
        if (!isOpen()) {
            val opens = when (code) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_BUTTON_A -> true
                KeyEvent.KEYCODE_BACK -> backOpens
                else -> false
            }
            if (!opens || !down || event.repeatCount > 0) return false
            if (!open(byBack = code == KeyEvent.KEYCODE_BACK)) return false
            swallowedKeyUps.add(code)
            return true
        }
        when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> if (down) move(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> if (down) move(1)
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> if (down) move(-VISIBLE_ROWS)
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> if (down) move(VISIBLE_ROWS)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_RIGHT ->
                if (down && event.repeatCount == 0) activate()
            KeyEvent.KEYCODE_DPAD_LEFT -> if (down) back(fromBackKey = false)
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> if (down && event.repeatCount == 0) back(fromBackKey = true)
            KeyEvent.KEYCODE_MENU -> if (down) close()
            else -> return false
        }
        if (down) swallowedKeyUps.add(code)
        return true
    }

    override fun close() {
        handler.removeCallbacks(nowTask)
        nowSeq++
        panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
        panel = null
        titleView = null
        counterView = null
        nowView = null
        progressFill = null
        rowViews.clear()
        levels.clear()
    }

    override fun showHint() {
        if (isOpen()) return
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        removeHint()
        val look = design()
        val hint = TextView(activity).apply {
            setText(R.string.cinema_sheet_hint)
            textSize = 15f
            setTextColor(look.text)
            look.typeface?.let { typeface = it }
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(look.panel)
                setStroke(dp(1), look.accent)
            }
        }
        content.addView(hint, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply { bottomMargin = dp(48) })
        hintView = hint
        handler.postDelayed(hideHint, HINT_MS)
    }

    override fun dispose() {
        close()
        removeHint()
        swallowedKeyUps.clear()
    }

    private fun removeHint() {
        handler.removeCallbacks(hideHint)
        hintView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        hintView = null
    }

    /** False when there is nothing to list, so the key goes on to the player. */
    private fun open(byBack: Boolean): Boolean {
        val cats = categories()
        if (cats.isEmpty() && menu.isEmpty()) return false
        removeHint()
        levels.clear()
        levels += Level(
            activity.getString(R.string.cinema_sheet_title),
            cats.map { Row(it.title, category = it) } + menu.map { (key, label) -> Row(label, menuKey = key) },
            0,
        )
        // Start in the first plain category that holds the channel on screen, on that channel.
        val current = currentChannelId()
        if (current != null) {
            for ((i, category) in cats.withIndex()) {
                if (category.children.isNotEmpty()) continue
                val list = category.channels()
                val at = list.indexOfFirst { it.id == current }
                if (at < 0) continue
                levels[0].selected = i
                levels += channelLevel(category, list, at)
                break
            }
        }
        if (!build()) {
            levels.clear()
            return false
        }
        openedByBack = byBack
        render()
        AppLogging.i("EvneNix", "channel_sheet_open categories=${cats.size} depth=${levels.size}")
        return true
    }

    private fun channelLevel(category: ChannelSheetCategory, list: List<LiveChannel>, selected: Int) = Level(
        category.title,
        list.mapIndexed { i, channel ->
            val label = if (channel.number.isBlank()) channel.title else "${channel.number}  ${channel.title}"
            Row(label, channels = list, index = i, categoryId = category.id)
        },
        selected.coerceAtLeast(0),
    )

    private fun move(delta: Int) {
        val level = levels.lastOrNull() ?: return
        if (level.rows.isEmpty()) return
        level.selected = (level.selected + delta).coerceIn(0, level.rows.size - 1)
        render()
    }

    private fun activate() {
        val level = levels.lastOrNull() ?: return
        val row = level.rows.getOrNull(level.selected) ?: return
        val key = row.menuKey
        val channels = row.channels
        val category = row.category
        when {
            key != null -> {
                close()
                onMenu(key)
            }
            channels != null -> {
                close()
                onPlay(channels, row.index, row.categoryId)
            }
            category != null && category.children.isNotEmpty() -> {
                // A group: its own "all channels" entry first, then each sub-category.
                val all = ChannelSheetCategory(category.id, category.title, category.channels)
                levels += Level(
                    category.title,
                    listOf(Row(activity.getString(R.string.cinema_sheet_all_of), category = all)) +
                        category.children.map { Row(it.title, category = it) },
                    0,
                )
                render()
            }
            category != null -> {
                val list = category.channels()
                val current = currentChannelId()
                levels += channelLevel(category, list, list.indexOfFirst { it.id == current })
                render()
            }
        }
    }

    /** Left or Back: up one level; on the first level Back closes, or leaves the player when Back opened the sheet. */
    private fun back(fromBackKey: Boolean) {
        if (levels.size > 1) {
            levels.removeAt(levels.size - 1)
            render()
            return
        }
        if (!fromBackKey) return
        val exit = onExitRequest
        close()
        if (openedByBack && exit != null) exit()
    }

    private fun build(): Boolean {
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return false
        val look = design()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(20))
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(look.panel)
            }
            elevation = dp(12).toFloat()
        }
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        titleView = text(look, 20f, look.text, bold = true).also {
            header.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        counterView = text(look, 13f, look.muted, bold = false).also { header.addView(it) }
        box.addView(header)
        repeat(VISIBLE_ROWS) {
            val label = text(look, 17f, look.text, bold = false)
            val badge = text(look, 12f, look.accent, bold = true)
            val row = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), 0, dp(14), 0)
                addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(badge)
            }
            box.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply {
                topMargin = dp(4)
            })
            rowViews += RowViews(row, label, badge)
        }
        nowView = text(look, 14f, look.muted, bold = false).also {
            box.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        }
        val track = FrameLayout(activity).apply {
            contentDescription = activity.getString(R.string.cinema_sheet_position)
            background = GradientDrawable().apply { cornerRadius = dp(2).toFloat(); setColor(0x33FFFFFF) }
        }
        progressFill = View(activity).apply {
            background = GradientDrawable().apply { cornerRadius = dp(2).toFloat(); setColor(look.accent) }
            pivotX = 0f
            scaleX = 0f
        }.also { track.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        box.addView(track, LinearLayout.LayoutParams(-1, dp(4)).apply { topMargin = dp(6) })
        content.addView(box, FrameLayout.LayoutParams(dp(PANEL_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = dp(32) })
        panel = box
        return true
    }

    private fun text(look: ChannelSheetDesign, size: Float, color: Int, bold: Boolean) = TextView(activity).apply {
        textSize = size
        setTextColor(color)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        val face = look.typeface ?: Typeface.DEFAULT
        typeface = if (bold) Typeface.create(face, Typeface.BOLD) else face
    }

    /** Shows the rows around the selection; only [VISIBLE_ROWS] views exist however long the list. */
    private fun render() {
        val level = levels.lastOrNull() ?: return
        val look = design()
        val current = currentChannelId()
        titleView?.text = level.title
        counterView?.text = if (level.rows.isEmpty()) "" else "${level.selected + 1} / ${level.rows.size}"
        val first = (level.selected - VISIBLE_ROWS / 2).coerceIn(0, (level.rows.size - VISIBLE_ROWS).coerceAtLeast(0))
        rowViews.forEachIndexed { slot, views ->
            val index = first + slot
            val row = level.rows.getOrNull(index)
            views.box.visibility = if (row != null || (slot == 0 && level.rows.isEmpty())) View.VISIBLE else View.INVISIBLE
            val selected = row != null && index == level.selected
            views.label.text = row?.label ?: activity.getString(R.string.cinema_sheet_empty)
            views.label.setTextColor(if (selected) LayoutAccent.textOn(look.accent) else look.text)
            views.badge.text = when {
                row?.channels != null && row.channels[row.index].id == current -> activity.getString(R.string.cinema_sheet_playing)
                row?.category?.children?.isNotEmpty() == true -> "\u203A"
                else -> ""
            }
            views.badge.setTextColor(if (selected) LayoutAccent.textOn(look.accent) else look.accent)
            views.box.background = if (selected) GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(look.accent)
            } else null
        }
        // What is on now follows the focused channel, asked once the focus rests for a moment.
        handler.removeCallbacks(nowTask)
        nowSeq++
        nowView?.text = ""
        progressFill?.scaleX = 0f
        val row = level.rows.getOrNull(level.selected)
        if (row?.channels != null && nowPlaying != null) handler.postDelayed(nowTask, NOW_DELAY_MS)
    }

    private fun askNowPlaying() {
        val ask = nowPlaying ?: return
        val level = levels.lastOrNull() ?: return
        val row = level.rows.getOrNull(level.selected) ?: return
        val channel = row.channels?.getOrNull(row.index) ?: return
        val seq = nowSeq
        ask(channel) { title, progress ->
            // Answers may come from a worker thread.
            handler.post {
                if (seq != nowSeq || !isOpen() || title.isBlank()) return@post
                nowView?.text = "${activity.getString(R.string.cinema_sheet_now)} \u00B7 $title"
                progressFill?.scaleX = progress.coerceIn(0f, 1f)
            }
        }
    }

    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), activity.resources.displayMetrics,
    ).toInt()

    private companion object {
        const val VISIBLE_ROWS = 9
        const val PANEL_WIDTH_DP = 460
        const val NOW_DELAY_MS = 300L
        const val HINT_MS = 3_000L
    }
}
