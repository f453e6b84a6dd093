/*
 * Runs the parent-side dialogs for the parental feature: verifying a parent, choosing and
 * confirming a PIN, turning the feature on or off, changing the PIN or the biometric switch, the
 * forgot-PIN path, and answering PIN-reset requests from other devices. Verification tries
 * ParentalBiometric first when it is armed and available, otherwise the ParentalPinPad, and
 * reports through a callback. After a successful check, each state change writes to
 * ParentalPinStore and then starts ParentalSync.syncInBackground. Because this is an object,
 * askedApprovalId and resetNoticeShowing are shared by every activity that calls in. Local guard
 * flags keep each result callback from firing more than once.
 */
package com.evnenix.tv.main

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.view.ContextThemeWrapper
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLogging
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.min

/**
 * The parent-facing flows: checking a parent's credential, setting up,
 * changing and turning off the parental PIN, and answering PIN reset
 * requests from other devices.
 */
internal object ParentalFlows {
    private const val TAG = "EvneNixParental"

    /**
     * A finishing or destroyed activity must not open dialogs; onUi and offerPendingApproval check
     * this.
     */
    private fun alive(activity: Activity): Boolean =
        !activity.isFinishing && !activity.isDestroyed

    /** Runs [work] on a fresh thread; a failure is only logged. */
    private fun background(activity: Activity, work: () -> Unit) {
        // A plain named thread, not a pool. runCatching catches every Throwable from work, so a
        // failure is logged by its message and never reaches the caller.
        Thread({
            runCatching { work() }.onFailure {
                AppLogging.w(TAG, "background_failed ${it.message}")
            }
        }, "parental").start()
    }

    /** Runs [block] on the UI thread, unless the activity is gone by then. */
    private fun onUi(activity: Activity, block: () -> Unit) {
        // The check runs when the posted block executes, not when it is posted, so an activity
        // closed during a network call is skipped.
        activity.runOnUiThread {
            if (alive(activity)) block()
        }
    }

    /* ---------- verification ---------- */

    /**
     * Resolves true straight away when the feature is off. Otherwise the
     * biometric check comes first when armed, with the PIN pad as fallback;
     * a failed or cancelled prompt resolves false.
     */
    fun verifyParent(
        activity: Activity,
        title: String,
        subtitle: String,
        allowForgot: Boolean = true,
        onResult: (Boolean) -> Unit
    ) {
        // Resolves true synchronously, before any UI is shown, so callers cannot tell this case
        // apart from a real check.
        if (!ParentalPinStore.isEnabled(activity)) {
            onResult(true)
            return
        }
        // Both the stored switch and current device availability are required. A biometric that
        // later becomes unavailable falls through to the PIN pad.
        if (ParentalPinStore.biometricOn(activity) && ParentalBiometric.available(activity)) {
            ParentalBiometric.authenticate(
                activity,
                title = title,
                subtitle = subtitle,
                onSuccess = { onResult(true) },
                onFallback = { pinVerify(activity, title, subtitle, allowForgot, onResult) },
                onCancel = { onResult(false) }
            )
            // Without this return the PIN pad would also open on top of the biometric prompt.
            return
        }
        pinVerify(activity, title, subtitle, allowForgot, onResult)
    }

    /**
     * Shows the PIN pad and maps each ParentalPinStore verdict to pad feedback. The pad stays open
     * until the PIN is correct or the user leaves.
     */
    private fun pinVerify(
        activity: Activity,
        title: String,
        subtitle: String,
        allowForgot: Boolean,
        onResult: (Boolean) -> Unit
    ) {
        // The pad has several exits (footnote, cancel, submit). This flag makes only the first one
        // reach onResult, so a cancel reported after the footnote answer is ignored.
        var answered = false
        fun answer(ok: Boolean) {
            if (answered) return
            answered = true
            onResult(ok)
        }
        val pad = ParentalPinPad(
            activity = activity,
            heading = title,
            subheading = subtitle,
            footnote = if (allowForgot) activity.getString(R.string.parental_forgot_pin) else null,
            onFootnote = if (allowForgot) ({
                // The caller gets false before the forgot dialog opens. forgot runs with its
                // default no-op onReset, so a reset there never calls back into this caller.
                answer(false)
                forgot(activity)
            }) else null,
            onCancel = { answer(false) },
            onSubmit = { pin, pad ->
                when (val verdict = ParentalPinStore.verify(activity, pin)) {
                    is ParentalPinStore.Verdict.Ok -> {
                        // The pad closes before the answer so that any next UI the caller opens,
                        // such as choosePin in changePin, is not stacked under it.
                        pad.close()
                        answer(true)
                    }
                    is ParentalPinStore.Verdict.Wrong -> {
                        // A wrong PIN keeps the pad open. The plural form and the count both come
                        // from triesBeforePause, so 2 selects the "2 tries" form. A Paused verdict
                        // hands secondsLeft to the pad instead.
                        pad.showError(
                            activity.resources.getQuantityString(
                                R.plurals.parental_pin_wrong,
                                verdict.triesBeforePause,
                                verdict.triesBeforePause
                            )
                        )
                    }
                    is ParentalPinStore.Verdict.Paused -> pad.pauseFor(verdict.secondsLeft)
                }
            }
        )
        // Nothing is shown until here; every result arrives later through the callbacks above.
        pad.show()
    }

    /**
     * Suspending [verifyParent] for the content-unlock gate.
     */
    suspend fun awaitContentUnlock(activity: Activity, subject: String): Boolean =
        suspendCancellableCoroutine { cont ->
            verifyParent(
                activity,
                title = activity.getString(R.string.parental_unlock_title),
                subtitle = subject
            ) { ok -> if (cont.isActive) cont.resume(ok) }
        }

    /* ---------- lifecycle: set up / change / turn off ---------- */

    /**
     * Ask for a PIN twice, then hand the chosen PIN back. Used for both
     * first-time setup and changing the PIN.
     */
    fun choosePin(activity: Activity, title: String, onPin: (String) -> Unit, onCancel: () -> Unit = {}) {
        // Holds the first entry. Null means the pad is on its first round, and a non-null value
        // means the next submit is the confirmation.
        var first: String? = null
        val pad = ParentalPinPad(
            activity = activity,
            heading = title,
            subheading = activity.getString(R.string.parental_create_sub),
            onCancel = { onCancel() },
            onSubmit = { pin, pad ->
                val held = first
                if (held == null) {
                    // First round: keep the PIN and reuse the same pad with the confirm texts.
                    first = pin
                    pad.restart(
                        activity.getString(R.string.parental_confirm_title),
                        activity.getString(R.string.parental_confirm_sub)
                    )
                } else if (held == pin) {
                    // Both entries match: for example, 1234 then 1234 closes the pad and hands
                    // back 1234.
                    pad.close()
                    onPin(pin)
                } else {
                    // Mismatch, for example 1234 then 1243: the flow starts over from the first
                    // entry, not just the confirmation.
                    first = null
                    pad.restart(
                        title,
                        activity.getString(R.string.parental_create_sub)
                    )
                    // The error is set after restart, so it is the message shown on the restarted
                    // pad.
                    pad.showError(activity.getString(R.string.parental_pin_mismatch))
                }
            }
        )
        pad.show()
    }

    /**
     * First-time setup: choose a PIN, then, where the device supports it,
     * offer to switch with biometrics as well.
     */
    fun setUp(activity: Activity, onDone: (Boolean) -> Unit) {
        // Cancelling either PIN round reports false and stores nothing.
        choosePin(activity, activity.getString(R.string.parental_create_title), onPin = { pin ->
            val record = ParentalPinStore.makeRecord(pin)
            if (ParentalBiometric.available(activity)) {
                // Dismissing this dialog counts as "no" in ask, so setup still finishes, with the
                // PIN only.
                ask(
                    activity,
                    title = "${ParentalBiometric.switchLabel(activity)}?",
                    message = activity.getString(R.string.parental_biometric_offer),
                    yes = activity.getString(R.string.parental_biometric_offer_yes),
                    no = activity.getString(R.string.parental_biometric_offer_no)
                ) { useIt ->
                    finishSetUp(activity, record, useBiometric = useIt, onDone)
                }
            } else {
                finishSetUp(activity, record, useBiometric = false, onDone)
            }
        }, onCancel = { onDone(false) })
    }

    /**
     * Order matters: the record is stored before the sync starts, so the sync carries the new
     * state, and onDone(true) comes last.
     */
    private fun finishSetUp(activity: Activity, record: String, useBiometric: Boolean, onDone: (Boolean) -> Unit) {
        ParentalPinStore.enable(activity, record, useBiometric)
        ParentalSync.syncInBackground(activity)
        Toast.makeText(activity, R.string.parental_turned_on, Toast.LENGTH_SHORT).show()
        onDone(true)
    }

    /**
     * The current credential must be checked first. If biometrics are armed, a biometric success
     * is enough to reach the new-PIN step.
     */
    fun changePin(activity: Activity, onDone: (Boolean) -> Unit) {
        verifyParent(
            activity,
            title = activity.getString(R.string.parental_change_pin),
            subtitle = activity.getString(R.string.parental_enter_current)
        ) { ok ->
            if (!ok) {
                // A failed or cancelled check ends here; no PIN pad opens.
                onDone(false)
                return@verifyParent
            }
            // Cancelling the new PIN leaves the old one in place and reports false.
            choosePin(activity, activity.getString(R.string.parental_new_pin_title), onPin = { pin ->
                ParentalPinStore.changePin(activity, ParentalPinStore.makeRecord(pin))
                ParentalSync.syncInBackground(activity)
                Toast.makeText(activity, R.string.parental_pin_changed, Toast.LENGTH_SHORT).show()
                onDone(true)
            }, onCancel = { onDone(false) })
        }
    }

    /**
     * onDone always receives the check result; storage and sync change only on success.
     */
    fun turnOff(activity: Activity, onDone: (Boolean) -> Unit) {
        verifyParent(
            activity,
            title = activity.getString(R.string.parental_turn_off_title),
            subtitle = activity.getString(R.string.parental_turn_off_sub)
        ) { ok ->
            if (ok) {
                // Disable, then sync, so other devices learn the feature is off.
                ParentalPinStore.disable(activity)
                ParentalSync.syncInBackground(activity)
                Toast.makeText(activity, R.string.parental_turned_off, Toast.LENGTH_SHORT).show()
            }
            onDone(ok)
        }
    }

    /**
     * Changing the biometric switch always asks for the PIN itself, never
     * for the biometric check.
     */
    fun setBiometric(activity: Activity, on: Boolean, onDone: (Boolean) -> Unit) {
        // pinVerify is called directly, bypassing the isEnabled shortcut in verifyParent.
        pinVerify(
            activity,
            ParentalBiometric.switchLabel(activity),
            activity.getString(R.string.parental_enter_pin_to_change),
            allowForgot = true
        ) { ok ->
            if (ok) {
                // The switch is written only after a correct PIN.
                ParentalPinStore.setBiometric(activity, on)
                ParentalSync.syncInBackground(activity)
            }
            onDone(ok)
        }
    }

    /* ---------- forgot PIN ---------- */

    fun forgot(activity: Activity, onReset: () -> Unit = {}) {
        // Choosing to set a new PIN clears the reset notice first, so offerPendingApproval will
        // not show it again. onReset then runs after setUp ends, whether or not setup succeeded.
        ParentalForgotDialog(activity, onReset = onReset, onResetSetUp = {
            ParentalApprovals.resetNotice = false
            setUp(activity) { onReset() }
        }).show()
    }

    /* ---------- another device is asking ---------- */

    /** Id of the request already offered on this screen. */
    private var askedApprovalId: String = ""

    /**
     * If another device asked for a PIN reset, ask here too, and approve only
     * after a local check on this device.
     */
    fun offerPendingApproval(activity: Activity) {
        // Every call first gives the reset notice a chance to show, then offers at most one
        // pending request.
        if (!alive(activity)) return
        // The reset notice comes first, whether or not a request is pending.
        showResetNoticeIfAny(activity)
        // Skips the request already offered here; an empty id means none is outstanding. With no
        // other request pending, nothing is shown.
        val req = ParentalApprovals.pending.firstOrNull { it.id != askedApprovalId } ?: return
        // Recorded before the dialog opens, so repeated calls do not stack a second dialog for the
        // same request.
        askedApprovalId = req.id
        // A blank device name is replaced with a generic label.
        val deviceName = req.deviceName.ifBlank {
            activity.getString(R.string.settings_device_update_qr_other_device)
        }
        val dialogTheme = AppLook.dialogTheme(activity)
        // Separates button answers from a dismissal without an answer, which the dismiss listener
        // relies on.
        var answered = false
        val dialog = AppDialogBuilder(ContextThemeWrapper(activity, dialogTheme), dialogTheme).apply {
            setTitle(R.string.parental_approve_title)
            setMessage(activity.getString(R.string.parental_approve_message, deviceName))
            setPositiveButton(R.string.parental_approve_yes) { _, _ ->
                answered = true
                // Approving needs a local check on this device first; nothing is sent yet.
                confirmAndApprove(activity, req)
            }
            setNegativeButton(R.string.parental_approve_no) { _, _ ->
                answered = true
                // Denying is sent at once, with no local check.
                send(activity, req, approved = false)
            }
            // "Later" counts as an answer, so this id stays recorded and the request is not
            // offered again until another id replaces it or a failed check clears it.
            setNeutralButton(R.string.parental_approve_later) { _, _ -> answered = true }
        }.create()
        // Dismissed without an answer: the request may be offered again.
        dialog.setOnDismissListener { if (!answered) askedApprovalId = "" }
        // styleButtons gives focus to the positive button; focus then moves to the negative
        // button, so a stray confirm press denies rather than approves.
        dialog.setOnShowListener {
            styleButtons(activity, dialog)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(
                resolveThemeColor(activity, R.attr.stbColorTextSoft)
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
        }
        // The dialog appears only through showRounded, which applies the rounded window after
        // show.
        showRounded(activity, dialog)
    }

    /**
     * Only confirm when this device can check. EvneNix PIN first if enabled;
     * otherwise the device lock where it is secure. If neither exists, refuse.
     */
    private fun confirmAndApprove(activity: Activity, req: ParentalApprovals.Request) {
        // Texts shared by both check paths and by the refusal message.
        val title = activity.getString(R.string.parental_approve_title)
        val sub = activity.getString(R.string.parental_approve_confirm_sub)
        if (ParentalPinStore.isEnabled(activity)) {
            // The forgot link is hidden here, since a reset could not confirm this approval. A
            // failed check clears the id so the request can be offered again.
            verifyParent(activity, title, sub, allowForgot = false) { ok ->
                if (ok) send(activity, req, approved = true) else askedApprovalId = ""
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && deviceIsSecure(activity)) {
            // Used only when the feature is off. It needs API Q and a secure keyguard, so a swipe
            // or no lock never counts.
            confirmDeviceLock(activity, title, sub) { ok ->
                if (ok) send(activity, req, approved = true) else askedApprovalId = ""
            }
        } else {
            // With no way to check locally the approval is refused, and the request stays
            // offerable.
            askedApprovalId = ""
            tell(activity, title, activity.getString(R.string.parental_approve_needs_lock))
        }
    }

    /** Secure screen lock only. */
    private fun deviceIsSecure(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
            ?.isDeviceSecure == true

    /**
     * Ask for the device lock (or a biometric) through the system prompt.
     * The result is delivered once, on the UI thread; a prompt that cannot
     * be shown resolves false.
     */
    private fun confirmDeviceLock(
        activity: Activity,
        title: String,
        subtitle: String,
        onResult: (Boolean) -> Unit
    ) {
        // Older releases resolve false at once; this mirrors the caller's own version check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onResult(false)
            return
        }
        // Error and success callbacks, or a throw after one of them, must not produce a second
        // result.
        var done = false
        fun finish(ok: Boolean) {
            if (done) return
            done = true
            // The result is always posted to the UI thread, even when finish already runs there.
            activity.runOnUiThread { onResult(ok) }
        }
        // The prompt's title and subtitle match the approval dialog.
        val builder = BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setSubtitle(subtitle)
        // From API R, weak biometrics or the device credential are accepted. Below R, the
        // deprecated credential switch is the only way to allow the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
        } else {
            @Suppress("DEPRECATION")
            builder.setDeviceCredentialAllowed(true)
        }
        // A build or authenticate call that throws, for example with no usable authenticator,
        // resolves false instead of crashing.
        runCatching {
            builder.build()
                .authenticate(
                    CancellationSignal(),
                    activity.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Only success and error are handled. A single failed attempt leaves the
                        // system prompt open for another try.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                            finish(true)
                        }

                        // Covers user cancel, lockout and similar errors alike: all resolve false.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                            finish(false)
                        }
                    }
                )
        }.onFailure { finish(false) }
    }

    /**
     * Reports the parent's answer to the server, then removes the request locally and shows the
     * outcome.
     */
    private fun send(activity: Activity, req: ParentalApprovals.Request, approved: Boolean) {
        // Only the application context goes into the network call on the background thread.
        val context = activity.applicationContext
        background(activity) {
            // A blocking call; it runs on the background thread.
            val reply = ParentalSync.approve(context, req.id, approved)
            onUi(activity) {
                // Removed whether or not the server accepted the answer. If the activity is
                // already gone, onUi skips this removal too.
                ParentalApprovals.remove(req.id)
                val message = when {
                    // A server failure shows its own message, or a generic network error when that
                    // message is blank.
                    !reply.ok -> reply.message.ifBlank { activity.getString(R.string.parental_network_error) }
                    approved -> activity.getString(R.string.parental_approve_done)
                    else -> activity.getString(R.string.parental_deny_done)
                }
                // A long toast, since this outcome may arrive well after the dialog closed.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Stops a second notice dialog from opening while one is on screen; cleared when it is
     * answered or dismissed.
     */
    private var resetNoticeShowing = false

    /**
     * A reset replaces the parents' credential and turns the feature off.
     * Tell the parent here, with the option to set a new PIN on the spot.
     */
    fun showResetNoticeIfAny(activity: Activity, onDone: () -> Unit = {}) {
        // Shows nothing when there is no notice, one is already open, or the activity is gone.
        if (!ParentalApprovals.resetNotice || resetNoticeShowing || !alive(activity)) return
        // Cleared before asking, so the notice is shown only once.
        ParentalApprovals.resetNotice = false
        // Set before ask, so a repeat call made while the dialog is opening also returns early.
        resetNoticeShowing = true
        ask(
            activity,
            title = activity.getString(R.string.parental_reset_notice_title),
            message = activity.getString(R.string.parental_reset_notice_message),
            yes = activity.getString(R.string.parental_reset_notice_set),
            no = activity.getString(R.string.parental_reset_notice_later)
        ) { wantsSetUp ->
            resetNoticeShowing = false
            // Choosing "set" goes straight into first-time setup; onDone runs whatever setUp
            // reports.
            if (wantsSetUp) setUp(activity, onDone = { onDone() })
        }
    }

    /**
     * A yes/no dialog reporting exactly one boolean. Back or an outside tap counts as no.
     */
    fun ask(
        activity: Activity,
        title: String,
        message: String,
        yes: String,
        no: String,
        onAnswer: (Boolean) -> Unit
    ) {
        val dialogTheme = AppLook.dialogTheme(activity)
        var answered = false
        // A button press also dismisses the dialog, so without this guard the dismiss listener
        // would report a second, false answer.
        fun answer(ok: Boolean) {
            if (answered) return
            answered = true
            onAnswer(ok)
        }
        val dialog = AppDialogBuilder(ContextThemeWrapper(activity, dialogTheme), dialogTheme)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yes) { _, _ -> answer(true) }
            .setNegativeButton(no) { _, _ -> answer(false) }
            .create()
        // Catches dismissals that bypass the buttons. After a button press, the guard ignores this
        // call.
        dialog.setOnDismissListener { answer(false) }
        // Button styling needs the buttons created, which is only true once the dialog is shown.
        dialog.setOnShowListener {
            styleButtons(activity, dialog)
        }
        showRounded(activity, dialog)
    }

    /**
     * A one-button notice with no result callback; the OK button has no listener and only closes
     * the dialog.
     */
    fun tell(activity: Activity, title: String, message: String) {
        val dialogTheme = AppLook.dialogTheme(activity)
        val dialog = AppDialogBuilder(ContextThemeWrapper(activity, dialogTheme), dialogTheme)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        dialog.setOnShowListener {
            styleButtons(activity, dialog)
        }
        showRounded(activity, dialog)
    }

    /**
     * Caps the width at 420 dp but keeps a 32 dp margin: at density 2 on a 1920 px screen this is
     * min(1856, 840) = 840 px, and on a 720 px screen it is min(656, 840) = 656 px.
     */
    private fun showRounded(activity: Activity, d: AlertDialog) {
        // The window is configured only after show, so the width and background set below take
        // effect on the visible dialog.
        d.show()
        val density = activity.resources.displayMetrics.density
        d.window?.apply {
            setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_dialog_rounded))
            setLayout(
                min(activity.resources.displayMetrics.widthPixels - (32 * density).toInt(), (420 * density).toInt()),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Positive takes the accent color and negative the soft text color. Callers that want a
     * different default focus change it after this runs.
     */
    private fun styleButtons(activity: Activity, d: AlertDialog) {
        d.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.setTextColor(resolveThemeColor(activity, R.attr.stbColorAccent))
        d.getButton(AlertDialog.BUTTON_NEGATIVE)
            ?.setTextColor(resolveThemeColor(activity, R.attr.stbColorTextSoft))
        // Focus starts on the positive button.
        d.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }
}
