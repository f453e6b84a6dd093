package com.evnenix.tv.main

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.resolveThemeColor
import java.util.Locale

/**
 * When a Stalker portal refuses a connect because it wants a login, asks for the username and
 * password, stores them on the saved portal and connects again.
 */
internal class PortalSignInPrompt(private val host: MainActivity) {

    /** Returns true when [error] asked for a login and the prompt took over. */
    fun offer(
        config: PortalConfig,
        error: Exception,
        navigateOnSuccess: Boolean,
        connectedPortalOnSuccess: ServerPortal?,
    ): Boolean {
        if (config.kind != PortalKind.STALKER || !host.canUpdateActivityUi()) return false
        val summary = host.buildThrowableMessageSummary(error).lowercase(Locale.US)
        if (LOGIN_SIGNALS.none { it in summary }) return false
        AppLogging.i("EvneNix", "portal_sign_in_prompt portal=${config.baseUrl}")

        val username = field(host.getString(R.string.server_portal_username_label), config.username, password = false)
        val password = field(host.getString(R.string.server_portal_password_label), config.password, password = true)
        val form = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(username)
            addView(password)
        }
        val dialog = host.appDialogBuilder()
            .setTitle(host.dialogStyledText(host.getString(R.string.server_portal_login_request_label), R.attr.stbColorTextSoft))
            .setMessage(host.dialogStyledText(host.buildThrowableMessageSummary(error), R.attr.stbColorTextMuted))
            .setView(host.dialogContentView(form))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.connect) { _, _ ->
                val signedIn = config.copy(
                    username = username.text?.toString().orEmpty().trim(),
                    password = password.text?.toString().orEmpty().trim(),
                ).normalized()
                val saved = savedPortalFor(config, connectedPortalOnSuccess)?.let { portal ->
                    host.portalStorage.saveCustomPortal(portal.copy(username = signedIn.username, password = signedIn.password))
                }
                host.portalConnectionSection.connectPortal(
                    configOverride = signedIn,
                    persist = true,
                    navigateOnSuccess = navigateOnSuccess,
                    showFailureDialog = true,
                    connectedPortalOnSuccess = saved ?: connectedPortalOnSuccess,
                    showBusyOverlay = true,
                )
            }
            .create()
        dialog.setOnShowListener {
            host.styleAppDialog(dialog, AlertDialog.BUTTON_POSITIVE)
            username.requestFocus()
        }
        host.showAppDialog(dialog)
        return true
    }

    private fun savedPortalFor(config: PortalConfig, connected: ServerPortal?): ServerPortal? =
        connected ?: host.portalStorage.loadCustomPortals().firstOrNull { portal ->
            portal.baseUrl.equals(config.baseUrl, ignoreCase = true) &&
                portal.macAddress.equals(config.macAddress, ignoreCase = true)
        }

    private fun field(hint: String, value: String, password: Boolean): EditText = EditText(host).apply {
        this.hint = hint
        setText(value)
        setSingleLine(true)
        setTextColor(resolveThemeColor(host, R.attr.stbColorText))
        setHintTextColor(resolveThemeColor(host, R.attr.stbColorTextMuted))
        inputType = if (password) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT
        }
    }

    private companion object {
        /** Portal answers that mean "log in first" or "that login was wrong". */
        val LOGIN_SIGNALS = listOf(
            "login request", "authentication request", "auth request", "authorization request",
            "login required", "authentication required", "do_auth", "invalid username",
            "invalid password", "wrong password", "login failed", "authentication failed",
        )
    }
}
