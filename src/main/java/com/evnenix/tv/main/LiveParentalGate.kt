/*
 * Decides whether live categories and channels may be browsed or previewed under parental control,
 * and asks for a code when they are locked. Unlock state lives on the host activity as a single
 * scope key, so unlocking one category replaces any earlier unlock. Access checks resolve a
 * channel to a scope category and ask ParentalControl whether it is protected. They then compare
 * that category's key with the stored key, and when prompting is allowed,
 * requestLiveProtectionUnlock picks the PIN-store flow or a password dialog and stores the key on
 * success. Clearing an unlock calls stopLockedPlayback, and two identity-keyed caches spare
 * repeated category flattening and channel filtering.
 */
package com.evnenix.tv.main

import android.content.DialogInterface
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlayerActivityBase
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.resolveThemeColor
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Parental gate for live categories and channels; unlock state is kept on the host.
 */
class LiveParentalGate(
    private val host: MainActivity,
) {

    /**
     * Clears both the stored password and the unlock key, but unlike clearActiveLiveCategoryUnlock
     * it does not stop any playback.
     */
    fun resetLiveParentalState() {
        host.liveParentalPassword = ""
        host.activeUnlockedLiveCategoryScopeKey = ""
    }

    fun isLiveCategoryProtected(category: LiveCategory): Boolean {
        return ParentalControl.isLiveCategoryProtected(category, host.allChannels)
    }

    /**
     * A null category or one with a blank scope key never counts as unlocked, even when the stored
     * key is blank too, because blank keys are rejected before the comparison.
     */
    fun isLiveCategoryUnlocked(category: LiveCategory?): Boolean {
        val scopeKey = ParentalControl.buildLiveCategoryScopeKey(category)
        return scopeKey.isNotBlank() && scopeKey == host.activeUnlockedLiveCategoryScopeKey
    }

    fun clearActiveLiveCategoryUnlock() {
        // Returns early when nothing is unlocked, so playback is not re-checked for no reason.
        if (host.activeUnlockedLiveCategoryScopeKey.isBlank()) return
        host.activeUnlockedLiveCategoryScopeKey = ""
        // Once the key is cleared, protected content that is still playing fails
        // ensureChannelPreviewAllowed and is stopped here.
        stopLockedPlayback()
    }

    fun stopLockedPlayback() {
        // Only a selected channel whose preview is no longer allowed is stopped; an allowed
        // channel keeps playing.
        host.selectedLiveChannel
            ?.takeIf { !ensureChannelPreviewAllowed(it) }
            ?.let { host.liveSection.stopLockedLivePreview(it) }

        // Picture-in-picture closes when its live channel fails the preview check or its movie is
        // locked by the movie gate; either case alone is enough.
        if (PlayerActivityBase.pipVideoActive) {
            val pipLiveChannel = PlayerActivityBase.pipLiveChannel
            val pipMovie = PlayerActivityBase.pipMovie
            val shouldClosePipLive = pipLiveChannel != null && !ensureChannelPreviewAllowed(pipLiveChannel)
            val shouldClosePipMovie = pipMovie != null && host.movieParentalGate.isMoviePlaybackLocked(pipMovie)
            if (shouldClosePipLive || shouldClosePipMovie) {
                PlayerActivityBase.closePictureInPicture(host)
            }
        }
    }

    private fun rememberLiveCategoryUnlocked(category: LiveCategory?) {
        // A blank key is never stored, so in that case the previous unlock stays in place.
        val scopeKey = ParentalControl.buildLiveCategoryScopeKey(category).takeIf { it.isNotBlank() } ?: return
        host.activeUnlockedLiveCategoryScopeKey = scopeKey
    }

    /**
     * Checks run in order: an unprotected category passes, then a remembered unlock passes, and a
     * prompt appears only if promptForUnlock is true. With false it gives a silent yes or no, and
     * a successful prompt always remembers the category.
     */
    suspend fun ensureLiveCategoryAccessAllowed(
        category: LiveCategory,
        promptForUnlock: Boolean,
    ): Boolean {
        if (!isLiveCategoryProtected(category)) return true
        if (isLiveCategoryUnlocked(category)) return true
        if (!promptForUnlock) return false
        return requestLiveProtectionUnlock(category, null, category.title, rememberUnlock = true)
    }

    suspend fun ensureLiveChannelAccessAllowed(channel: LiveChannel, promptForUnlock: Boolean): Boolean {
        val protectedCategory = resolveProtectedLiveCategoryForChannel(channel)
        val effectiveCategory = protectedCategory ?: resolveLiveScopeCategoryForChannel(channel)
        // A channel passes only when no protected category was found and the channel itself is not
        // flagged. A flagged channel in an unprotected category is still gated under its scope
        // category.
        if (protectedCategory == null && !channel.isProtected) return true
        if (isLiveCategoryUnlocked(effectiveCategory)) return true
        if (!promptForUnlock) return false
        // The unlock is remembered only while the live channels screen is the current destination;
        // elsewhere a correct code grants access just this once.
        return requestLiveProtectionUnlock(
            category = effectiveCategory,
            channel = channel,
            subjectTitle = host.liveSection.displayLiveChannelTitle(channel),
            rememberUnlock = host.currentDestination == NavDestination.LIVE_CHANNELS,
        )
    }

    /**
     * Applies the same rules as ensureLiveChannelAccessAllowed without prompting and without
     * suspending, which lets stopLockedPlayback call it directly.
     */
    fun ensureChannelPreviewAllowed(channel: LiveChannel): Boolean {
        val protectedCategory = resolveProtectedLiveCategoryForChannel(channel)
        val effectiveCategory = protectedCategory ?: resolveLiveScopeCategoryForChannel(channel)
        if (protectedCategory == null && !channel.isProtected) return true
        return isLiveCategoryUnlocked(effectiveCategory)
    }

    fun resolveLiveScopeCategoryForChannel(
        channel: LiveChannel,
        preferredCategory: LiveCategory? = host.selectedLiveCategory,
    ): LiveCategory? {
        // First choice is the preferred category, by default the selected one, but only if it is a
        // real leaf (not a group, synthetic or catch-all id) that the channel matches.
        preferredCategory
            ?.takeIf { !it.isGroup && !ParentalControl.isSyntheticLiveCategoryId(it.id) && !ParentalControl.isCatchAllLiveCategoryId(it.id) }
            ?.takeIf { channel.matchesCategory(it.id) }
            ?.let { return it }

        // Next choice is the first leaf category, in portal order, that the channel matches.
        leafCategories()
            .firstOrNull { channel.matchesCategory(it.id) }
            ?.let { return it }

        // If nothing matches, a category is built from the channel's first non-blank id, so ids
        // ["", "42"] give id "42". Its title comes from a non-synthetic preferred category, else
        // from the channel, and its protection flag is copied from the channel. The result is null
        // when all ids are blank.
        return channel.categoryIds.firstOrNull { it.isNotBlank() }
            ?.let { categoryId ->
                val label = preferredCategory
                    ?.takeIf { !ParentalControl.isSyntheticLiveCategoryId(it.id) }
                    ?.title
                    ?: channel.title
                LiveCategory(
                    id = categoryId,
                    title = label,
                    isProtected = channel.isProtected,
                )
            }
    }

    /**
     * Pairs the portal category list with its flattened leaves; a hit requires the very same list
     * instance on the host, and a new instance triggers a recompute.
     */
    @Volatile
    private var leavesCache: Pair<List<LiveCategory>, List<LiveCategory>>? = null

    private fun leafCategories(): List<LiveCategory> {
        val categories = host.portalLiveCategories
        leavesCache?.let { if (it.first === categories) return it.second }
        val leaves = LiveBrowseFormatting.flattenLiveLeafCategories(categories)
        leavesCache = categories to leaves
        return leaves
    }

    /**
     * These three fields cache ungatedChannels, keyed by the identities of the channel list and
     * the portal category list.
     */
    private var ungatedFor: List<LiveChannel>? = null
    private var ungatedCategories: List<LiveCategory>? = null
    private var ungatedResult: List<LiveChannel> = emptyList()

    fun ungatedChannels(channels: List<LiveChannel>): List<LiveChannel> {
        // Recomputes when either list reference differs; identical references return the earlier
        // result without re-checking protection.
        if (ungatedFor !== channels || ungatedCategories !== host.portalLiveCategories) {
            ungatedResult = computeUngated(channels)
            ungatedFor = channels
            ungatedCategories = host.portalLiveCategories
        }
        return ungatedResult
    }

    private fun computeUngated(channels: List<LiveChannel>): List<LiveChannel> {
        // With no flagged channels and no portal categories nothing can be filtered, so the input
        // list itself is returned.
        if (channels.none { it.isProtected } && host.portalLiveCategories.isEmpty()) return channels
        // Ids are trimmed and lower-cased with Locale.US here and in the channel check below, so
        // "Kids " and "kids" match.
        val protectedCategoryIds = LiveBrowseFormatting.flattenLiveLeafCategories(host.portalLiveCategories)
            .filter { ParentalControl.isLiveCategoryProtected(it, host.allChannels) }
            .map { it.id.trim().lowercase(Locale.US) }
            .toHashSet()
        // When no category is protected, only each channel's own flag filters it out.
        if (protectedCategoryIds.isEmpty()) return channels.filter { !it.isProtected }
        return channels.filter { channel ->
            !channel.isProtected &&
                channel.categoryIds.none { it.trim().lowercase(Locale.US) in protectedCategoryIds }
        }
    }

    private fun resolveProtectedLiveCategoryForChannel(
        channel: LiveChannel,
        preferredCategory: LiveCategory? = host.selectedLiveCategory,
    ): LiveCategory? {
        val category = resolveLiveScopeCategoryForChannel(channel, preferredCategory)
        // Returns the scope category if it is protected or the channel is flagged. A flagged
        // channel with no scope category gives null, and callers then still gate it through the
        // channel flag.
        return category?.takeIf { isLiveCategoryProtected(it) } ?: category?.takeIf { channel.isProtected }
    }

    /**
     * ParentalControl picks the password from the category, the channel, a lookup of the
     * category's channels and the password stored on the host.
     */
    private fun expectedLiveProtectionPassword(category: LiveCategory?, channel: LiveChannel? = null): String {
        return ParentalControl.expectedLiveProtectionPassword(category, channel, { categoryId ->
            host.liveSection.resolveChannelsForCategory(categoryId)
        }, host.liveParentalPassword)
    }

    private fun livePromptText(category: LiveCategory?, subjectTitle: String?): String {
        // The category wording is used only for a titled, non-group, non-synthetic category;
        // otherwise the prompt names the subject title, which may be null.
        category
            ?.takeIf { !it.isGroup && !ParentalControl.isSyntheticLiveCategoryId(it.id) }
            ?.title
            ?.takeIf { it.isNotBlank() }
            ?.let { categoryTitle -> return host.getString(R.string.live_parental_prompt_category, categoryTitle) }

        return host.getString(R.string.live_parental_prompt_channel, subjectTitle)
    }

    private suspend fun requestLiveProtectionUnlock(
        category: LiveCategory?,
        channel: LiveChannel?,
        subjectTitle: String?,
        rememberUnlock: Boolean,
    ): Boolean {
        // An enabled PIN store replaces the password check entirely. Without it, a blank expected
        // password ends with a status message and false, and no dialog is shown.
        val unlocked = if (ParentalPinStore.isEnabled(host)) {
            ParentalFlows.awaitContentUnlock(host, livePromptText(category, subjectTitle))
        } else {
            val expectedPassword = expectedLiveProtectionPassword(category, channel)
            if (expectedPassword.isBlank()) {
                host.updateStatus(host.getString(R.string.live_parental_missing_password), true)
                return false
            }
            showProtectionUnlockDialog(expectedPassword, livePromptText(category, subjectTitle))
        }
        if (unlocked && rememberUnlock) {
            rememberLiveCategoryUnlocked(category)
        }
        // Both a wrong entry and a cancelled one report the locked status.
        if (!unlocked) {
            host.updateStatus(host.getString(R.string.live_parental_locked_status), true)
        }
        return unlocked
    }

    /**
     * Suspends until the user enters a matching code or backs out, and returns true only when the
     * trimmed entry equals the trimmed expected password. For example "1234" opens a four-digit
     * pad, while "123456789" has nine digits and uses the keyboard dialog.
     */
    suspend fun showProtectionUnlockDialog(expectedPassword: String, message: String): Boolean {
        // Numeric codes of 1-8 digits are entered on the on-screen numpad;
        // any other password uses the keyboard dialog.
        if (expectedPassword.trim().let { it.length in 1..8 && it.all(Char::isDigit) }) {
            return suspendCancellableCoroutine<Boolean> { continuation ->
                val expected = expectedPassword.trim()
                // Cancel, submit and dismiss can all fire, and resuming a continuation twice
                // throws, so finish ignores every call after the first.
                var resumed = false
                fun finish(value: Boolean) {
                    if (resumed) return
                    resumed = true
                    continuation.resume(value)
                }
                val pin = ParentalPinPad(
                    activity = host,
                    heading = host.getString(R.string.live_parental_dialog_title),
                    subheading = message,
                    pinLength = expected.length,
                    onCancel = { finish(false) },
                    onSubmit = { entered, pad ->
                        if (entered == expected) {
                            // A correct code closes the pad before resuming; a wrong code leaves
                            // the pad open and shows an error.
                            pad.close()
                            finish(true)
                        } else {
                            pad.showError(host.getString(R.string.live_parental_password_invalid))
                        }
                    },
                ).show()
                continuation.invokeOnCancellation {
                    runCatching { pin?.close() }
                }
            }
        }
        return suspendCancellableCoroutine { continuation ->
            var resumed = false

            fun finish(value: Boolean) {
                if (resumed) return
                resumed = true
                continuation.resume(value)
            }

            val input = EditText(host).apply {
                setSingleLine(true)
                hint = host.getString(R.string.live_parental_password_hint)
                setHintTextColor(resolveThemeColor(host, R.attr.stbColorTextSoft))
                setTextColor(resolveThemeColor(host, R.attr.stbColorText))
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                imeOptions = EditorInfo.IME_ACTION_DONE
                transformationMethod = PasswordTransformationMethod.getInstance()
            }

            // The positive button gets no listener here; it is attached on show so that a wrong
            // entry does not dismiss the dialog automatically.
            val dialog = host.appDialogBuilder()
                .setTitle(host.dialogStyledText(host.getString(R.string.live_parental_dialog_title), R.attr.stbColorTextSoft))
                .setMessage(host.dialogStyledText(message, R.attr.stbColorTextSoft))
                .setView(host.dialogContentView(input))
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    finish(false)
                }
                .setPositiveButton(R.string.live_parental_unlock_button, null)
                .create()

            // Pressing Done on the keyboard clicks the positive button, so the same validation
            // runs.
            input.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                    true
                } else {
                    false
                }
            }

            dialog.setOnShowListener {
                host.styleAppDialog(dialog)
                // getButton returns the button only after the dialog is shown, which is why the
                // listener is set inside the show listener.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                    val entered = input.text?.toString().orEmpty().trim()
                    when {
                        entered.isBlank() -> {
                            input.error = host.getString(R.string.live_parental_password_blank)
                        }
                        // finish(true) runs before dismiss, so the dismiss listener's
                        // finish(false) is ignored.
                        entered == expectedPassword.trim() -> {
                            finish(true)
                            dialog.dismiss()
                        }
                        else -> {
                            // A wrong entry clears the field so the next attempt starts empty.
                            input.text?.clear()
                            input.error = host.getString(R.string.live_parental_password_invalid)
                        }
                    }
                }
                input.requestFocus()
            }

            // Every other way of closing the dialog, such as cancel or back, resolves as false.
            dialog.setOnDismissListener {
                finish(false)
            }

            // If the waiting coroutine is cancelled, the dialog is taken off screen.
            continuation.invokeOnCancellation {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }

            host.showAppDialog(dialog)
        }
    }

}
