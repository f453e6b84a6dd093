package com.evnenix.tv.main

import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.QrCodeBitmapGenerator
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "set up from your phone" panel of the server page: the pairing QR the phone scans to add
 * or change portals, its link and expiry, the pairing status, a "new code" action once a code
 * ran out, and "move to this device" for taking the licence and portals over from another one.
 * The pairing itself runs in [DeviceUpdateQrSection] while the page is on screen.
 */
internal class PortalQrPanel(internal val host: MainActivity) {

    private var panel: LinearLayout? = null
    private lateinit var row: LinearLayout
    private lateinit var qrImage: ImageView
    private lateinit var linkText: TextView
    private lateinit var expiryText: TextView
    private lateinit var statusText: TextView
    private lateinit var newCodeButton: Button

    fun onPortalPageShown() {
        ensureBuilt() ?: return
        FirstSetupGuide.sync(host)
        host.deviceUpdateQrSection.startInlineDeviceUpdateQrPairing()
    }

    /** Leaving the page ends the poll; the held code stays valid for the next visit. */
    fun onPortalPageHidden() {
        host.stopDeviceUpdateQrPairing(showStatus = false)
    }

    /** Side by side in landscape, QR above the text in portrait. */
    fun applyOrientation(portrait: Boolean) {
        if (panel == null) return
        row.orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    }

    /** Shows the code for [url]; [expiresAt] is the server's ISO expiry, when it sent one. */
    fun showLink(url: String, expiresAt: String = "") {
        // An open portal editor shows the same code in its own QR panel.
        host.serverPortalEditorSection.onHeldCodeShown(url)
        ensureBuilt() ?: return
        newCodeButton.visibility = View.GONE
        val bitmap = host.heldPairBitmap?.takeIf { host.heldPairUrl == url }
            ?: runCatching { QrCodeBitmapGenerator.generate(url, host.dpToPx(QR_DP)) }.getOrNull()
        if (bitmap != null) showBitmap(bitmap) else qrImage.setImageResource(R.drawable.qr_placeholder)
        linkText.text = PortalQrParsing.extractHostLabel(url).ifBlank { url }
        val expiresAtMs = runCatching { Instant.parse(expiresAt.trim()).toEpochMilli() }.getOrNull()
            ?: host.heldPairExpiresAtMs.takeIf { it > 0L }
        expiryText.text = expiresAtMs?.let {
            host.getString(R.string.service_setup_code_time_left, HeldTimerRunnable.timeLeft(it - System.currentTimeMillis()))
        }.orEmpty()
        expiryText.visibility = if (expiryText.text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun showBitmap(bitmap: Bitmap) {
        ensureBuilt() ?: return
        qrImage.setImageBitmap(bitmap)
    }

    /** The code ran out or failed: only "new code" is offered until one is asked for. */
    fun showNewCodeOnly() {
        host.serverPortalEditorSection.onHeldCodeGone()
        ensureBuilt() ?: return
        qrImage.setImageResource(R.drawable.qr_placeholder)
        linkText.text = host.getString(R.string.service_setup_no_code)
        expiryText.visibility = View.GONE
        newCodeButton.visibility = View.VISIBLE
    }

    fun showStatus(message: String, isError: Boolean) {
        if (panel == null) return
        statusText.text = message
        statusText.setTextColor(resolveThemeColor(host, if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted))
    }

    private fun ensureBuilt(): LinearLayout? {
        panel?.let { return it }
        if (!host.isBindingInitialized) return null
        val container = host.binding.serverSetupPanel.getChildAt(0) as? ViewGroup ?: return null
        val text = resolveThemeColor(host, R.attr.stbColorText)
        val muted = resolveThemeColor(host, R.attr.stbColorTextMuted)
        val built = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, host.dpToPx(16), 0, host.dpToPx(8))
        }
        built.addView(TextView(host).apply {
            setText(R.string.server_portal_qr_title)
            setTextColor(text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            typeface = Typeface.DEFAULT_BOLD
        })
        row = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        qrImage = ImageView(host).apply {
            setImageResource(R.drawable.qr_placeholder)
            contentDescription = host.getString(R.string.server_portal_qr_title)
        }
        row.addView(qrImage, LinearLayout.LayoutParams(host.dpToPx(QR_DP), host.dpToPx(QR_DP)))
        val column = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(host.dpToPx(16), 0, 0, 0)
        }
        column.addView(TextView(host).apply {
            setText(R.string.server_portal_qr_instruction)
            setTextColor(muted)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        })
        linkText = TextView(host).apply {
            setTextColor(text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        expiryText = TextView(host).apply {
            setTextColor(muted)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            visibility = View.GONE
        }
        statusText = TextView(host).apply {
            setText(R.string.server_portal_qr_loading)
            setTextColor(muted)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        newCodeButton = Button(host).apply {
            setText(R.string.portal_qr_new_code)
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { host.deviceUpdateQrSection.startInlineDeviceUpdateQrPairing(forceRestart = true) }
        }
        val moveButton = Button(host).apply {
            setText(R.string.service_setup_move_button)
            isAllCaps = false
            setOnClickListener { offerMove() }
        }
        listOf(linkText, expiryText, statusText, newCodeButton, moveButton).forEach { column.addView(it) }
        row.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        built.addView(row)
        container.addView(built)
        panel = built
        return built
    }

    /** "Move to this device": by a code the other device shows, by its QR, or from the account. */
    private fun offerMove() {
        val own = host.heldPairId
        host.lifecycleScope.launch {
            val candidates = withContext(Dispatchers.IO) {
                val deviceId = host.buildActivationDeviceId()
                if (deviceId.isBlank()) null else accountMoveCandidatesOrNull(this@PortalQrPanel, deviceId)
            }?.takeIf { it.ok }?.payload?.optJSONArray("candidates")
            if (!host.canUpdateActivityUi()) return@launch
            val labels = mutableListOf(
                host.getString(R.string.service_setup_move_enter_option),
                host.getString(R.string.service_setup_move_scan_option),
            )
            val rowIds = mutableListOf("", "")
            for (index in 0 until (candidates?.length() ?: 0)) {
                val candidate = candidates?.optJSONObject(index) ?: continue
                val rowId = candidate.optString("row_id").takeIf { it.isNotBlank() } ?: continue
                labels += candidate.optString("device_model").ifBlank { rowId }
                rowIds += rowId
            }
            val dialog = host.appDialogBuilder()
                .setTitle(R.string.service_setup_move_choice_title)
                .setItems(labels.toTypedArray()) { _, which ->
                    when (which) {
                        0 -> askForCode(own)
                        1 -> host.setInlineDeviceUpdateQrStatus(host.getString(R.string.service_setup_move_scan_sub))
                        else -> startAccountMove(rowIds[which], own)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            host.showAppDialog(dialog)
        }
    }

    private fun askForCode(own: String) {
        val input = EditText(host).apply {
            setSingleLine(true)
            hint = host.getString(R.string.service_setup_code_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setTextColor(resolveThemeColor(host, R.attr.stbColorText))
        }
        val dialog = host.appDialogBuilder()
            .setTitle(R.string.service_setup_move_enter_option)
            .setMessage(R.string.service_setup_move_enter_sub)
            .setView(host.dialogContentView(input))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.service_setup_move_button) { _, _ ->
                val code = input.text?.toString().orEmpty().trim()
                if (code.isBlank() || own.isBlank()) {
                    host.setInlineDeviceUpdateQrStatus(host.getString(R.string.service_setup_no_code), true)
                    return@setPositiveButton
                }
                host.setInlineDeviceUpdateQrStatus(host.getString(R.string.settings_device_update_qr_moving, code))
                host.lifecycleScope.launch { requestMove(this@PortalQrPanel, code, own) }
            }
            .create()
        host.showAppDialog(dialog)
    }

    private fun startAccountMove(sourceRowId: String, own: String) {
        host.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { startAccountMoveResponse(this@PortalQrPanel, sourceRowId, own) }
            val response = result.getOrNull()
            if (response?.ok == true) {
                AppLogging.i("EvneNix", "account_move_started source=$sourceRowId")
                host.deviceUpdateQrSection.ensureHeldCodePolling()
            } else {
                val reason = response?.errorMessage?.takeIf { it.isNotBlank() }
                    ?: result.exceptionOrNull()?.message.orEmpty()
                host.setInlineDeviceUpdateQrStatus(host.getString(R.string.portal_qr_move_failed, reason.ifBlank { "network" }), true)
            }
        }
    }

    private companion object {
        const val QR_DP = 180
    }
}
