package com.evnenix.tv.main

import android.app.Dialog
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R

/**
 * The Live TV search box. [show] builds the search dialog with its scope switch, the
 * optional voice button, the recent-searches chips and the search history, and wires
 * up D-pad focus between them.
 */
class LiveSearchBox(
    private val host: MainActivity,
    private val look: SearchBoxStyler,
) {
    /**
     * Shows the live search box. [search] runs the Live search and returns whether it
     * was accepted; when the scope is switched elsewhere, [SearchEverywhere] searches
     * instead.
     */
    fun show(title: String, prefill: String, search: (String) -> Boolean) {
        val everywhere = SearchEverywhere(host)
        val history = SearchHistory(host, "evnenix_live_search_history")
        // 0 means no Back has been recorded yet.
        var backPressedAtMs = 0L

        val input = object : AppCompatEditText(host) {
            override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is recorded here, before the keyboard consumes it, so the insets
                    // listener can tell a keyboard hidden by Back from one hidden any other way.
                    backPressedAtMs = SystemClock.uptimeMillis()
                }
                return super.onKeyPreIme(keyCode, event)
            }
        }.apply {
            id = View.generateViewId()
            isSingleLine = true
            setHint(host.getString(R.string.live_search_hint))
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_FULLSCREEN or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI
            if (prefill.isNotBlank()) {
                setText(prefill)
                // Puts the cursor at the end of the prefilled text.
                setSelection(prefill.length)
            }
            look.styleField(this)
        }

        val cancelButton = showButton(android.R.string.cancel, primary = false)
        val okButton = showButton(R.string.live_search_button, primary = true)

        // The mic drops the transcript into the field and submits it; the real handler is
        // set once the dialog exists.
        var onSaid: (String) -> Unit = {}
        // The lambda reads onSaid when it is called, so the handler assigned after the dialog is
        // built is the one that runs.
        val voiceButton = look.voiceButton(host) { onSaid(it) }

        val buttonRow = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        // Cancel and Show results get equal weights so they are the same size; when voice
        // is offered the mic leads the row.
        if (voiceButton != null) {
            val voiceParams = LinearLayout.LayoutParams(host.dpToPx(64), LinearLayout.LayoutParams.MATCH_PARENT)
            voiceParams.marginEnd = host.dpToPx(12)
            buttonRow.addView(voiceButton, voiceParams)
        }
        buttonRow.addView(cancelButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val okParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        okParams.marginStart = host.dpToPx(12)
        buttonRow.addView(okButton, okParams)

        // D-pad focus order across the button row and up to the field.
        voiceButton?.apply {
            // LEFT from the mic points to itself, so focus stays in the row.
            nextFocusLeftId = id
            nextFocusRightId = cancelButton.id
            nextFocusUpId = input.id
        }
        // Without a mic, LEFT from Cancel points to itself, so focus stays in the row.
        cancelButton.nextFocusLeftId = voiceButton?.id ?: cancelButton.id
        cancelButton.nextFocusRightId = okButton.id
        okButton.nextFocusLeftId = cancelButton.id
        // RIGHT from the last button points to itself, so focus stays in the row.
        okButton.nextFocusRightId = okButton.id
        cancelButton.nextFocusUpId = input.id
        okButton.nextFocusUpId = input.id
        input.nextFocusDownId = okButton.id

        // Holds the recent-searches row.
        val chipsLayout = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }

        // Scope switch shown above the field.
        val scopeView = everywhere.scopeSwitch(true)

        // UP from the field or the buttons jumps to the selected tile of the scope switch.
        run {
            val switchView = scopeView as? ViewGroup ?: return@run
            // Returns true only when a selected, focusable tile took focus; every other key, and
            // UP with no such tile, goes on to normal handling.
            val switchFactory = View.OnKeyListener { _: View, keyCode: Int, event: KeyEvent ->
                val consumed = keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                    event.action == KeyEvent.ACTION_DOWN &&
                    (0 until switchView.childCount)
                        .map { switchView.getChildAt(it) }
                        .firstOrNull { it.isFocusable && it.isSelected }
                        ?.requestFocus() == true
                consumed
            }
            // listOfNotNull leaves out the voice button when there is none.
            listOfNotNull<View>(cancelButton, okButton, voiceButton, input)
                .forEach { it.setOnKeyListener(switchFactory) }
        }

        val content = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            // The scope switch, when there is one, sits on top.
            if (scopeView != null) {
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                params.bottomMargin = host.dpToPx(14)
                addView(scopeView, params)
            }
            addView(input)
            addView(buttonRow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = host.dpToPx(12) })
            addView(chipsLayout, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = host.dpToPx(12) })
        }

        val dialog = look.dialog(host, title, content)
        cancelButton.setOnClickListener {
            SearchKeyboard.hide(input)
            dialog.dismiss()
        }
        okButton.setOnClickListener { showSubmit(input, everywhere, search, history, dialog) }
        onSaid = { said ->
            // Only act while the box is still on screen.
            if (dialog.isShowing) {
                input.setText(said)
                // Puts the cursor after the spoken text; a null text gives 0.
                input.setSelection(input.text?.length ?: 0)
                showSubmit(input, everywhere, search, history, dialog)
            }
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                showSubmit(input, everywhere, search, history, dialog)
                true
            } else {
                false
            }
        }
        
        // The recent-searches row. Tapping one fills the field and submits it like anything
        // else you typed.
        var recentChipFocusId = View.NO_ID
        history.row(look, okButton) { picked ->
            input.setText(picked)
            showSubmit(input, everywhere, search, history, dialog)
        }?.let { recent ->
            chipsLayout.addView(recent.view)
            recentChipFocusId = recent.firstChipId
        }

        // Keep the activity from resizing under the keyboard while the box is open; the
        // dialog itself resizes. The activity's mode is restored on dismiss.
        val window = host.window
        val softInputMode = window.attributes.softInputMode
        // Only the adjust bits are replaced; the state bits of the activity's mode are kept.
        window.setSoftInputMode(
            (softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
        )
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        dialog.setOnDismissListener {
            // Runs on every way out (Cancel, an accepted search, Back), so the activity always
            // gets its original mode back.
            window.setSoftInputMode(softInputMode)
        }
        // Once shown, point DOWN from the buttons at the first recent chip, and when a Back
        // press has just hidden the keyboard, move focus to the search button.
        dialog.setOnShowListener {
            // With no recent row the id stays NO_ID, findViewById returns null, and DOWN from the
            // buttons is left unset.
            val firstChip = content.findViewById<View>(recentChipFocusId)
            if (firstChip != null) {
                cancelButton.nextFocusDownId = firstChip.id
                okButton.nextFocusDownId = firstChip.id
                voiceButton?.nextFocusDownId = firstChip.id
            }
            val window2 = dialog.window
            val decorView = window2?.decorView ?: return@setOnShowListener
            // Starts false, so a first pass with the keyboard already hidden never moves focus.
            var lastImeVisible = false
            ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, insets ->
                val imeVisible = insets.isVisible(
                    WindowInsetsCompat.Type.ime(),
                )
                // Back at 10 000 ms and the keyboard gone at 10 800 ms counts as caused by that
                // Back; gone at 11 600 ms does not.
                val withinContinuingWindow = SystemClock.uptimeMillis() - backPressedAtMs < BACK_CLOSE_WINDOW_MS
                // Only a visible-to-hidden change moves focus, not every insets pass while the
                // keyboard stays hidden.
                if (lastImeVisible && !imeVisible && dialog.isShowing && withinContinuingWindow) {
                    okButton.requestFocus()
                }
                lastImeVisible = imeVisible
                // The insets still go on to the default handling, so the dialog keeps resizing for
                // the keyboard.
                ViewCompat.onApplyWindowInsets(view, insets)
            }
        }

        dialog.show()

        // Scale the dialog's content for the user's font size setting.
        AppFontScaleHelper.applyToViewTree(dialog.window?.decorView)
        // Focus the field.
        input.requestFocus()
    }

    /** Builds one of the two action buttons as a focusable, clickable D-pad target. */
    private fun showButton(textRes: Int, primary: Boolean) = TextView(host).apply {
        id = View.generateViewId()
        text = host.getString(textRes)
        gravity = Gravity.CENTER
        maxLines = 1
        isFocusable = true
        isClickable = true
        look.styleButton(this, primary)
    }

    /**
     * Runs the search and, only when it was accepted, files the query in the history
     * and closes. A rejected search leaves the box open for you to fix it.
     */
    private fun showSubmit(
        input: AppCompatEditText,
        everywhere: SearchEverywhere,
        search: (String) -> Boolean,
        history: SearchHistory,
        dialog: Dialog,
    ) {
        // An empty field is still submitted, as an empty query.
        val query = input.text?.toString().orEmpty()
        // The other-page scope is checked before the everything scope and wins when both are set.
        val accepted = when {
            everywhere.otherPage -> everywhere.searchVod(query)
            everywhere.everything -> everywhere.run(query)
            else -> search(query)
        }
        // A rejected query is neither remembered nor closes the box.
        if (accepted) {
            history.remember(query)
            SearchKeyboard.hide(input)
            dialog.dismiss()
        }
    }

    private companion object {
        /**
         * How soon after a Back press the keyboard hiding counts as caused by that Back.
         */
        const val BACK_CLOSE_WINDOW_MS = 1_500L
    }
}
