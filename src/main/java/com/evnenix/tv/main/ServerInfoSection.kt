/*
 * Fills the settings and server screens of MainActivity from the host's state. This covers the
 * setup header, the device info table, a summary of backend and portal API addresses, the licence
 * activation panel, the portal cards with their editor, the category visibility lists and the
 * theme radios. refreshSetupPageDetails is the main entry: it reads portal, MAC and package data
 * from the host, writes the text views, then calls the narrower updaters, so changes elsewhere
 * often end by calling it again. The last* fields and netFacts hold what the device table was last
 * drawn from, so the coroutine in refreshNetFacts can redraw that table later without rebuilding
 * the rest. Several UI writers return early once host.canUpdateActivityUi() is false.
 */
package com.evnenix.tv.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.core.widget.doAfterTextChanged
import com.evnenix.tv.AppLogging
import com.evnenix.tv.BrandConfig
import com.evnenix.tv.BuildConfig
import com.evnenix.tv.CategoryLabelTranslator
import com.evnenix.tv.DeviceNetworkInfo
import com.evnenix.tv.InfoTable
import com.evnenix.tv.LicenseCodeMask
import com.evnenix.tv.LinkText
import com.evnenix.tv.MainActivity
import com.evnenix.tv.MainActivityRuntimeCache
import com.evnenix.tv.PendingSettingsReturnUiState
import com.evnenix.tv.QrCodeBitmapGenerator
import com.evnenix.tv.R
import com.evnenix.tv.SupportForm
import com.evnenix.tv.data.AppThemeStorage
import com.evnenix.tv.data.CategoryVisibilityStorage
import com.evnenix.tv.data.DeviceSecretStorage
import com.evnenix.tv.data.PortalAccountStorage
import com.evnenix.tv.model.AppThemeMode
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.model.ServerPortalCard
import com.evnenix.tv.model.SettingsCategoryEntry
import com.evnenix.tv.network.ActivationService
import com.evnenix.tv.network.PortalApiActions
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.speed.SpeedTestDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no views of its own. Every read and write goes through host and its binding, plus the
 * cached device-table inputs below.
 */
internal class ServerInfoSection(private val host: MainActivity) {

    /**
     * Snapshot of the three network values shown in the device table. As a data class, its equals
     * lets refreshNetFacts skip a redraw when all three values are unchanged.
     */
    internal data class NetFacts(
        val connected: Boolean,
        val activeNetwork: String,
        val localIp: String
    )

    private companion object {
        /**
         * Counts only unlocked portals. At this many, the add-portal card is left out and the page
         * subtitle turns into a warning.
         */
        const val MAX_CUSTOM_PORTALS = 5
        /**
         * Compared with activationState.normalizedStatus to decide whether the server page uses
         * its expired layout.
         */
        const val ACTIVATION_STATUS_EXPIRED = "expired"
        /**
         * Fixed height of the portal list while the expired banner is shown, converted with
         * host.dpToPx.
         */
        const val PORTAL_LIST_HEIGHT_EXPIRED_DP = 280
        /**
         * Width that appendInfoLine pads labels to, so the colons of consecutive lines line up.
         */
        const val INFO_LABEL_WIDTH = 14
    }

    /**
     * Inputs of the last device-table draw. refreshSetupPageDetails sets them so
     * renderDeviceInfoTable can be called again from the network coroutine without recomputing
     * them.
     */
    private var lastDeviceModel = ""
    private var lastMacLabel = ""
    private var lastVersionLabel = ""
    private var lastMacConfirmed = false
    /**
     * Null until the first network lookup finishes; until then the three network rows show a
     * placeholder.
     */
    private var netFacts: NetFacts? = null
    /**
     * The lookup in flight, kept so repeated refreshes don't start overlapping lookups.
     */
    private var netFactsJob: Job? = null
    /**
     * Built by loadSupportQrCode on its first call and reused after that.
     */
    private var supportForm: SupportForm? = null

    /**
     * Rebuilds the setup and settings text from current host state. Values are gathered first and
     * written afterwards. The last* fields must be set before renderDeviceInfoTable, which reads
     * them, and refreshNetFacts may redraw the table a second time once network data arrives.
     */
    fun refreshSetupPageDetails() {
        if (!host.canUpdateActivityUi()) {
            return
        }

        val portalConfig = host.currentPortalConfig
        // Host label of the selected portal's URL. It is null when there is no portal or the label
        // is blank, and null selects the placeholder texts below.
        val portalName = portalConfig
            ?.baseUrl
            ?.let(PortalQrParsing::extractHostLabel)
            ?.takeIf { it.isNotBlank() }
        val macLabel = host.displayVirtualMacLabel()
        val macConfirmed = host.isVirtualMacDisplayConfirmed
        val verifiedConfig = host.verifiedConnectedPortalConfig?.normalized()
        // The selected portal counts as connected only when the verified config matches both its
        // URL and its MAC, ignoring case. A matching URL with a different MAC gets the "selected"
        // wording instead.
        val selectedPortalIsConnected = portalConfig != null &&
            verifiedConfig != null &&
            verifiedConfig.baseUrl.equals(portalConfig.baseUrl, ignoreCase = true) &&
            verifiedConfig.macAddress.equals(portalConfig.macAddress, ignoreCase = true)
        // A failed package lookup is swallowed. versionName then falls back to "1", as it does for
        // a null or blank name.
        val packageInfo = runCatching {
            @Suppress("DEPRECATION")
            host.packageManager.getPackageInfo(host.packageName, 0)
        }.getOrNull()
        val versionName = packageInfo?.versionName
            .orEmpty()
            .ifBlank { "1" }
        val deviceModel = host.buildDeviceModelLabel()
        val liveCategories = buildSettingsLiveCategoryEntries()
        val movieCategories = buildSettingsMovieCategoryEntries()

        host.binding.serverHeaderMacText.text = host.getString(R.string.server_header_mac_value, macLabel)
        if (portalName != null) {
            host.binding.serverActivePortalNameText.text = host.getString(
                if (selectedPortalIsConnected) {
                    R.string.server_active_portal_name
                } else {
                    R.string.server_active_portal_selected_name
                },
                portalName
            )
            host.binding.serverActivePortalMetaText.text = host.getString(
                R.string.server_active_portal_meta,
                portalName,
                macLabel
            )
        } else {
            host.binding.serverActivePortalNameText.text = host.getString(R.string.server_active_portal_placeholder)
            host.binding.serverActivePortalMetaText.text = host.getString(R.string.server_active_portal_meta_placeholder)
        }
        host.binding.serverDeviceAppText.text = host.getString(
            R.string.server_device_app_value,
            host.getString(R.string.app_name),
            versionName
        )
        // A blank release string is shown as "-". The SDK level is passed to the format string as
        // a number.
        host.binding.serverDeviceModelText.text = host.getString(
            R.string.server_device_model_value,
            deviceModel,
            Build.VERSION.RELEASE?.takeIf { it.isNotBlank() } ?: "-",
            Build.VERSION.SDK_INT
        )
        host.binding.serverDevicePortalText.text = host.getString(
            R.string.server_device_portal_value,
            portalName ?: host.getString(R.string.server_active_portal_placeholder)
        )
        host.binding.serverDeviceMacText.text = host.getString(R.string.server_device_mac_value, macLabel)
        updateServerActivationSetupUi()
        val applicationInfoText = buildApplicationInfoText()
        lastDeviceModel = deviceModel
        lastMacLabel = macLabel
        lastVersionLabel = versionName
        lastMacConfirmed = macConfirmed
        renderDeviceInfoTable()
        refreshNetFacts()

        host.binding.settingsApplicationInfoText.text = applicationInfoText
        host.binding.settingsApplicationInfoText.isGone = applicationInfoText.isBlank()
        host.binding.settingsApiInfoText.text = buildApiInfoText()
        updateActivationUi()
        syncThemeSelectionUi()
        // The card adapter is created elsewhere, so card refresh is skipped until the host reports
        // it initialized.
        if (host.isServerPortalAdapterInitialized) {
            refreshServerPortalCards(host.selectedServerPortalCardId)
        }
        // Both lists are resubmitted on every refresh, so each row's enabled flag follows the
        // current hidden ids.
        host.settingsTvCategoryAdapter.submitItems(liveCategories)
        host.settingsMovieCategoryAdapter.submitItems(movieCategories)
        host.binding.settingsCurrentMacText.text = buildUpdateMacCurrentText(macLabel, macConfirmed)
        // A focused field is left alone so a refresh doesn't overwrite what the user is typing. An
        // unconfirmed MAC leaves the field empty.
        if (!host.binding.settingsMacAddressEdit.hasFocus()) {
            host.binding.settingsMacAddressEdit.setText(if (macConfirmed) host.resolvedCurrentVirtualMac() else "")
        }
    }

    /**
     * Writes one "label: value" line with the label padded to INFO_LABEL_WIDTH. For example, "Base
     * URL" has 8 characters and gets 6 spaces, so the colon lands at position 15. A blank value is
     * shown as "-".
     */
    private fun appendInfoLine(
        builder: SpannableStringBuilder,
        label: String,
        value: String,
        addTrailingLineBreak: Boolean = true
    ) {
        builder.append(label.padEnd(INFO_LABEL_WIDTH))
        builder.append(": ")
        builder.append(value.ifBlank { "-" })
        if (addTrailingLineBreak) {
            builder.append('\n')
        }
    }

    /**
     * For a confirmed MAC, appends the provider hint in the accent color. The span runs from
     * suffixStart to the end, so only the hint is colored and the MAC text keeps its normal color.
     */
    private fun buildUpdateMacCurrentText(
        macLabel: String,
        macConfirmed: Boolean
    ): CharSequence {
        val builder = SpannableStringBuilder()
        builder.append(host.getString(R.string.settings_update_mac_current, macLabel))
        if (!macConfirmed) {
            return builder
        }
        builder.append(" ")
        val suffixStart = builder.length
        builder.append(host.getString(R.string.settings_virtual_mac_provider_hint))
        builder.setSpan(
            ForegroundColorSpan(resolveThemeColor(host, R.attr.stbColorAccent)),
            suffixStart,
            builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return builder
    }

    /**
     * Draws the device rows plus a speed test action. It can be called repeatedly and uses
     * whatever netFacts holds at the time.
     */
    private fun renderDeviceInfoTable() {
        if (!host.canUpdateActivityUi()) return
        InfoTable.render(
            host.binding.settingsDeviceInfoText,
            buildDeviceInfoRows(lastDeviceModel, lastMacLabel, lastVersionLabel, lastMacConfirmed),
            host.getString(R.string.speed_test_button) to { SpeedTestDialog.show(host) }
        )
    }

    // Connectivity and IP are read off the main thread; a lookup that is still running is not restarted.
    private fun refreshNetFacts() {
        if (netFactsJob?.isActive == true) return
        netFactsJob = host.lifecycleScope.launch {
            // All three reads run on the IO dispatcher. The coroutine then resumes on the
            // lifecycle scope's main dispatcher before it touches any views.
            val facts = withContext(Dispatchers.IO) {
                NetFacts(
                    host.hasActiveNetworkConnection(),
                    DeviceNetworkInfo.activeNetworkLabel(host),
                    DeviceNetworkInfo.localIpAddress()
                )
            }
            // The activity may have become unusable during the lookup; in that case the result is
            // dropped instead of drawn.
            if (!host.canUpdateActivityUi()) return@launch
            if (facts != netFacts) {
                netFacts = facts
                renderDeviceInfoTable()
            }
        }
    }

    /**
     * Builds the fixed row list. The network rows read the netFacts field rather than a parameter,
     * so a redraw picks up the coroutine's latest result.
     */
    private fun buildDeviceInfoRows(
        deviceModel: String,
        macLabel: String,
        versionLabel: String,
        macConfirmed: Boolean
    ): List<InfoTable.Row> {
        // ANDROID_ID may come back null or blank, and both cases show as "-".
        val stableDeviceId = Settings.Secure.getString(
            host.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty().ifBlank { "-" }
        // Shown until the network facts have been read.
        val pending = "…"
        val facts = netFacts
        val ownerEmail = host.activationState.ownerEmail
        // An unlinked account shows a "not linked" value plus a hint. A linked account shows its
        // email with no hint.
        return listOf(
            InfoTable.Row("Connection Status", if (facts == null) pending else if (facts.connected) "Connected" else "Not connected"),
            InfoTable.Row("Active Network", facts?.activeNetwork ?: pending),
            InfoTable.Row("IP Address", facts?.localIp ?: pending, mono = true),
            InfoTable.Row("App Version", versionLabel),
            InfoTable.Row(
                host.getString(R.string.device_info_account_email),
                if (ownerEmail.isBlank()) host.getString(R.string.device_info_account_not_linked) else ownerEmail,
                hint = if (ownerEmail.isBlank()) host.getString(R.string.device_info_account_link_hint) else null
            ),
            InfoTable.Row("Device ID", stableDeviceId, mono = true),
            InfoTable.Row("Model", deviceModel),
            InfoTable.Row("Website", "https://website.example/")
        )
    }

    private fun buildApplicationInfoText(): CharSequence {
        return ""
    }

    /**
     * Assembles a plain-text reference of the backend base URL and endpoints, plus the portal
     * paths derived from the selected portal. The portal root comes from the current config first,
     * then from the stored active portal, then from a literal placeholder when neither has a
     * non-blank URL.
     */
    private fun buildApiInfoText(): CharSequence {
        val pc = host.currentPortalConfig
        val picked = pc?.baseUrl?.takeIf { it.isNotBlank() }
            ?: host.portalStorage.loadActivePortal()?.baseUrl?.takeIf { it.isNotBlank() }
            ?: "{selected-portal}"
        // Trailing slashes are dropped so each appended path starts with exactly one slash. A root
        // ending in two slashes loses both.
        val root = picked.trimEnd('/')
        val builder = SpannableStringBuilder()
        builder.append("EvneNix backend").append('\n')
        appendInfoLine(builder, "Base URL", ActivationService.apiBaseUrl())
        builder.append('\n')
        builder.append("App endpoints").append('\n')
        ActivationService.apiEndpoints().forEach { endpoint ->
            builder.append("- ").append(endpoint).append('\n')
        }
        builder.append('\n')
        builder.append("Portal API").append('\n')
        appendInfoLine(builder, "Portal Base", root)
        appendInfoLine(builder, "Landing", "$root/stalker_portal/c/")
        appendInfoLine(builder, "Load API", "$root/stalker_portal/server/load.php")
        builder.append('\n')
        builder.append("Portal actions").append('\n')
        PortalApiActions.ALL.forEach { action ->
            builder.append("- ").append(action).append('\n')
        }
        // Every section ends with a newline; the final one is removed so the view has no empty
        // last line.
        if (builder.isNotEmpty()) {
            builder.delete(builder.length - 1, builder.length)
        }
        return builder
    }

    /**
     * Draws the pricing-page QR code into the given image. Both the settings steps panel and the
     * expired banner on the server page use it.
     */
    fun loadActivationQrCode(target: ImageView) {
        if (!host.canUpdateActivityUi()) {
            return
        }
        QrCodeBitmapGenerator.into(target, BrandConfig.PRICING_URL, host.lifecycleScope)
    }

    /**
     * Fills the support page with its QR code, its join link and, on first call, the support form.
     */
    fun loadSupportQrCode() {
        if (!host.canUpdateActivityUi()) {
            return
        }
        QrCodeBitmapGenerator.into(
            host.binding.settingsSupportQrImage,
            "https://support.example/channel",
            host.lifecycleScope
        )
        LinkText.present(host.binding.settingsSupportJoinButton) { openSupportChannel() }
        // The support form is created only once.
        if (supportForm == null) {
            // The form receives a lambda rather than a string, so the device line is built
            // whenever the form asks for it.
            supportForm = SupportForm(host, host.binding.settingsSupportPanel) { supportDeviceLine() }
        }
    }

    /** `Sent from the EvneNix app <version (code)>, <Manufacturer Model>, MAC <mac>` */
    private fun supportDeviceLine(): String = buildString {
        // The MAC here comes from portal storage's default MAC, not from the virtual MAC label
        // shown elsewhere on the page.
        append("Sent from the EvneNix app ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        append(", ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        append(", MAC ").append(host.portalStorage.loadDefaultMac())
    }

    private fun openSupportChannel() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/channel"))
        // If no app can open the link, the URL is shown in a long toast instead.
        runCatching { host.startActivity(intent) }
            .onFailure { Toast.makeText(host, "https://support.example/channel", Toast.LENGTH_LONG).show() }
    }

    /**
     * Syncs the licence panel with activationState and the code field. It is also the code field's
     * text watcher (see wireActivationLinks), so it runs on every keystroke.
     */
    fun updateActivationUi() {
        if (!host.canUpdateActivityUi()) {
            return
        }

        val deviceId = host.buildActivationDisplayDeviceId()
        host.binding.settingsActivationDeviceIdValueText.text = deviceId
        // The short code is trimmed. A blank code hides its whole row, and the copy listener is
        // rebound only when a code exists.
        val deviceCode = host.activationState.shortCode.trim()
        host.binding.settingsActivationDeviceCodeRow.isGone = deviceCode.isBlank()
        if (deviceCode.isNotBlank()) {
            // A six-character code is split in the middle for reading; for example, "AB12CD" is
            // shown as "AB1 2CD". The copied value has no space.
            host.binding.settingsActivationDeviceCodeValueText.text =
                if (deviceCode.length == 6) "${deviceCode.substring(0, 3)} ${deviceCode.substring(3)}" else deviceCode
            host.binding.settingsActivationDeviceCodeCopy.setOnClickListener {
                host.copyToClipboard("EvneNix Device Code", deviceCode, R.string.licence_device_code_copied)
            }
        }
        host.binding.settingsActivationDeviceIdCopy.setOnClickListener {
            host.copyToClipboard("EvneNix Device ID", deviceId, R.string.licence_device_id_copied)
        }
        // Shows the localized label for a known status, and activationState's own label when
        // licenceStatusLabel returns null.
        host.binding.settingsActivationStatusValueText.text =
            FormParts.licenceStatusLabel(host, host.activationState.normalizedStatus)
                ?: host.activationState.statusLabel()
        host.binding.settingsActivationExpiryValueText.text = ActivationDisplay.expiryText(host, host.activationState)
        val resellerNote = ActivationDisplay.resellerNote(host, host.activationState)
        host.binding.settingsActivationResellerNoteText.text = resellerNote
        host.binding.settingsActivationResellerNoteText.isGone = resellerNote.isEmpty()
        val hasLicenceCodeInput = hasActivationCodeInput()
        // True only while a submission runs and the Activate button on the Application Info
        // settings page still holds focus.
        val activateButtonFocused = host.activationBusy &&
            host.currentDestination == NavDestination.SETTINGS &&
            host.currentSettingsPage == SettingsPage.APPLICATION_INFO &&
            host.binding.settingsActivationActivateButton.hasFocus()
        // Clicking needs a code, but the busy and focused case keeps the button enabled and
        // focusable. Alpha follows the same cases: 1 with input, 0.85 when busy and focused
        // without input, otherwise 0.55.
        host.binding.settingsActivationActivateButton.isEnabled = hasLicenceCodeInput || activateButtonFocused
        host.binding.settingsActivationActivateButton.isClickable = hasLicenceCodeInput
        host.binding.settingsActivationActivateButton.isFocusable = hasLicenceCodeInput || activateButtonFocused
        host.binding.settingsActivationActivateButton.alpha = when {
            hasLicenceCodeInput -> 1f
            activateButtonFocused -> 0.85f
            else -> 0.55f
        }
        // Whenever the field is empty and the button has focus, focus moves to the code field.
        // This includes the busy and focused case above.
        if (!hasLicenceCodeInput && host.binding.settingsActivationActivateButton.hasFocus()) {
            host.binding.settingsActivationCodeEdit.requestFocus()
        }
        // The code field stays editable and focusable even while busy; the busy state only lowers
        // its alpha slightly.
        host.binding.settingsActivationCodeEdit.isEnabled = true
        host.binding.settingsActivationCodeEdit.isFocusable = true
        host.binding.settingsActivationCodeEdit.isFocusableInTouchMode = true
        host.binding.settingsActivationCodeEdit.alpha = if (host.activationBusy) 0.92f else 1f
        host.binding.settingsActivationMessageText.text = host.activationStatusMessage
        // Error messages use the danger color and other messages the muted text color.
        host.binding.settingsActivationMessageText.setTextColor(
            resolveThemeColor(
                host,
                if (host.activationStatusIsError) R.attr.stbColorDanger else R.attr.stbColorTextMuted
            )
        )
        val showSteps = shouldShowActivationSteps()
        host.binding.settingsActivationStepsPanel.isGone = !showSteps
        if (showSteps) loadActivationQrCode(host.binding.settingsActivationQrImage)
    }

    /**
     * Any non-whitespace character counts as input, and null text counts as empty.
     */
    private fun hasActivationCodeInput(): Boolean {
        return host.binding.settingsActivationCodeEdit.text?.toString().orEmpty().trim().isNotEmpty()
    }

    private val phoneBuild: Boolean get() = true

    private fun shouldShowActivationSteps(): Boolean {
        return true
    }

    /**
     * Attaches the mask, the watcher and the click handlers. doAfterTextChanged adds a new watcher
     * each time, so calling this twice would run updateActivationUi twice per change.
     */
    fun wireActivationLinks() {
        LicenseCodeMask.attach(host.binding.settingsActivationCodeEdit)
        // Typing a code enables the Activate button, which sends it.
        host.binding.settingsActivationCodeEdit.doAfterTextChanged { updateActivationUi() }
        host.binding.settingsActivationActivateButton.setOnClickListener { host.activationSection.submitActivationCode() }
        LinkText.present(host.binding.settingsActivationQrHintText) { openPricingPage() }
        LinkText.present(host.binding.serverActivationQrHintText) { openPricingPage() }
    }

    /**
     * Uses the same fallback as the support link: when no activity handles the intent, the pricing
     * URL is shown in a toast.
     */
    private fun openPricingPage() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(BrandConfig.PRICING_URL))
        runCatching { host.startActivity(intent) }
            .onFailure { Toast.makeText(host, BrandConfig.PRICING_URL, Toast.LENGTH_LONG).show() }
    }

    /**
     * Chooses between three states of the server page. A non-blank unverified note shows the
     * verify banner. No note plus an expired status shows the expired banner, a fixed-height
     * portal list and the pricing QR. Any other case lets the list wrap its content. Because
     * expired requires a blank note, an unverified device is never shown as expired.
     */
    private fun updateServerActivationSetupUi() {
        val noteBlank = DeviceSecretStorage.unverifiedNote(host).isBlank()
        val expired = noteBlank && host.activationState.normalizedStatus == ACTIVATION_STATUS_EXPIRED
        host.binding.serverDeviceVerifyBanner.isVisible = !noteBlank
        if (!noteBlank) {
            // The listener is set only while a note exists. The clicked view is passed on as a
            // Button, or as null if it is some other type.
            host.binding.serverDeviceVerifyButton.setOnClickListener { v ->
                DeviceVerify.run(host, host.activationService, host.buildActivationDeviceId(), v as? Button) {
                    // Reload the licence state once the device is verified.
                    host.activationSection.ensureActivationStatusLoaded(force = true, trigger = "device_verify") {
                        // Re-evaluates the banners and list height against the reloaded licence
                        // state.
                        updateServerActivationSetupUi()
                    }
                }
            }
        }
        host.binding.serverActivationExpiredBanner.isGone = !expired

        // Height and growToContent are set together in both directions, so leaving the expired
        // state restores WRAP_CONTENT and growth.
        host.binding.serverPortalRecycler.updateLayoutParams<ViewGroup.LayoutParams> {
            height = if (expired) host.dpToPx(PORTAL_LIST_HEIGHT_EXPIRED_DP) else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        host.binding.serverPortalRecycler.growToContent = !expired
        if (!expired) {
            return
        }

        host.binding.serverActivationExpiredText.text = host.getString(R.string.server_activation_expired_banner)
        host.binding.serverActivationExpiredText.setTextColor(resolveThemeColor(host, R.attr.stbColorDanger))
        loadActivationQrCode(host.binding.serverActivationQrImage)
    }

    /**
     * Null when the add card is selected or the selected id is no longer in the list.
     */
    fun selectedServerPortal(): ServerPortal? {
        return host.serverPortals.firstOrNull { it.id == host.selectedServerPortalCardId }
    }

    /**
     * Uses the same case-insensitive URL and MAC match as refreshSetupPageDetails. It returns
     * false when no config has been verified.
     */
    fun isPortalConnected(portal: ServerPortal): Boolean {
        return host.verifiedConnectedPortalConfig?.normalized()?.let { config ->
            config.baseUrl.equals(portal.baseUrl, ignoreCase = true) &&
                config.macAddress.equals(portal.macAddress, ignoreCase = true)
        } == true
    }

    /**
     * Every locked portal shares the demo title; other portals are titled by slot number.
     */
    fun serverPortalTitle(portal: ServerPortal): String {
        return if (portal.locked) {
            host.getString(R.string.server_portal_demo_title)
        } else {
            host.getString(R.string.server_portal_slot_title, portal.slot)
        }
    }

    /**
     * The display name falls back to the URL's host label, then to a generic custom title; a blank
     * name whose URL has a blank host label ends with the custom title.
     */
    private fun serverPortalMeta(portal: ServerPortal): String {
        val portalName = portal.name.trim().ifBlank {
            PortalQrParsing.extractHostLabel(portal.baseUrl)
        }.ifBlank {
            host.getString(R.string.server_portal_custom_title)
        }
        val base = host.getString(R.string.server_portal_card_meta, portalName, portal.baseUrl, portal.macAddress)
        // The account expiry is appended only when the cached account info has one.
        val account = PortalAccountStorage.load(host, portal.toConfig()) ?: return base
        if (!account.hasExpiry()) return base
        // When phoneBuild holds, only an active or inactive status is shown. Otherwise the line
        // carries the expiry label, worded as past or upcoming.
        val expiryLine = if (phoneBuild) {
            host.getString(if (account.isExpired()) R.string.portal_status_inactive else R.string.portal_status_active)
        } else if (account.isExpired()) {
            host.getString(R.string.server_portal_card_expired, account.expiryLabel())
        } else {
            host.getString(R.string.server_portal_card_expires, account.expiryLabel())
        }
        return "$base\n$expiryLine"
    }

    /**
     * For example, five unlocked portals plus one locked demo reach the limit, because the locked
     * portal is not counted.
     */
    fun isServerCustomPortalLimitReached(): Boolean {
        return host.serverPortals.count { !it.locked } >= MAX_CUSTOM_PORTALS
    }

    /**
     * Reloads portals from storage into host.serverPortals, picks the selected card, rebuilds
     * every card, then rebinds the editor. The selected id is stored on host before
     * bindServerPortalEditorForSelection runs, because that method reads it.
     */
    fun refreshServerPortalCards(preferredCardId: String) {
        host.serverPortals = host.portalStorage.loadPortals()
        val customPortalLimitReached = isServerCustomPortalLimitReached()
        val connectedPortal = host.serverPortals.firstOrNull { isPortalConnected(it) }
        val activeCardId = connectedPortal?.id
        // Selection order is: the add card if it was asked for, the preferred id if it still
        // exists, the connected portal, then the first portal. For example, preferring a deleted
        // id while portal p2 is connected selects p2; with no connection it selects the first
        // portal.
        val selectedCardId = when {
            preferredCardId == "__add_portal__" -> preferredCardId
            host.serverPortals.any { it.id == preferredCardId } -> preferredCardId
            activeCardId != null -> activeCardId
            host.serverPortals.isNotEmpty() -> host.serverPortals.first().id
            customPortalLimitReached -> "demo-portal"
            else -> "__add_portal__"
        }
        val storedActivePortalId = host.portalStorage.loadActivePortalId()
        val storedDefaultPortalId = host.portalStorage.loadDefaultPortalId()
        val cards = buildList {
            host.serverPortals.forEach { portal ->
                val connected = isPortalConnected(portal)
                val activeStored = portal.id == storedActivePortalId
                val account = PortalAccountStorage.load(host, portal.toConfig())
                // Badge priority is connected, then stored-active but not connected (disconnected
                // wording, ERROR state), then demo for locked portals, otherwise none. A portal
                // can be marked default only if it is unlocked and its id matches the stored
                // default id.
                add(
                    ServerPortalCard(
                        id = portal.id,
                        title = serverPortalTitle(portal),
                        meta = serverPortalMeta(portal),
                        badge = if (connected) {
                            host.getString(R.string.server_portal_badge_connected)
                        } else if (activeStored) {
                            host.getString(R.string.server_portal_badge_disconnected)
                        } else if (portal.locked) {
                            host.getString(R.string.server_portal_badge_demo)
                        } else {
                            ""
                        },
                        badgeState = when {
                            connected -> ServerPortalCard.BadgeState.OK
                            activeStored -> ServerPortalCard.BadgeState.ERROR
                            else -> ServerPortalCard.BadgeState.NEUTRAL
                        },
                        isDefault = !portal.locked && portal.id == storedDefaultPortalId,
                        name = portal.name.trim().ifBlank { PortalQrParsing.extractHostLabel(portal.baseUrl) }
                            .ifBlank { host.getString(R.string.server_portal_custom_title) },
                        kind = when (portal.kind) {
                            PortalKind.XTREAM -> host.getString(R.string.server_portal_kind_xtream)
                            PortalKind.M3U -> host.getString(R.string.server_portal_kind_m3u)
                            else -> host.getString(R.string.server_portal_kind_stalker)
                        },
                        url = portal.baseUrl,
                        mac = portal.macAddress,
                        expiry = if (account?.hasExpiry() == true) {
                            if (phoneBuild) host.getString(if (account.isExpired()) R.string.portal_status_inactive else R.string.portal_status_active)
                            else if (account.isExpired()) host.getString(R.string.server_portal_card_expired, account.expiryLabel()) else host.getString(R.string.server_portal_card_expires, account.expiryLabel())
                        } else "",
                        expired = account?.isExpired() == true,
                        statusLine = phoneBuild && account?.hasExpiry() == true
                    )
                )
            }
            // The add card is appended last and only below the limit, so with five custom portals
            // the list offers no way to add another.
            if (!customPortalLimitReached) {
                add(
                    ServerPortalCard(
                        id = "__add_portal__",
                        title = host.getString(R.string.server_portal_add_title),
                        meta = host.getString(R.string.server_portal_add_body),
                        isAddPortal = true
                    )
                )
            }
        }
        host.selectedServerPortalCardId = selectedCardId
        host.serverPortalAdapter.submitItems(cards)
        FirstSetupGuide.sync(host)
        // The hero card falls back through the connected portal, the stored active id, the stored
        // default id, the first portal, and finally an empty id. A stored id is used only while it
        // still matches a loaded portal.
        host.serverPortalAdapter.setHeroId(
            activeCardId
                ?: storedActivePortalId.takeIf { id -> host.serverPortals.any { it.id == id } }
                ?: storedDefaultPortalId.takeIf { id -> host.serverPortals.any { it.id == id } }
                ?: host.serverPortals.firstOrNull()?.id ?: ""
        )
        host.serverPortalAdapter.setSelectedId(selectedCardId)
        // Both calls run last because they read the limit and the selection computed above.
        updateServerPortalLimitWarning()
        bindServerPortalEditorForSelection()
    }

    /**
     * At the limit, the subtitle becomes a warning in the danger color. If the chosen string is
     * blank, the view is hidden.
     */
    fun updateServerPortalLimitWarning() {
        val limitReached = isServerCustomPortalLimitReached()
        host.binding.serverPageSubtitleText.text = host.getString(
            if (limitReached) R.string.server_portals_limit_warning else R.string.server_page_subtitle_server
        )
        host.binding.serverPageSubtitleText.setTextColor(
            resolveThemeColor(
                host,
                if (limitReached) R.attr.stbColorDanger else R.attr.stbColorTextMuted
            )
        )
        host.binding.serverPageSubtitleText.isGone = host.binding.serverPageSubtitleText.text.isNullOrBlank()
    }

    /**
     * The editor mirrors the selected card. An id that matches no portal falls back to the add
     * form, the same as the add card.
     */
    fun bindServerPortalEditorForSelection() {
        if (host.selectedServerPortalCardId == "__add_portal__") {
            bindAddPortalEditor()
            return
        }
        val portal = selectedServerPortal()
        if (portal != null) {
            bindExistingPortalEditor(portal)
        } else {
            bindAddPortalEditor()
        }
    }

    /**
     * Locked portals show their values but keep both fields disabled. Connect stays available for
     * any portal while the app isn't busy.
     */
    private fun bindExistingPortalEditor(portal: ServerPortal) {
        val macAddress = host.resolvedCurrentVirtualMac()
        host.binding.serverPortalEditorTitleText.text = if (portal.locked) {
            host.getString(R.string.server_portal_editor_demo_title)
        } else {
            host.getString(R.string.server_portal_editor_portal_title, serverPortalTitle(portal))
        }
        host.binding.serverPortalEditorBodyText.text = host.getString(
            if (portal.locked) R.string.server_portal_editor_demo_body else R.string.server_portal_editor_custom_body
        )
        // Focused fields are not overwritten. A blank stored MAC is shown as the current virtual
        // MAC.
        if (!host.binding.portalUrlEdit.hasFocus()) host.binding.portalUrlEdit.setText(portal.baseUrl)
        if (!host.binding.macAddressEdit.hasFocus()) host.binding.macAddressEdit.setText(portal.macAddress.ifBlank { macAddress })

        val enabled = !portal.locked && !host.appBusy
        host.binding.portalUrlEdit.isEnabled = enabled
        host.binding.macAddressEdit.isEnabled = enabled
        host.binding.connectButton.isEnabled = !host.appBusy
        // Disconnect appears only for the portal matching the verified connection, and delete is
        // hidden for locked portals.
        host.binding.disconnectPortalButton.isGone = !isPortalConnected(portal)
        host.binding.disconnectPortalButton.isEnabled = !host.appBusy
        host.binding.deletePortalButton.isGone = portal.locked
        host.binding.deletePortalButton.isEnabled = !host.appBusy
        host.binding.cancelPortalButton.isGone = false
    }

    /**
     * Resets the editor to an empty URL and the current virtual MAC, skipping any focused field.
     * Disconnect and delete are hidden because there is no saved portal to act on.
     */
    private fun bindAddPortalEditor() {
        val macAddress = host.resolvedCurrentVirtualMac()
        host.binding.serverPortalEditorTitleText.text = host.getString(R.string.server_portal_editor_add_title)
        host.binding.serverPortalEditorBodyText.text = host.getString(R.string.server_portal_editor_add_body)
        if (!host.binding.portalUrlEdit.hasFocus()) host.binding.portalUrlEdit.setText("")
        if (!host.binding.macAddressEdit.hasFocus()) host.binding.macAddressEdit.setText(macAddress)

        host.binding.portalUrlEdit.isEnabled = !host.appBusy
        host.binding.macAddressEdit.isEnabled = !host.appBusy
        host.binding.connectButton.isEnabled = !host.appBusy
        host.binding.disconnectPortalButton.isGone = true
        host.binding.deletePortalButton.isGone = true
        host.binding.cancelPortalButton.isGone = false
    }

    /**
     * Flattens the live category tree into settings rows. A group with children is replaced by its
     * children, each titled with its parent's title as a path. Ids that are blank or start with
     * "__" are skipped. Only the nearest parent's title is passed down, so deeper nesting shows a
     * single level of path. A group without children is handled like a leaf.
     */
    fun buildSettingsLiveCategoryEntries(
        items: List<LiveCategory> = host.portalLiveCategories,
        parentTitle: String = ""
    ): List<SettingsCategoryEntry> {
        return buildList {
            items.forEach { category ->
                if (category.isGroup && category.children.isNotEmpty()) {
                    addAll(buildSettingsLiveCategoryEntries(category.children, category.title))
                } else if (category.id.isNotBlank() && !category.id.startsWith("__")) {
                    // enabled means the row is visible: it is true unless the id is in
                    // host.hiddenLiveCategoryIds.
                    add(
                        SettingsCategoryEntry(
                            id = category.id,
                            title = category.title,
                            displayTitle = if (parentTitle.isBlank()) {
                                CategoryLabelTranslator.translate(host, category.title)
                            } else {
                                CategoryLabelTranslator.translatePath(host, parentTitle, category.title)
                            },
                            kind = "tv",
                            enabled = category.id !in host.hiddenLiveCategoryIds,
                            itemCount = category.channelCount
                        )
                    )
                }
            }
        }
    }

    /**
     * Movie counterpart of the live builder, with the same flattening and skipping rules. Rows are
     * tagged "movie" and checked against hiddenMovieCategoryIds.
     */
    fun buildSettingsMovieCategoryEntries(
        items: List<MovieCategory> = host.portalMovieCategories,
        parentTitle: String = ""
    ): List<SettingsCategoryEntry> {
        return buildList {
            items.forEach { category ->
                if (category.isGroup && category.children.isNotEmpty()) {
                    addAll(buildSettingsMovieCategoryEntries(category.children, category.title))
                } else if (category.id.isNotBlank() && !category.id.startsWith("__")) {
                    add(
                        SettingsCategoryEntry(
                            id = category.id,
                            title = category.title,
                            displayTitle = if (parentTitle.isBlank()) {
                                CategoryLabelTranslator.translate(host, category.title)
                            } else {
                                CategoryLabelTranslator.translatePath(host, parentTitle, category.title)
                            },
                            kind = "movie",
                            enabled = category.id !in host.hiddenMovieCategoryIds,
                            itemCount = category.movieCount
                        )
                    )
                }
            }
        }
    }

    /**
     * Checks the radio for the given mode; any mode other than the first two maps to the native
     * dark radio.
     */
    fun syncThemeSelectionUi(themeMode: AppThemeMode = host.currentThemeMode()) {
        host.binding.settingsThemeRadioGroup.check(
            when (themeMode) {
                AppThemeMode.CINEMATIC_PLAYER -> R.id.settingsThemeCinematicRadio
                AppThemeMode.SIMPLE_BOTTOM -> R.id.settingsThemeSimpleBottomRadio
                else -> R.id.settingsThemeNativeDarkRadio
            }
        )
    }

    /** Theme page Apply: stores the chosen radio's theme and rebuilds the screen, back on this page. */
    fun applySelectedTheme() {
        // With no checked radio (-1) or an unknown id, the method returns without saving.
        val chosen = when (host.binding.settingsThemeRadioGroup.checkedRadioButtonId) {
            R.id.settingsThemeCinematicRadio -> AppThemeMode.CINEMATIC_PLAYER
            R.id.settingsThemeSimpleBottomRadio -> AppThemeMode.SIMPLE_BOTTOM
            R.id.settingsThemeNativeDarkRadio -> AppThemeMode.FIRE_TV_NATIVE_DARK
            else -> return
        }
        // Choosing the current theme again does nothing, so no recreate happens.
        if (chosen == host.currentThemeMode()) return
        AppThemeStorage.save(host, chosen)
        AppLogging.i("EvneNix", "theme_applied mode=${chosen.storageValue}")
        // A theme takes effect only on a fresh create. As for a Settings2 return, the session and
        // this page are kept for it, so it neither reconnects nor leaves the page.
        host.startupSection.cacheRuntimeStateForSettingsReturn()
        // Both cache values are set before recreate() so they are already in place when the new
        // instance is created.
        MainActivityRuntimeCache.pendingSettingsReturnRestore = true
        MainActivityRuntimeCache.pendingSettingsReturnUiState = PendingSettingsReturnUiState(
            NavDestination.SETTINGS.name, SettingsPage.THEME.name, host.currentServerPage.name
        )
        host.recreate()
    }

    /**
     * Flips a category's visibility: entry.enabled is passed as the hidden flag, so a shown row
     * becomes hidden and a hidden row becomes shown. Hidden ids are then reloaded from storage for
     * the current scope and the matching browse section is refreshed. Finally
     * refreshSetupPageDetails rebuilds the settings lists from the stored state. An unknown kind
     * skips straight to that refresh.
     */
    fun toggleManagedCategoryVisibility(entry: SettingsCategoryEntry) {
        val scope = host.currentVisibilityScope()
        when (entry.kind) {
            "tv" -> {
                host.categoryVisibilityStorage.setHidden(CategoryVisibilityStorage.Kind.TV, scope, entry.id, entry.enabled)
                host.hiddenLiveCategoryIds = host.categoryVisibilityStorage.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, scope)
                host.liveSection.refreshLiveCategories()
                host.liveSection.syncVisibleLiveCategorySelection()
            }
            "movie" -> {
                host.categoryVisibilityStorage.setHidden(CategoryVisibilityStorage.Kind.MOVIE, scope, entry.id, entry.enabled)
                host.hiddenMovieCategoryIds = host.categoryVisibilityStorage.loadHiddenIds(CategoryVisibilityStorage.Kind.MOVIE, scope)
                host.movieBrowseSection.refreshMovieCategories()
                host.movieBrowseSection.syncVisibleMovieCategorySelection()
            }
        }
        refreshSetupPageDetails()
    }
}
