package com.evnenix.tv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.evnenix.tv.main.SearchBoxStyler
import com.evnenix.tv.main.SearchResultSection
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.main.VoiceSearch

/**
 * The search box in the broadcast dress: slanted slate keys that take the accent kerb on
 * focus, capital lettering, and a microphone key that starts Android voice search.
 */
class SearchBoxLook(private val context: Context) : SearchBoxStyler {

    private val accent: Int get() = OnAirColors.accent(context)

    override fun dialog(activity: Activity, title: String, content: View): Dialog {
        val padded = FrameLayout(activity).apply {
            setPadding(dp(24), dp(8), dp(24), dp(12))
            addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        return AppDialogBuilder(activity, AppLook.dialogTheme(activity))
            .setTitle(title.uppercase())
            .setView(padded)
            .create()
    }

    /** The mic key; null when the device has no recognizer or microphone, so no dead key shows. */
    override fun voiceButton(activity: Activity, onText: (String) -> Unit): TextView? {
        val host = activity as? ComponentActivity ?: return null
        if (!VoiceSearch.available(host)) return null
        return TextView(activity).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            contentDescription = activity.getString(R.string.retro_voice_search)
            ContextCompat.getDrawable(activity, R.drawable.ic_mic_24)?.let {
                setCompoundDrawablesWithIntrinsicBounds(null, it, null, null)
            }
            background = keyBackground(primary = false)
            setOnClickListener {
                if (!VoiceSearch.listen(host, activity.getString(R.string.retro_voice_search), onText)) {
                    AppLogging.w("EvneNix", "search_voice_unavailable")
                }
            }
        }
    }

    /** The scope row: the caption, then one key per scope; the chosen key stays selected and a pick reports its index. */
    override fun scopeSwitch(activity: Activity, caption: String, labels: List<String>, chosen: Int, onChange: (Int) -> Unit): View =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(activity).apply { text = caption; styleCaption(this); setPadding(0, 0, dp(12), 0) })
            val keys = labels.map { label -> TextView(activity).apply { id = View.generateViewId(); text = label; gravity = Gravity.CENTER; isFocusable = true; isClickable = true; styleButton(this, false) } }
            keys.forEachIndexed { index, key ->
                key.isSelected = index == chosen
                key.setOnClickListener { keys.forEach { it.isSelected = it === key }; onChange(index) }
                addView(key, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
            }
        }

    /** The results page: one block per section, a channel row plays it, a film row (with its poster) opens it. */
    override fun showResults(
        activity: Activity, title: String, sections: List<SearchResultSection>, emptyText: String,
        bindPoster: (MovieItem, ImageView, TextView) -> Unit, onChannel: (LiveChannel) -> Unit, onMovie: (MovieItem) -> Unit,
    ) {
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val dialog = dialog(activity, title, ScrollView(activity).apply { addView(list) })
        fun row(label: String, poster: MovieItem?, onPick: () -> Unit) = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            isClickable = true
            background = keyBackground(primary = false)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            val text = TextView(activity).apply { this.text = label; setTextColor(OnAirColors.PAPER) }
            if (poster != null) addView(FrameLayout(activity).apply {
                val image = ImageView(activity).also { addView(it) }
                bindPoster(poster, image, TextView(activity).also { addView(it) })
            }, LinearLayout.LayoutParams(dp(40), dp(60)).apply { marginEnd = dp(12) })
            addView(text)
            setOnClickListener { dialog.dismiss(); onPick() }
            list.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        }
        if (sections.isEmpty()) list.addView(TextView(activity).apply { text = emptyText; styleCaption(this) })
        sections.forEach { section ->
            list.addView(TextView(activity).apply { text = section.title; styleCaption(this); setPadding(0, dp(12), 0, 0) })
            section.channels.forEach { channel -> row(listOf(channel.title, section.categoryOf(channel)).filter { it.isNotBlank() }.joinToString("  ·  "), null) { onChannel(channel) } }
            section.movies.forEach { movie -> row(listOf(movie.title, section.categoryOf(movie)).filter { it.isNotBlank() }.joinToString("  ·  "), movie) { onMovie(movie) } }
        }
        dialog.show()
    }

    override fun styleButton(button: TextView, primary: Boolean) {
        button.background = keyBackground(primary)
        button.setTextColor(OnAirColors.PAPER)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        button.setTypeface(Typeface.DEFAULT_BOLD)
        caps(button)
        button.setPadding(dp(18), dp(12), dp(18), dp(12))
    }

    override fun styleRow(row: TextView, accent: Boolean) {
        row.background = keyBackground(accent)
        row.setTextColor(if (accent) OnAirColors.PAPER else OnAirColors.MUTED)
        row.setPadding(dp(16), dp(10), dp(16), dp(10))
    }

    override fun styleChip(chip: TextView, accent: Boolean) {
        chip.background = keyBackground(primary = false)
        chip.setTextColor(if (accent) this.accent else OnAirColors.PAPER)
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        caps(chip)
        chip.setPadding(dp(14), dp(6), dp(14), dp(6))
    }

    override fun styleCaption(label: TextView) {
        label.setTextColor(OnAirColors.MUTED)
        caps(label)
    }

    override fun styleField(input: EditText) {
        input.setTextColor(OnAirColors.PAPER)
        input.setHintTextColor(OnAirColors.MUTED)
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        input.setPadding(dp(16), dp(12), dp(16), dp(12))
        // A slate plate whose bottom rule turns to the accent while typing.
        input.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), plate(accent))
            addState(intArrayOf(), plate(OnAirColors.MUTED))
        }
    }

    private fun plate(rule: Int) = LayerDrawable(
        arrayOf(GradientDrawable().apply { setColor(rule) }, GradientDrawable().apply { setColor(OnAirColors.SLATE_DEEP) }),
    ).apply { setLayerInset(1, 0, 0, 0, dp(2)) }

    /** Resting keys are slate; focused ones, and the primary key, take the accent with a wipe band. */
    private fun keyBackground(primary: Boolean) = StateListDrawable().apply {
        val kerb = dp(4).toFloat()
        addState(intArrayOf(android.R.attr.state_focused), SlantDrawable(accent, kerb).apply { wipe = true })
        addState(intArrayOf(android.R.attr.state_pressed), SlantDrawable(accent, kerb).apply { wipe = true })
        addState(intArrayOf(android.R.attr.state_selected), SlantDrawable(accent, kerb))
        addState(intArrayOf(), SlantDrawable(if (primary) OnAirColors.NUMBER_BOX else OnAirColors.SLATE, kerb, accent).apply { wipe = primary })
    }

    private fun caps(view: TextView) {
        view.isAllCaps = true
        view.letterSpacing = 0.08f
    }

    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics,
    ).toInt()
}
