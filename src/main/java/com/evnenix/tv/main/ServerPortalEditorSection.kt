package com.evnenix.tv.main

import android.graphics.Rect
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.StbProfileStorage
import com.evnenix.tv.databinding.DialogServerPortalEditorBinding
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.resolveThemeDrawable
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Portal editor dialogs plus QR pairing helpers. */
internal class ServerPortalEditorSection(internal val host: MainActivity) {

    private var currentEditor: EditorViews? = null

    /** Opens the editor for [portal], or an empty add form when it is null. */
    fun showServerPortalEditorDialog(portal: ServerPortal?) {
        val binding = DialogServerPortalEditorBinding.inflate(host.layoutInflater)
        val isAddMode = portal == null
        val isDemo = portal != null && portal.locked
        val title = when {
            isAddMode -> host.getString(R.string.server_portal_editor_add_title)
            isDemo -> host.getString(R.string.server_portal_editor_demo_title)
            else -> host.getString(R.string.server_portal_editor_portal_header, portal!!.slot)
        }
        val views = EditorViews(binding, portal, isAddMode, isDemo)
        currentEditor = views
        views.bindInitialState()
        views.show(title)
    }

    fun onHeldCodeShown(url: String) {
        currentEditor?.showHeldCode(url)
    }

    fun onHeldCodeGone() {
        currentEditor?.showHeldCodeGone()
    }

    fun dismissAfterPairingApplied() {
        currentEditor?.dismissAfterPairingApplied()
    }

    /** Views and state of one open portal editor dialog. */
    internal inner class EditorViews(
        val binding: DialogServerPortalEditorBinding,
        private val portal: ServerPortal?,
        private val isAddMode: Boolean,
        private val isDemo: Boolean,
    ) {
        var dialog: AlertDialog? = null
        private var pairId: String = ""
        var pairingSeq: Int = 0
        private var pairingStarting: Boolean = false
        private var pairingTerminal: Boolean = false
        private var pairingJob: Job? = null
        private var heldTimer: Runnable? = null
        // Shows the held code's time left, every 30 s.
        private val heldTimerText = HeldTimerRunnable(this, this@ServerPortalEditorSection)
        private var completedPayload: CompletedPortalQrPayload? = null
        private var lastFocusedTextField: EditText? = null
        private var textKeypadShifted: Boolean = false
        private val letterKeys = mutableListOf<TextView>()

        /** Display order for the kind spinner; [kinds]`[position]` maps back to a [PortalKind]. */
        val kinds: List<PortalKind> =
            listOf(PortalKind.STALKER, PortalKind.XTREAM, PortalKind.M3U)

        /** Seeds visibility, the MAC field, spinners, and fields before the dialog shows. */
        fun bindInitialState() {
            binding.serverPortalDialogBodyText.apply {
                text =
                    if (isDemo) host.getString(R.string.server_portal_dialog_demo_body) else ""
                visibility = if (isDemo) View.VISIBLE else View.GONE
            }
            // Demo portal: connect-only — no identity fields, no default toggle, no pairing panel.
            binding.serverPortalDialogNameGroup.visibility =
                if (isDemo) View.GONE else View.VISIBLE
            binding.serverPortalDialogUrlGroup.visibility =
                if (isDemo) View.GONE else View.VISIBLE
            binding.serverPortalDialogMacGroup.visibility = View.VISIBLE
            binding.serverPortalDialogDefaultCheck.visibility =
                if (isDemo) View.GONE else View.VISIBLE
            binding.serverPortalDialogQrPanel.visibility = if (isDemo) View.GONE else View.VISIBLE
            // A blank portal MAC falls back to the current virtual MAC.
            val initialMac =
                portal?.macAddress?.takeUnless { it.isBlank() } ?: host.resolvedCurrentVirtualMac()
            binding.serverPortalDialogMacEdit.setText(initialMac)
            binding.serverPortalDialogMacEdit.tag = initialMac

            binding.serverPortalDialogQrImage.setImageResource(R.drawable.qr_placeholder)
            binding.serverPortalDialogQrProgress.visibility = View.GONE
            binding.serverPortalDialogQrStatusText.apply {
                text = host.getString(R.string.server_portal_qr_instruction)
                setTextColor(resolveThemeColor(host, R.attr.stbColorTextMuted))
            }

            binding.serverPortalDialogSaveButton.visibility =
                if (isDemo) View.GONE else View.VISIBLE
            binding.serverPortalDialogSaveButton.setText(
                if (isAddMode) R.string.server_portal_save_and_connect_button
                else R.string.server_portal_save_button,
            )
            bindKindPicker()
            bindAdvancedProfile()
            // Connect is only offered for existing portals.
            binding.serverPortalDialogConnectButton.visibility =
                if (isAddMode) View.GONE else View.VISIBLE
            binding.serverPortalDialogDeleteButton.visibility =
                if (isAddMode || isDemo) View.GONE else View.VISIBLE
            binding.serverPortalDialogDisconnectButton.visibility =
                if (portal != null && !isAddMode && host.serverInfoSection.isPortalConnected(portal)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            binding.serverPortalDialogCancelButton.visibility = View.VISIBLE

            if (portal != null) {
                binding.serverPortalDialogNameEdit.setText(
                    portal.name.ifBlank { PortalQrParsing.extractHostLabel(portal.baseUrl) },
                )
                binding.serverPortalDialogUrlEdit.setText(portal.baseUrl)
                binding.serverPortalDialogDefaultCheck.isChecked =
                    host.portalStorage.isPortalDefault(portal.id)
            } else {
                binding.serverPortalDialogUrlEdit.setText(DEFAULT_URL_SCHEME)
                binding.serverPortalDialogUrlEdit.setSelection(DEFAULT_URL_SCHEME.length)
            }
        }

        /** Builds, wires, and shows the portal editor dialog. */
        fun show(title: String) {
            val dialog = host.appDialogBuilder()
                .setTitle(host.dialogStyledText(title, R.attr.stbColorTextSoft))
                .setView(binding.root)
                .create()
            this.dialog = dialog
            dialog.setOnShowListener {
                val compact = isCompactWidth()
                // Compact windows take the full width; wider ones a fixed fraction of it.
                dialog.window?.setLayout(
                    if (compact) WindowManager.LayoutParams.MATCH_PARENT
                    else (liveWindowWidthPx() * DIALOG_WIDTH_FRACTION).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                )
                if (compact) {
                    // Compact windows resize with the keyboard; the fit loop below then adapts
                    // the scroll height to the visible frame.
                    @Suppress("DEPRECATION")
                    dialog.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                    )
                    keepDialogOnScreen(dialog)
                }
                host.styleAppDialog(dialog)
                applyCompactLayout(compact)
                bindButtons()
                bindMacFormatting()
                bindMacKeypad()
                bindTextKeypad()
                if (isDemo) {
                    binding.serverPortalDialogConnectButton.requestFocus()
                } else {
                    binding.serverPortalDialogSaveButton.requestFocus()
                }
                if (binding.serverPortalDialogQrPanel.visibility == View.VISIBLE) {
                    startPortalQrPairing()
                }
            }
            dialog.setOnDismissListener {
                stopHeldTimer()
                stopPortalQrPairing(cancelRemote = false)
                if (currentEditor === this) currentEditor = null
                if (host.activeServerPortalEditorDialog === dialog) {
                    host.activeServerPortalEditorDialog = null
                    host.activeServerPortalEditorMacText = null
                }
            }
            host.activeServerPortalEditorDialog = dialog
            host.activeServerPortalEditorMacText = binding.serverPortalDialogMacEdit
            host.showAppDialog(dialog)
        }

        /** Fits the dialog's scroll height to the visible window frame. */
        private fun keepDialogOnScreen(created: AlertDialog) {
            val decorView = created.window?.decorView ?: return
            val scroll = binding.serverPortalDialogScroll
            var naturalContentHeight = -1
            var resizePendingUntilMs = 0L

            lateinit var fitDialogHeight: () -> Unit
            fitDialogHeight = {
                if (scroll.height > 0 && dialog === created) {
                    // Width is fixed by window.setLayout; this fit owns height only.
                    // >= 120dp keeps the portal fields usable.
                    val content = scroll.getChildAt(0)
                    val scrollNaturalHeight = content?.height ?: scroll.height
                    naturalContentHeight =
                        scrollNaturalHeight + scroll.paddingTop + scroll.paddingBottom
                    val chromeHeight = binding.root.paddingTop + binding.root.paddingBottom
                    var siblingHeight = 0
                    for (index in 0 until binding.root.childCount) {
                        val child = binding.root.getChildAt(index)
                        if (child === scroll || child.visibility == View.GONE) continue
                        val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
                        siblingHeight += child.height + (lp?.topMargin ?: 0) +
                            (lp?.bottomMargin ?: 0)
                    }
                    val frame = Rect()
                    decorView.getWindowVisibleDisplayFrame(frame)
                    // Frame height excluding the dialog chrome that sits next to root.
                    val windowChromeHeight = decorView.height - binding.root.height
                    val availableFrameHeight = frame.height() - windowChromeHeight
                    val available = availableFrameHeight - chromeHeight - siblingHeight
                    val target = available.coerceIn(
                        host.dpToPx(SCROLL_MIN_HEIGHT_DP),
                        maxOf(naturalContentHeight, host.dpToPx(SCROLL_MIN_HEIGHT_DP)),
                    )
                    if (abs(target - scroll.height) > host.dpToPx(FIT_SLACK_DP)) {
                        AppLogging.i(
                            "EvneNix",
                            "portal_editor_fit natural=$naturalContentHeight " +
                                "scroll=${scroll.height} frame=$availableFrameHeight " +
                                "others=${chromeHeight + siblingHeight} target=$target",
                        )
                        val scrollLayoutParams =
                            scroll.layoutParams as LinearLayout.LayoutParams
                        scrollLayoutParams.height = target
                        scrollLayoutParams.weight = 0f
                        scroll.layoutParams = scrollLayoutParams
                        resizePendingUntilMs = SystemClock.uptimeMillis() + FOCUS_FOLLOW_MS
                        scroll.post { ensureFocusedFieldVisible() }
                        // IME displacement is applied by the framework after this pass; refit
                        // again after the resize settles so the scroll range is recomputed.
                        REFIT_DELAYS_MS.forEach { delay ->
                            scroll.postDelayed({ fitDialogHeight() }, delay)
                        }
                    }
                    if (SystemClock.uptimeMillis() < resizePendingUntilMs) {
                        ensureFocusedFieldVisible()
                    }
                }
            }

            decorView.viewTreeObserver.addOnGlobalLayoutListener { fitDialogHeight() }
        }

        /** Keeps the focused field inside the dialog scroll after keyboard resize. */
        private fun ensureFocusedFieldVisible() {
            val scroll = binding.serverPortalDialogScroll
            val focused = binding.root.findFocus() ?: return
            if (focused === scroll || scroll.height <= 0) return
            val rect = Rect()
            focused.getDrawingRect(rect)
            scroll.offsetDescendantRectToMyCoords(focused, rect)
            val margin = host.dpToPx(FOCUS_SCROLL_MARGIN_DP)
            when {
                rect.bottom + margin > scroll.scrollY + scroll.height ->
                    scroll.scrollTo(0, rect.bottom + margin - scroll.height)
                rect.top - margin < scroll.scrollY ->
                    scroll.scrollTo(0, maxOf(0, rect.top - margin))
            }
        }

        /** Whether the live window is narrower than [COMPACT_WIDTH_DP]. */
        private fun isCompactWidth(): Boolean =
            liveWindowWidthPx() / host.resources.displayMetrics.density < COMPACT_WIDTH_DP

        /** Live width of the app window; display metrics are only a pre-attach fallback. */
        private fun liveWindowWidthPx(): Int =
            host.window?.decorView?.width?.takeIf { it > 0 }
                ?: host.resources.displayMetrics.widthPixels

        /** Stacks the content and buttons vertically in compact windows and hides the QR panel. */
        private fun applyCompactLayout(compact: Boolean) {
            if (!compact) return
            val density = host.resources.displayMetrics.density
            val contentRow = binding.serverPortalDialogContentRow
            contentRow.orientation = LinearLayout.VERTICAL
            binding.serverPortalDialogQrPanel.visibility = View.GONE
            for (index in 0 until contentRow.childCount) {
                val child = contentRow.getChildAt(index)
                (child.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    params.weight = 0f
                    params.marginStart = 0
                    params.marginEnd = 0
                    child.layoutParams = params
                }
            }
            binding.serverPortalDialogButtonRow.orientation = LinearLayout.VERTICAL
            val buttons = listOf(
                binding.serverPortalDialogSaveButton,
                binding.serverPortalDialogConnectButton,
                binding.serverPortalDialogDeleteButton,
                binding.serverPortalDialogCancelButton,
            )
            buttons.forEachIndexed { index, button ->
                button.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (52 * density).toInt(),
                ).apply { if (index > 0) topMargin = (10 * density).toInt() }
            }
        }

        /**
         * Full TV-safe text keypad for Name/URL.
         * Hidden whenever the system IME is usable; otherwise shown only while
         * Name/URL/keypad has focus.
         */
        private fun bindTextKeypad() {
            if (SystemKeyboard.usable(host)) {
                binding.serverPortalDialogTextKeypad.visibility = View.GONE
                return
            }
            val rows = listOf(
                binding.serverPortalDialogTextKeypadRow1,
                binding.serverPortalDialogTextKeypadRow2,
                binding.serverPortalDialogTextKeypadRow3,
                binding.serverPortalDialogTextKeypadRow4,
            )
            if (rows.first().childCount > 0) return // already wired for this view

            listOf(binding.serverPortalDialogNameEdit, binding.serverPortalDialogUrlEdit).forEach {
                it.showSoftInputOnFocus = false
                refuseOkKeyboard(it)
            }

            TEXT_KEYPAD_ROWS.forEachIndexed { rowIndex, keys ->
                keys.forEach { key ->
                    letterKeys += createMacKey(key) { appendToActiveTextField(key) }
                    rows[rowIndex].addView(letterKeys.last())
                }
            }
            val bottomRow = binding.serverPortalDialogTextKeypadRow5
            bottomRow.addView(
                createMacKey(host.getString(R.string.server_portal_key_shift), 1f) { toggleTextShift() },
            )
            bottomRow.addView(
                createMacKey(host.getString(R.string.server_portal_key_space), 1.5f) {
                    appendToActiveTextField(" ")
                },
            )
            listOf(":", "/", ".").forEach { key ->
                bottomRow.addView(
                    createMacKey(key, 0.7f) { appendToActiveTextField(key) },
                )
            }
            listOf("http://" to 1.7f, "https://" to 1.9f).forEach { (scheme, weight) ->
                bottomRow.addView(
                    createMacKey(scheme, weight) {
                        applyUrlScheme(scheme)
                    },
                )
            }
            bottomRow.addView(
                createMacKey(host.getString(R.string.server_portal_mac_key_delete)) {
                    deleteFromActiveTextField()
                },
            )
            bottomRow.addView(
                createMacKey(host.getString(R.string.server_portal_mac_key_clear)) {
                    activeTextField()?.setText("")
                },
            )

            val focus = View.OnFocusChangeListener { _, _ ->
                binding.root.post { syncTextKeypadVisibility() }
            }
            binding.serverPortalDialogNameEdit.onFocusChangeListener = focus
            binding.serverPortalDialogUrlEdit.onFocusChangeListener = focus
            (rows + bottomRow).forEach { row ->
                for (index in 0 until row.childCount) {
                    row.getChildAt(index).onFocusChangeListener = focus
                }
            }

            // DOWN goes Name -> URL -> keypad; DOWN from the bottom row continues to the MAC field.
            binding.serverPortalDialogNameEdit.nextFocusDownId = binding.serverPortalDialogUrlEdit.id
            rows.first().getChildAt(0)?.let {
                binding.serverPortalDialogUrlEdit.nextFocusDownId = it.id
            }
            for (index in 0 until bottomRow.childCount) {
                bottomRow.getChildAt(index).nextFocusDownId = binding.serverPortalDialogMacEdit.id
            }
            syncTextKeypadVisibility()
        }

        /** Whichever portal text field is focused/shown; remembered when focus parks on keys. */
        private fun activeTextField(): EditText? {
            val nameEdit = binding.serverPortalDialogNameEdit
            val urlEdit = binding.serverPortalDialogUrlEdit
            if (nameEdit.hasFocus()) lastFocusedTextField = nameEdit
            if (urlEdit.hasFocus()) lastFocusedTextField = urlEdit
            return lastFocusedTextField
        }

        /** Swallow OK/ENTER on the portal fields so no system keyboard gets summoned. */
        private fun refuseOkKeyboard(field: EditText) {
            field.setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
            }
        }

        /** Keep the fallback visible while a portal text field or its keys hold focus. */
        private fun syncTextKeypadVisibility() {
            val keypad = binding.serverPortalDialogTextKeypad
            val shouldShow =
                binding.serverPortalDialogNameEdit.hasFocus() ||
                    binding.serverPortalDialogUrlEdit.hasFocus() ||
                    keypad.hasFocus()
            if (shouldShow) activeTextField()
            keypad.visibility = if (shouldShow) View.VISIBLE else View.GONE
        }

        /** Insert/replace the URL scheme without touching the rest of the field. */
        private fun applyUrlScheme(scheme: String) {
            val urlEdit = binding.serverPortalDialogUrlEdit
            val value = urlEdit.text?.toString().orEmpty()
            val rest = value.substringAfter("://", "").ifEmpty {
                urlEdit.text?.toString().orEmpty().let { if ("://" in it) "" else it }
            }
            val next = scheme + rest
            urlEdit.setText(next)
            urlEdit.setSelection(next.length)
            lastFocusedTextField = urlEdit
        }

        /** Append one keypad-painted character to the active text field. */
        private fun appendToActiveTextField(text: String) {
            val target = activeTextField() ?: return
            val value = if (textKeypadShifted) text.uppercase(Locale.US) else text
            target.setText(target.text?.toString().orEmpty() + value)
            target.setSelection(target.text?.length ?: 0)
        }

        /** Delete the last character from the active text field. */
        private fun deleteFromActiveTextField() {
            val target = activeTextField() ?: return
            val value = target.text?.toString().orEmpty()
            if (value.isEmpty()) return
            target.setText(value.dropLast(1))
            target.setSelection(target.text?.length ?: 0)
        }

        /** Toggle key labels between lower and upper case. */
        private fun toggleTextShift() {
            textKeypadShifted = !textKeypadShifted
            letterKeys.forEach { key ->
                val label = key.text?.toString().orEmpty()
                if (label.length == 1 && label[0].isLetter()) {
                    key.text =
                        if (textKeypadShifted) label.uppercase(Locale.US) else label.lowercase(Locale.US)
                }
            }
        }

        /**
         * Painted MAC keypad for the MAC field: hex keys append a digit, delete drops one,
         * clear empties the field. Shown while the MAC field or one of its keys holds focus.
         */
        private fun bindMacKeypad() {
            val macEdit = binding.serverPortalDialogMacEdit
            macEdit.showSoftInputOnFocus = false
            refuseOkKeyboard(macEdit)
            val row1 = binding.serverPortalDialogMacKeypadRow1
            val row2 = binding.serverPortalDialogMacKeypadRow2
            if (row1.childCount > 0) return // already wired for this view

            MAC_KEYPAD_ROW_1.forEach { key ->
                row1.addView(
                    createMacKey(key) { appendMacDigit(key) },
                )
            }
            MAC_KEYPAD_ROW_2.forEach { key ->
                row2.addView(
                    createMacKey(key) { appendMacDigit(key) },
                )
            }
            row2.addView(
                createMacKey(host.getString(R.string.server_portal_mac_key_delete)) { deleteMacDigit() },
            )
            row2.addView(
                createMacKey(host.getString(R.string.server_portal_mac_key_clear)) {
                    macEdit.setText("")
                },
            )

            // Mac field + keypad keys behave as one focus zone; the keypad disappears
            // only when focus moves out of the whole zone.
            val keypadFocusListener = View.OnFocusChangeListener { _, _ ->
                macEdit.post { syncMacKeypadVisibility() }
            }
            macEdit.onFocusChangeListener = keypadFocusListener
            listOf(row1, row2).forEach { row ->
                for (index in 0 until row.childCount) {
                    row.getChildAt(index).onFocusChangeListener = keypadFocusListener
                }
            }
            syncMacKeypadVisibility()
        }

        /** Show the keypad while the MAC field or any of its keys holds focus. */
        private fun syncMacKeypadVisibility() {
            val keypad = binding.serverPortalDialogMacKeypad
            val shouldShow =
                binding.serverPortalDialogMacEdit.hasFocus() || keypad.hasFocus()
            keypad.visibility = if (shouldShow) View.VISIBLE else View.GONE
        }

        /** Creates one painted keypad key in the editor's shared list-item style. */
        private fun createMacKey(
            label: String,
            weight: Float = 1f,
            onPress: () -> Unit,
        ): TextView =
            TextView(host).apply {
                text = label
                textSize = 16f
                maxLines = 1
                gravity = Gravity.CENTER
                isFocusable = true
                isClickable = true
                background = context.resolveThemeDrawable(R.attr.stbListItemBackground)
                setTextColor(resolveThemeColor(host, R.attr.stbColorText))
                minimumHeight = host.dpToPx(48)
                setPadding(0, host.dpToPx(6), 0, host.dpToPx(6))
                layoutParams =
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight)
                        .apply { marginEnd = host.dpToPx(5) }
                setOnClickListener { onPress() }
            }

        /** Append a hex digit, then re-apply the MAC formatting. */
        private fun appendMacDigit(digit: String) {
            val macEdit = binding.serverPortalDialogMacEdit
            val value = macEdit.text?.toString().orEmpty()
            val next = formatMacInput(value + digit)
            macEdit.setText(next)
            macEdit.setSelection(next.length)
        }

        /** Delete the last hex digit, then re-apply the MAC formatting. */
        private fun deleteMacDigit() {
            val macEdit = binding.serverPortalDialogMacEdit
            val bareValue = macEdit.text?.toString().orEmpty().filter { it != ':' }
            val next = formatMacInput(bareValue.dropLast(1))
            macEdit.setText(next)
            macEdit.setSelection(next.length)
        }

        /**
         * Live-format the MAC field to uppercase hex with auto-inserted `:` every two digits.
         *
         * The watcher is detached while it rewrites the text and re-attached on the next
         * frame, so the cursor lands right behind the freshly formatted character.
         */
        private fun bindMacFormatting() {
            val macEdit = binding.serverPortalDialogMacEdit
            macEdit.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) = Unit

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                    override fun afterTextChanged(editable: Editable?) {
                        if (editable == null) return
                        val cursor = macEdit.selectionStart.coerceAtLeast(0)
                        val digitsBeforeCursor =
                            editable.subSequence(0, cursor).count { it != ':' }
                        macEdit.removeTextChangedListener(this)
                        val formatted = formatMacInput(editable.toString())
                        if (formatted != editable.toString()) {
                            editable.replace(0, editable.length, formatted)
                        }
                        // Park the cursor right after the Nth hex digit.
                        var position = 0
                        var digitsSeen = 0
                        while (position < formatted.length && digitsSeen < digitsBeforeCursor) {
                            if (formatted[position] != ':') digitsSeen++
                            position++
                        }
                        macEdit.setSelection(position)
                        macEdit.post { macEdit.addTextChangedListener(this) }
                    }
                },
            )
        }

        /** Normalize user-typed MAC text to `XX:XX:XX:XX:XX:XX` uppercase hex (up to 12 digits). */
        fun formatMacInput(raw: String): String {
            val hexDigits =
                raw.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
                    .uppercase(Locale.US)
                    .take(MAC_HEX_DIGITS)
            return hexDigits.chunked(2).joinToString(":")
        }

        private fun selectedKindOrPortal(): PortalKind =
            if (isAddMode) selectedKind() else (portal?.kind ?: PortalKind.STALKER)

        /** Kind currently chosen in the (add-mode) kind spinner. */
        private fun selectedKind(): PortalKind {
            val position = binding.serverPortalDialogKindSpinner.selectedItemPosition
            return kinds.getOrElse(position) { PortalKind.STALKER }
        }

        /** Fills the kind spinner (locked to the portal's kind when editing) and applies it. */
        private fun bindKindPicker() {
            val labels = listOf(
                host.getString(R.string.server_portal_kind_stalker),
                host.getString(R.string.server_portal_kind_xtream),
                host.getString(R.string.server_portal_kind_m3u),
            )
            binding.serverPortalDialogKindSpinner.adapter =
                ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, labels)
            val kind = portal?.kind ?: PortalKind.STALKER
            binding.serverPortalDialogKindSpinner.setSelection(
                kinds.indexOf(kind).coerceAtLeast(0),
            )
            // Kind is chosen at creation; existing portals keep theirs.
            binding.serverPortalDialogKindSpinner.isEnabled = isAddMode && !isDemo
            binding.serverPortalDialogKindSpinner.onItemSelectedListener =
                object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: android.widget.AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long,
                    ) {
                        applyKindFields(kinds.getOrElse(position) { PortalKind.STALKER })
                    }

                    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
                }

            // Xtream stream format (live TS / HLS); TS is the default.
            val formatLabels = listOf(
                host.getString(R.string.server_portal_stream_format_ts),
                host.getString(R.string.server_portal_stream_format_hls),
            )
            binding.serverPortalDialogFormatSpinner.adapter =
                ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, formatLabels)
            binding.serverPortalDialogFormatSpinner.setSelection(
                if (portal?.streamFormat == "hls") 1 else 0,
            )

            // Eye toggle swaps the password field between masked and visible input types
            // and flips the button label.
            binding.serverPortalDialogPassToggle.setOnClickListener {
                val passEdit = binding.serverPortalDialogPassEdit
                val masked =
                    (passEdit.inputType and InputType.TYPE_MASK_VARIATION) ==
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                passEdit.inputType = InputType.TYPE_CLASS_TEXT or
                    (if (masked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    else InputType.TYPE_TEXT_VARIATION_PASSWORD)
                passEdit.setSelection(passEdit.text?.length ?: 0)
                binding.serverPortalDialogPassToggle.setText(
                    if (masked) R.string.server_portal_password_hide
                    else R.string.server_portal_password_show,
                )
            }

            // Stalker login-credentials toggle: on reveals the user/pass fields and drops the
            // MAC requirement; off hides them again and restores the plain MAC-only flow.
            binding.serverPortalDialogLoginSwitch.isChecked =
                portal != null && portal.kind == PortalKind.STALKER &&
                    portal.username.isNotBlank()
            binding.serverPortalDialogLoginSwitch.setOnCheckedChangeListener { _, _ ->
                applyKindFields(selectedKindOrPortal())
            }

            if (portal != null) {
                binding.serverPortalDialogUserEdit.setText(portal.username)
                binding.serverPortalDialogPassEdit.setText(portal.password)
                binding.serverPortalDialogEpgEdit.setText(portal.epgUrl)
                binding.serverPortalDialogEpgOffsetEdit.setText(
                    formatEpgOffset(portal.epgOffsetMinutes),
                )
            }
            applyKindFields(kind)
        }

        /** Parses "+2" / "-3:30" / "90" into signed minutes; blank or unparsable = 0 (off). */
        private fun parseEpgOffset(raw: String): Int {
            val value = raw.trim()
            if (value.isBlank()) return 0
            val sign = if (value.startsWith("-")) -1 else 1
            val body = value.trimStart('+', '-')
            return if (body.contains(":")) {
                val hours = body.substringBefore(':').toIntOrNull() ?: return 0
                val minutes = body.substringAfter(':').toIntOrNull() ?: 0
                sign * (hours * 60 + minutes)
            } else {
                sign * (body.toIntOrNull() ?: 0)
            }
        }

        /** Formats signed offset minutes as "h:mm" (with a leading "-" when negative). */
        private fun formatEpgOffset(minutes: Int): String {
            val sign = if (minutes < 0) "-" else ""
            val absoluteMinutes = abs(minutes)
            return String.format(
                Locale.US,
                "%s%d:%02d",
                sign,
                absoluteMinutes / 60,
                absoluteMinutes % 60,
            )
        }

        /** Seeds the advanced STB-identity section from the portal being edited and the active profile. */
        private fun bindAdvancedProfile() {
            val active = StbProfileStorage.load(host)
            val modelIds = StbProfileStorage.MODELS.map { it.id }
            binding.serverPortalDialogAdvancedModelSpinner.adapter =
                ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, modelIds)
            binding.serverPortalDialogAdvancedModelSpinner.setSelection(
                modelIds.indexOf(active.model.id).coerceAtLeast(0),
            )
            bindAdvancedField(
                binding.serverPortalDialogAdvancedSerialEdit,
                portal?.stbSerial.orEmpty(),
                active.serial,
            )
            bindAdvancedField(
                binding.serverPortalDialogAdvancedDeviceIdEdit,
                portal?.stbDeviceId.orEmpty(),
                active.deviceId,
            )
            bindAdvancedField(
                binding.serverPortalDialogAdvancedDeviceId2Edit,
                portal?.stbDeviceId2.orEmpty(),
                active.deviceId2,
            )
            bindAdvancedField(
                binding.serverPortalDialogAdvancedSignatureEdit,
                portal?.stbSignature.orEmpty(),
                active.signature,
            )
            // A model pinned on the portal overrides the active profile's pick in the spinner.
            val pinnedModel = portal?.stbModel
            if (!pinnedModel.isNullOrBlank()) {
                binding.serverPortalDialogAdvancedModelSpinner.setSelection(
                    modelIds.indexOf(pinnedModel).coerceAtLeast(0),
                )
            }
            binding.serverPortalDialogAdvancedGroup.visibility = View.GONE
            binding.serverPortalDialogAdvancedToggle.setOnClickListener {
                binding.serverPortalDialogAdvancedGroup.visibility =
                    if (binding.serverPortalDialogAdvancedGroup.visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            }
        }

        private fun bindAdvancedField(field: EditText, perPortal: String, active: String) {
            field.hint = host.getString(R.string.server_portal_advanced_auto_hint, active)
            field.setText(perPortal)
        }

        /**
         * Validates the advanced section and returns the override [PortalIdentity].
         *
         * The model override is blank when it equals the active profile's model. Invalid input
         * focuses the bad field and returns `null` so the save aborts; an empty field is valid.
         */
        private fun readAdvancedIdentity(): PortalIdentity? {
            val serial = binding.serverPortalDialogAdvancedSerialEdit.text?.toString()?.trim().orEmpty()
            if (serial.isNotBlank() && !StbProfileStorage.isValidSerial(serial)) {
                binding.serverPortalDialogAdvancedSerialEdit.error =
                    host.getString(R.string.settings2_advanced_invalid_value)
                binding.serverPortalDialogAdvancedSerialEdit.requestFocus()
                return null
            }
            val hexFields = listOf(
                binding.serverPortalDialogAdvancedDeviceIdEdit,
                binding.serverPortalDialogAdvancedDeviceId2Edit,
                binding.serverPortalDialogAdvancedSignatureEdit,
            )
            val hexValues = hexFields.map { field ->
                val value = field.text?.toString()?.trim().orEmpty()
                if (value.isNotBlank() && !StbProfileStorage.isValidHexId(value)) {
                    field.error = host.getString(R.string.settings2_advanced_invalid_value)
                    field.requestFocus()
                    return null
                }
                if (value.isBlank()) "" else StbProfileStorage.normalizeHexId(value)
            }
            val active = StbProfileStorage.load(host)
            val modelIds = StbProfileStorage.MODELS.map { it.id }
            val selectedIndex = binding.serverPortalDialogAdvancedModelSpinner.selectedItemPosition
            val selectedModel = modelIds.getOrElse(selectedIndex) { active.model.id }
            return PortalIdentity(
                // Blank when it equals the global profile (follow the app).
                model = if (selectedModel == active.model.id) "" else selectedModel,
                serial = serial,
                deviceId = hexValues[0],
                deviceId2 = hexValues[1],
                signature = hexValues[2],
            )
        }

        /**
         * Shows the fields that belong to [kind]: Stalker keeps the MAC field, advanced identity
         * and QR panel; Xtream shows credentials and stream format; M3U shows the EPG fields.
         */
        fun applyKindFields(kind: PortalKind) {
            val stalker = kind == PortalKind.STALKER
            val xtream = kind == PortalKind.XTREAM
            val m3u = kind == PortalKind.M3U

            binding.serverPortalDialogMacGroup.visibility = if (stalker) View.VISIBLE else View.GONE
            binding.serverPortalDialogLoginSwitch.visibility =
                if (stalker && !isDemo) View.VISIBLE else View.GONE
            // Stalker login-credentials mode: the switch reveals user/password fields and
            // makes the MAC optional; off, it stays the plain MAC-only flow.
            val stalkerLogin = stalker && binding.serverPortalDialogLoginSwitch.isChecked
            binding.serverPortalDialogMacEdit.setHint(
                if (stalkerLogin) R.string.server_portal_mac_hint_optional
                else R.string.server_portal_mac_hint,
            )
            val credentialsVisible = xtream || stalkerLogin
            binding.serverPortalDialogUserGroup.visibility =
                if (credentialsVisible) View.VISIBLE else View.GONE
            binding.serverPortalDialogPassGroup.visibility =
                if (credentialsVisible) View.VISIBLE else View.GONE
            binding.serverPortalDialogEpgGroup.visibility = if (m3u) View.VISIBLE else View.GONE
            binding.serverPortalDialogFormatGroup.visibility = if (xtream) View.VISIBLE else View.GONE
            binding.serverPortalDialogEpgOffsetGroup.visibility = if (m3u) View.VISIBLE else View.GONE
            // Advanced STB-identity override is a Stalker concept; other kinds don't use it.
            binding.serverPortalDialogAdvancedToggle.visibility =
                if (stalker && !isDemo) View.VISIBLE else View.GONE
            if (!stalker) binding.serverPortalDialogAdvancedGroup.visibility = View.GONE

            if (!stalker) {
                binding.serverPortalDialogQrPanel.visibility = View.GONE
            } else if (!isDemo && !isCompactWidth()) {
                binding.serverPortalDialogQrPanel.visibility = View.VISIBLE
            }

            // M3U URL points at a playlist, not a portal root.
            binding.serverPortalDialogUrlEdit.hint =
                if (m3u) host.getString(R.string.server_portal_playlist_hint) else null
        }

        /** Wires the Save / Connect / Delete / Disconnect / Cancel buttons of the dialog. */
        private fun bindButtons() {
            binding.serverPortalDialogSaveButton.setOnClickListener {
                savePortalFromDialog(connectAfterSave = isAddMode)
            }
            binding.serverPortalDialogConnectButton.setOnClickListener {
                savePortalFromDialog(connectAfterSave = true)
            }
            binding.serverPortalDialogDeleteButton.setOnClickListener {
                portal ?: return@setOnClickListener
                host.portalActionsSection.deleteServerPortal(portal) { dialog?.dismiss() }
            }
            binding.serverPortalDialogDisconnectButton.setOnClickListener {
                portal ?: return@setOnClickListener
                host.portalActionsSection.disconnectServerPortal(portal) { dialog?.dismiss() }
            }
            binding.serverPortalDialogCancelButton.setOnClickListener { dialog?.dismiss() }

            // "Next" (IME ACTION_NEXT or an ENTER key press) jumps from Name to URL.
            binding.serverPortalDialogNameEdit.setOnEditorActionListener { _, actionId, event ->
                val nextPressed = actionId == EditorInfo.IME_ACTION_NEXT
                val enterPressed =
                    event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (nextPressed || enterPressed) {
                    binding.serverPortalDialogUrlEdit.requestFocus()
                    true
                } else {
                    false
                }
            }
        }

        /** Remembers the committed MAC in the field's tag and logs it. */
        private fun commitEditedMac(mac: String) {
            binding.serverPortalDialogMacEdit.tag = mac
            AppLogging.i("EvneNix", "portal_editor_mac_committed mac=$mac")
        }

        /**
         * Reads, validates, and returns the MAC field for Stalker saves. With
         * [allowBlank] (login-credentials mode) an empty value resolves to the
         * current virtual MAC.
         */
        private fun readMacInput(allowBlank: Boolean = false): String? {
            val typed = binding.serverPortalDialogMacEdit.text?.toString().orEmpty()
            val mac = PortalQrParsing.normalizeVirtualMacValue(typed)
            if (mac.isBlank() && allowBlank) return host.resolvedCurrentVirtualMac()
            if (mac.isBlank() || !PortalQrParsing.isValidVirtualMac(mac)) {
                val messageRes =
                    if (mac.isBlank()) R.string.portal_mac_required else R.string.server_portal_mac_invalid
                binding.serverPortalDialogMacEdit.error = host.getString(messageRes)
                binding.serverPortalDialogMacEdit.requestFocus()
                return null
            }
            commitEditedMac(mac)
            return mac
        }

        /**
         * Validates the form and saves the portal. Add creates a new portal slot, edit
         * overwrites the existing portal, and the demo portal only takes the MAC and connects.
         * An active completed QR pairing forces activation after saving.
         *
         * @param connectAfterSave True connects the saved portal
         */
        private fun savePortalFromDialog(connectAfterSave: Boolean) {
            val mode = if (isAddMode) "add" else "edit"
            if (isDemo) {
                val mac = readMacInput() ?: return
                val demoPortal = portal ?: return
                val saved = demoPortal.toConfig()?.copy(macAddress = mac) ?: return
                dialog?.dismiss()
                binding.root.post {
                    host.portalStorage.setActivePortal(demoPortal.id, saved)
                    host.selectedServerPortalCardId = demoPortal.id
                    host.activationSection.applyConfig(saved)
                    host.serverInfoSection.refreshServerPortalCards(demoPortal.id)
                    host.binding.serverPortalRecycler.requestFocus()
                    host.portalConnectionSection.connectPortal(
                        saved,
                        false,
                        false,
                        true,
                    )
                }
                return
            }
            if (host.isActivationBlocked) {
                AppLogging.w(
                    "EvneNix",
                    "portal_dialog_save_blocked mode=$mode connectAfterSave=$connectAfterSave",
                )
                val blockedMessage = if (isAddMode) {
                    host.getString(R.string.settings_activation_blocked_add_portal)
                } else {
                    host.buildActivationRestrictionStatusMessage()
                }
                host.updateStatus(blockedMessage, true)
                return
            }
            val name = binding.serverPortalDialogNameEdit.text?.toString().orEmpty().trim()
            val baseUrl = binding.serverPortalDialogUrlEdit.text?.toString().orEmpty().trim()
            val makeDefault = binding.serverPortalDialogDefaultCheck.isChecked
            val previousSlot = host.portalStorage.loadActiveSlot()

            if (name.isBlank()) {
                binding.serverPortalDialogNameEdit.error = host.getString(R.string.portal_name_required)
                binding.serverPortalDialogNameEdit.requestFocus()
                return
            }
            if (baseUrl.isBlank() || baseUrl.substringAfter("://", "").isBlank()) {
                binding.serverPortalDialogUrlEdit.error = host.getString(R.string.portal_url_required)
                binding.serverPortalDialogUrlEdit.requestFocus()
                return
            }

            // Kind and per-kind fields.
            val kind = if (isAddMode) selectedKind() else (portal?.kind ?: PortalKind.STALKER)
            val stalkerLoginMode = kind == PortalKind.STALKER &&
                binding.serverPortalDialogLoginSwitch.isChecked
            val username = if (kind == PortalKind.XTREAM || stalkerLoginMode) {
                binding.serverPortalDialogUserEdit.text?.toString().orEmpty().trim()
            } else {
                ""
            }
            val password = if (kind == PortalKind.XTREAM || stalkerLoginMode) {
                binding.serverPortalDialogPassEdit.text?.toString().orEmpty().trim()
            } else {
                ""
            }
            val epgUrl = binding.serverPortalDialogEpgEdit.text?.toString().orEmpty().trim()
            // Spinner index 0 = TS, 1 = HLS (matches the label order in bindKindPicker).
            val streamFormat =
                if (binding.serverPortalDialogFormatSpinner.selectedItemPosition == 1) {
                    "hls"
                } else {
                    "ts"
                }
            val epgOffset =
                parseEpgOffset(binding.serverPortalDialogEpgOffsetEdit.text?.toString().orEmpty())
            if (kind == PortalKind.XTREAM || stalkerLoginMode) {
                if (username.isBlank() || password.isBlank()) {
                    val field = if (username.isBlank()) {
                        binding.serverPortalDialogUserEdit
                    } else {
                        binding.serverPortalDialogPassEdit
                    }
                    field.error = host.getString(R.string.portal_credentials_required)
                    field.requestFocus()
                    return
                }
            }
            // Stalker reads the MAC field; other kinds store the current virtual MAC.
            // Login-credentials mode makes the MAC optional; a blank MAC resolves to the
            // current virtual MAC.
            val mac = if (kind == PortalKind.STALKER) {
                readMacInput(allowBlank = stalkerLoginMode) ?: return
            } else {
                host.resolvedCurrentVirtualMac()
            }
            // Advanced per-portal STB identity (Stalker only); null means a field is malformed.
            val advancedIdentity = if (kind == PortalKind.STALKER) {
                readAdvancedIdentity() ?: return
            } else {
                null
            }

            val config = PortalConfig(
                baseUrl = baseUrl,
                macAddress = mac,
                kind = kind,
                username = username,
                password = password,
                epgUrl = epgUrl,
                streamFormat = streamFormat,
                epgOffsetMinutes = epgOffset,
                stbModel = advancedIdentity?.model.orEmpty(),
                stbSerial = advancedIdentity?.serial.orEmpty(),
                stbDeviceId = advancedIdentity?.deviceId.orEmpty(),
                stbDeviceId2 = advancedIdentity?.deviceId2.orEmpty(),
                stbSignature = advancedIdentity?.signature.orEmpty(),
            ).normalized()

            // Add mode creates a new portal slot; a full list shows the limit warning instead.
            val saved = if (isAddMode) {
                val candidate = ServerPortal(
                    name = name,
                    baseUrl = config.baseUrl,
                    macAddress = config.macAddress,
                    kind = config.kind,
                    username = config.username,
                    password = config.password,
                    epgUrl = config.epgUrl,
                    streamFormat = config.streamFormat,
                    epgOffsetMinutes = config.epgOffsetMinutes,
                    stbModel = config.stbModel,
                    stbSerial = config.stbSerial,
                    stbDeviceId = config.stbDeviceId,
                    stbDeviceId2 = config.stbDeviceId2,
                    stbSignature = config.stbSignature,
                )
                host.portalStorage.addCustomPortal(candidate) ?: run {
                    host.updateStatus(host.getString(R.string.server_portals_limit_warning), true)
                    host.serverInfoSection.updateServerPortalLimitWarning()
                    return
                }
            } else {
                AppLogging.i(
                    "EvneNix",
                    "portal_slot_edit_selected slot=${portal?.slot ?: "null"}",
                )
                // The portal keeps its kind on edit.
                host.portalStorage.saveCustomPortal(
                    portal!!.copy(
                        name = name,
                        baseUrl = config.baseUrl,
                        macAddress = config.macAddress,
                        username = config.username,
                        password = config.password,
                        epgUrl = config.epgUrl,
                        streamFormat = config.streamFormat,
                        epgOffsetMinutes = config.epgOffsetMinutes,
                        stbModel = config.stbModel,
                        stbSerial = config.stbSerial,
                        stbDeviceId = config.stbDeviceId,
                        stbDeviceId2 = config.stbDeviceId2,
                        stbSignature = config.stbSignature,
                    ),
                )
            }.also {
                host.lifecycleScope.launch { host.savePortalInBackground(makeDefault, it, host) }
            }

            val qrPayload = completedPayload
            val effectiveConnectAfterSave = connectAfterSave || qrPayload?.isActive == true
            val qrRequestedActivation = qrPayload?.isActive == true
            AppLogging.i(
                "EvneNix",
                "portal_dialog_save mode=$mode qrRequestedActivation=$qrRequestedActivation " +
                    "effectiveActivate=$effectiveConnectAfterSave " +
                    "slot=${saved.slot} localId=${saved.id} " +
                    "remotePortalId=${saved.remotePortalId.ifBlank { "<none>" }}",
            )
            if (!makeDefault && !effectiveConnectAfterSave) {
                host.portalStorage.clearDefaultPortalIdIfMatches(saved.id)
            } else {
                AppLogging.i(
                    "EvneNix",
                    "portal_qr_activation_requested slot=${saved.slot} makeDefault=true " +
                        "activeSlotBefore=$previousSlot",
                )
                host.portalStorage.setDefaultPortalId(saved.id)
            }
            dialog?.dismiss()
            applySavedPortal(saved, effectiveConnectAfterSave, previousSlot, qrPayload)
        }

        /**
         * Finishes a save: focuses the saved card, then either connects to the portal
         * or shows the save status for the QR / manual variants.
         */
        private fun applySavedPortal(
            saved: ServerPortal,
            connectAfterSave: Boolean,
            activeSlotBefore: Int,
            qrPayload: CompletedPortalQrPayload?,
        ) {
            host.selectedServerPortalCardId = saved.id
            host.serverInfoSection.refreshServerPortalCards(saved.id)
            host.binding.serverPortalRecycler.requestFocus()
            if (connectAfterSave) {
                AppLogging.i(
                    "EvneNix",
                    "portal_qr_apply_result slot=${saved.slot} mode=save_and_activate " +
                        "connectTriggered=true activeSlotBefore=$activeSlotBefore " +
                        "activeSlotAfter=${saved.slot}",
                )
                host.portalActionsSection.connectSavedServerPortal(
                    saved,
                    qrPayload?.isActive == true,
                    true,
                )
            } else {
                AppLogging.i(
                    "EvneNix",
                    "portal_qr_apply_result slot=${saved.slot} mode=save_only " +
                        "connectTriggered=false activeSlotBefore=$activeSlotBefore " +
                        "activeSlotAfter=${host.portalStorage.loadActiveSlot()}",
                )
                val statusRes = when {
                    qrPayload != null && isAddMode -> R.string.server_portal_qr_added_status
                    qrPayload != null -> R.string.server_portal_qr_updated_status
                    isAddMode -> R.string.server_portal_saved_status
                    else -> R.string.server_portal_updated_status
                }
                host.updateStatus(host.getString(statusRes))
            }
        }

        /** Sets the QR status line; [isError] switches it to the danger color. */
        internal fun setQrStatus(message: String, isError: Boolean = false) {
            binding.serverPortalDialogQrStatusText.apply {
                text = message
                setTextColor(
                    resolveThemeColor(
                        host,
                        if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted,
                    ),
                )
            }
        }

        /** Shows or hides the QR progress indicator. */
        fun setQrLoading(loading: Boolean) {
            binding.serverPortalDialogQrProgress.visibility =
                if (loading) View.VISIBLE else View.GONE
        }

        /**
         * Starts phone pairing for the editor's QR panel: a still-valid held code is shown
         * again, otherwise a new one is requested.
         */
        private fun startPortalQrPairing() {
            if (isDemo) return
            // No free slot for a new portal: don't request a pairing code.
            if (isAddMode && host.portalStorage.firstEmptyUserCustomPortalSlot() == null) {
                setQrLoading(false)
                binding.serverPortalDialogQrImage.setImageResource(R.drawable.qr_placeholder)
                setQrStatus(host.getString(R.string.server_portals_limit_warning), isError = true)
                return
            }
            if (host.buildActivationDeviceId().isBlank()) {
                setQrLoading(false)
                binding.serverPortalDialogQrImage.setImageResource(R.drawable.qr_placeholder)
                setQrStatus(host.getString(R.string.server_portal_qr_missing_device_id), isError = true)
                return
            }
            val qrSection = host.deviceUpdateQrSection
            qrSection.restoreHeldPairing()
            val heldQrUrl = host.heldPairUrl.takeIf {
                host.heldPairId.isNotBlank() &&
                    it.isNotBlank() &&
                    System.currentTimeMillis() < host.heldPairExpiresAtMs
            }
            if (heldQrUrl != null) {
                AppLogging.i("EvneNix", "portal_editor_qr_held pairId=${host.heldPairId}")
                showHeldCode(heldQrUrl)
                qrSection.ensureHeldCodePolling()
                return
            }
            AppLogging.i("EvneNix", "portal_editor_qr_mint reason=no_valid_code")
            setQrLoading(true)
            setQrStatus(host.getString(R.string.server_portal_qr_loading))
            qrSection.startInlineDeviceUpdateQrPairing(true)
        }

        /** Shows the held pairing code [url] in the editor panel while the dialog is showing. */
        fun showHeldCode(url: String) {
            val dialog = dialog
            if (dialog != null && dialog.isShowing) {
                val seq = ++pairingSeq
                host.lifecycleScope.launch {
                    renderPortalQrCode(url)
                    // A newer request or a dismiss bumped the sequence meanwhile.
                    if (seq != pairingSeq) return@launch
                    setQrLoading(false)
                    startHeldTimer()
                }
            }
        }

        /** The held code vanished: reset the QR panel to the expired state. */
        fun showHeldCodeGone() {
            if (dialog?.isShowing != true) return
            stopHeldTimer()
            binding.serverPortalDialogQrImage.setImageResource(R.drawable.qr_placeholder)
            binding.serverPortalDialogQrLinkText.visibility = View.GONE
            setQrLoading(false)
            setQrStatus(host.getString(R.string.server_portal_qr_expired), isError = true)
        }

        /** A code linked successfully: close the editor so the pairing result flow is unobstructed. */
        fun dismissAfterPairingApplied() {
            if (dialog?.isShowing == true) {
                AppLogging.i("EvneNix", "portal_editor_closed_after_pairing")
                dialog?.dismiss()
            }
        }

        /** Starts the held-code countdown on the UI handler. */
        fun startHeldTimer() {
            stopHeldTimer()
            val timer = object : Runnable {
                override fun run() {
                    if (heldTimer !== this || dialog?.isShowing != true) return
                    if (System.currentTimeMillis() >= host.heldPairExpiresAtMs) {
                        showHeldCodeGone()
                        return
                    }
                    host.uiHandler.postDelayed(this, 1_000L)
                }
            }
            heldTimer = timer
            timer.run()
            heldTimerText.run()
        }

        /** Stops the held-code countdown without ending the pairing session. Also called on dismiss. */
        private fun stopHeldTimer() {
            heldTimer?.let { host.uiHandler.removeCallbacks(it) }
            heldTimer = null
            host.uiHandler.removeCallbacks(heldTimerText)
        }

        /**
         * Aborts an in-flight editor pairing. A fresh poll sequence invalidates stale callbacks,
         * the pairing job is cancelled unless the session is terminal, and the backend session
         * is optionally stopped.
         *
         * @param cancelRemote Whether to also stop the session on the backend.
         */
        private fun stopPortalQrPairing(cancelRemote: Boolean) {
            val stoppedId = pairId
            pairId = ""
            pairingSeq++
            pairingStarting = false
            if (!pairingTerminal) {
                pairingJob?.cancel()
            }
            pairingJob = null
            if (stoppedId.isBlank()) return

            if (!cancelRemote || pairingTerminal) {
                AppLogging.i(
                    "EvneNix",
                    "portal_qr_pairing_poll_stop pairId=$stoppedId cancelRemote=false " +
                        "terminal=$pairingTerminal",
                )
                return
            }
            AppLogging.i("EvneNix", "portal_qr_pairing_poll_stop pairId=$stoppedId cancelRemote=true")
            host.lifecycleScope.launch(Dispatchers.IO) { host.stopRemotePairing(stoppedId) }
        }

        /** Renders [qrUrl] into the panel bitmap. */
        suspend fun renderPortalQrCode(qrUrl: String) {
            val bitmap = withContext(Dispatchers.Default) {
                com.evnenix.tv.QrCodeBitmapGenerator.generate(qrUrl, host.dpToPx(QR_SIZE_DP))
            }
            binding.serverPortalDialogQrImage.setImageBitmap(bitmap)
        }
    }

    private companion object {
        const val DEFAULT_URL_SCHEME = "http://"

        /** Fraction of the live window width used by non-compact dialogs. */
        const val DIALOG_WIDTH_FRACTION = 0.7f

        /**
         * Below this window width (dp) the editor uses the compact layout: full-width dialog,
         * stacked buttons, no QR panel, and a keyboard-driven height fit.
         */
        const val COMPACT_WIDTH_DP = 560

        /** Minimum scroll height (dp) kept by the dialog fit. */
        const val SCROLL_MIN_HEIGHT_DP = 120

        /** Scroll height differences up to this (dp) do not trigger a refit. */
        const val FIT_SLACK_DP = 4

        /** Breathing room when scrolling the focused field above the keyboard band. */
        const val FOCUS_SCROLL_MARGIN_DP = 12

        /** How long after a resize the focused field keeps being scrolled into view. */
        const val FOCUS_FOLLOW_MS = 1_500L

        /** Minimum touch target (48dp) for every painted keypad cell. */
        const val KEY_MIN_TOUCH_TARGET_DP = 48

        /** Text keypad rows, digit row first. */
        val TEXT_KEYPAD_ROWS = listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
            listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"),
            listOf("a", "s", "d", "f", "g", "h", "j", "k", "l", "-"),
            listOf("z", "x", "c", "v", "b", "n", "m", "_", "?", "="),
        )

        /** Delays for the follow-up refits after a resize. */
        val REFIT_DELAYS_MS = listOf(120L, 350L, 700L)

        /** The two hex digit rows of the MAC keypad. */
        val MAC_KEYPAD_ROW_1 = listOf("0", "1", "2", "3", "4", "5", "6", "7")
        val MAC_KEYPAD_ROW_2 = listOf("8", "9", "A", "B", "C", "D", "E", "F")

        /** MAC field holds at most 12 hex digits once formatted (`XX:XX:XX:XX:XX:XX`). */
        const val MAC_HEX_DIGITS = 12

        /** Side length (dp) of the QR bitmap inside the editor's pairing panel. */
        const val QR_SIZE_DP = 180
    }
}
