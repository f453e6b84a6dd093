/*
 * Builds and runs a support-contact dialog whose content is swapped in place inside one reused
 * container. show() creates the dialog and, once it is visible, opens the screen chosen by
 * startAt. The pick screen leads to the reseller screen or the form, and the reseller screen can
 * open the form with a preset category. The form validates its input, appends the device line, and
 * sends everything through FeedbackService on the IO dispatcher. It then reports progress, success
 * or failure in a status line, and the sending flag blocks repeat submissions while a request is
 * running.
 */
package com.evnenix.tv.main

import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.lifecycleScope

import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.network.FeedbackService
import com.evnenix.tv.model.AppActivationState
import com.evnenix.tv.resolveThemeColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * «Написати до техпідтримки»: спершу вибір шляху (реселер / сайт / інше),
 * далі — форма з ім'ям, поштою, категорією та повідомленням.
 */
class SupportMessageDialog(
    private val activity: ComponentActivity,
    private val state: AppActivationState,
    /** З якого екрана відкривати діалог */
    private val startAt: Start = Start.PICK,
    /** Рядок з даними пристрою, що дописується в кінець повідомлення */
    private val deviceLine: () -> String
) {
    /**
     * Selects the first screen: PICK and RESELLER open those screens, while SITE and OTHER go
     * straight to the form with their own lead text and no preset category.
     */
    enum class Start { PICK, RESELLER, SITE, OTHER }

    /**
     * Colours are resolved once, at construction, from the activity's theme rather than from the
     * wrapped dialog context.
     */
    private val themeResId = AppLook.dialogTheme(activity)
    private val ctx = ContextThemeWrapper(activity, themeResId)
    private val textColor = activity.resolveThemeColor(R.attr.stbColorText)
    private val soft = activity.resolveThemeColor(R.attr.stbColorTextSoft)
    private val muted = activity.resolveThemeColor(R.attr.stbColorTextMuted)
    private val badgeText = activity.resolveThemeColor(R.attr.stbColorBadgeText)
    private val danger = activity.resolveThemeColor(R.attr.stbColorDanger)

    /**
     * This is the only child of the ScrollView; each screen replaces its contents through swap(),
     * so the dialog and its buttons are never rebuilt.
     */
    private val container = FrameLayout(ctx)
    /**
     * It is assigned only in show(), so every screen method, which calls dialog.setTitle, must run
     * after show().
     */
    private lateinit var dialog: AlertDialog
    /**
     * It is true from a valid send click until the coroutine gets a result, and further clicks are
     * ignored while it is set.
     */
    private var sending = false

    fun show() {
        val scroll = ScrollView(ctx).apply {
            addView(container, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The padding sits on the ScrollView, so it is shared by every screen swapped into the
            // container.
            setPadding(dp(24), dp(4), dp(24), dp(8))
        }

        dialog = AppDialogBuilder(ctx, themeResId)
            .setTitle(R.string.support_pick_title)
            .setView(scroll)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // Dialog buttons exist only after the dialog is shown, so their colouring and the first
        // screen both wait for this listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                ?.setTextColor(soft)
            when (startAt) {
                Start.PICK -> showPick()
                Start.RESELLER -> showReseller()
                Start.SITE -> showForm(R.string.support_form_lead_site, null)
                Start.OTHER -> showForm(R.string.support_form_lead_other, null)
            }
        }
        dialog.show()
    }

    /** Екран вибору: через кого звертатися по допомогу. */
    private fun showPick() {
        // The title is reset on each screen because all screens share the one dialog.
        dialog.setTitle(activity.getString(R.string.support_pick_title))
        val layout = column()
        layout.addView(paragraph(R.string.support_pick_body, muted, 14f))

        val reseller = option(R.string.support_pick_reseller_title, R.string.support_pick_reseller_body) {
            showReseller()
        }
        layout.addView(reseller, rowParams(14))
        layout.addView(option(R.string.support_pick_site_title, R.string.support_pick_site_body) {
            showForm(R.string.support_form_lead_site, null)
        }, rowParams(10))
        layout.addView(option(R.string.support_pick_other_title, R.string.support_pick_other_body) {
            showForm(R.string.support_form_lead_other, null)
        }, rowParams(10))

        swap(layout)
        // This gives initial focus to the first option so a focus-based navigator starts on it.
        reseller.requestFocus()
    }

    /** Екран реселера: контакт, якщо відомий, і перехід до звіту про помилку застосунку. */
    private fun showReseller() {
        dialog.setTitle(activity.getString(R.string.support_reseller_title))
        val layout = column()
        layout.addView(paragraph(R.string.support_reseller_lead, soft, 14f))

        val points = paragraph(R.string.support_reseller_points, muted, 13f)
        points.setLineSpacing(0f, 1.25f)
        layout.addView(points, rowParams(12))

        // The contact is trimmed, and a blank or whitespace-only value falls through to the
        // "unknown" paragraph.
        val contact = state.resellerContact.trim()
        val contactView = if (contact.isNotBlank()) {
            TextView(ctx).apply {
                setTextColor(textColor)
                textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                text = activity.getString(R.string.support_reseller_known, contact)
                // The text is selectable so the user can copy the contact.
                setTextIsSelectable(true)
            }
        } else {
            paragraph(R.string.support_reseller_unknown, muted, 13f)
        }
        layout.addView(contactView, rowParams(12))

        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val back = outlineButton(R.string.support_back) { showPick() }
        row.addView(back, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)))
        // Категорію у формі обираємо за назвою з масиву категорій.
        row.addView(accentButton(R.string.support_reseller_app_button) {
            // If the string is absent from the categories array, indexOf yields -1 and the spinner
            // keeps its default first entry.
            showForm(R.string.support_form_lead_app, "Bug report")
        }, LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(10) })
        layout.addView(row, rowParams(16))

        swap(layout)
        back.requestFocus()
    }

    /** Форма звернення: ім'я, пошта (необов'язкова), категорія, повідомлення. */
    private fun showForm(leadRes: Int, presetCategory: String?) {
        dialog.setTitle(activity.getString(R.string.support_form_title))
        val layout = column()
        layout.addView(paragraph(leadRes, muted, 14f))

        val name = field(R.string.support_form_name_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        layout.addView(name, rowParams(12))

        val email = field(R.string.support_form_email_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        layout.addView(email, rowParams(8))

        val categories = activity.resources.getStringArray(R.array.support_form_categories)
        val spinner = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, categories)
            setBackgroundResource(R.drawable.bg_field)
            isFocusable = true
            setPadding(dp(12), dp(6), dp(12), dp(6))
        }
        if (presetCategory != null) {
            // An index of -1 is filtered out here, so a preset with no match leaves the selection
            // unchanged.
            categories.indexOf(presetCategory).takeIf { it >= 0 }?.let { spinner.setSelection(it) }
        }
        // The height is fixed at 48dp instead of the wrap_content from rowParams.
        layout.addView(spinner, rowParams(8).apply { height = dp(48) })

        val message = field(R.string.support_form_message_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).apply {
            // field() makes every EditText single-line, so this is turned off again after the fact
            // for multi-line input to work.
            setSingleLine(false)
            minLines = 3
            maxLines = 6
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
        }
        layout.addView(message, rowParams(8).apply { height = ViewGroup.LayoutParams.WRAP_CONTENT })

        val status = TextView(ctx).apply {
            setTextColor(muted)
            textSize = 13f
            // The status line stays hidden until say() first shows it.
            visibility = View.GONE
        }
        layout.addView(status, rowParams(8))

        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        row.addView(outlineButton(R.string.support_back) { showPick() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)))
        // The click action is left empty here and set below, because the real handler needs both
        // this button and the status view.
        val send = accentButton(R.string.support_form_send) { }
        row.addView(send, LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(10) })
        layout.addView(row, rowParams(14))

        send.setOnClickListener {
            if (sending) return@setOnClickListener
            // The message is trimmed, so whitespace alone counts as blank and is rejected.
            val text = message.text?.toString().orEmpty().trim()
            val mail = email.text?.toString().orEmpty().trim()
            // The message is checked before the email, so an empty message is reported even when
            // the email is also invalid.
            if (text.isBlank()) {
                say(status, activity.getString(R.string.support_form_need_message), true)
                message.requestFocus()
                return@setOnClickListener
            }
            // An empty email is accepted; a non-empty one must match the whole of
            // Patterns.EMAIL_ADDRESS.
            if (mail.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                say(status, activity.getString(R.string.support_form_bad_email), true)
                email.requestFocus()
                return@setOnClickListener
            }
            sending = true
            // The button is re-enabled only on failure; after a success it stays disabled.
            send.isEnabled = false
            say(status, activity.getString(R.string.support_form_sending), false)

            // deviceLine is called on each send; for example, text "Hi" and a device line "TV x"
            // give "Hi\n\n— TV x".
            val full = "$text\n\n\u2014 ${deviceLine()}"
            val chosen = spinner.selectedItem?.toString().orEmpty()
            // The name is sent as typed, untrimmed, and may be empty.
            val who = name.text?.toString().orEmpty()
            // The coroutine starts on the activity's lifecycle scope on the main thread, runs only
            // the network call on IO, and comes back to the main thread to update the views.
            activity.lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    FeedbackService.send(who, mail, chosen, full)
                }
                sending = false
                result.onSuccess { reply ->
                    say(status, reply.ifBlank { activity.getString(R.string.support_form_sent) }, false)
                    // Only the message is cleared, so the name, email and category stay for
                    // another submission.
                    message.setText("")
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let {
                        // The cancel button is relabelled as close and takes focus, and it still
                        // just dismisses the dialog.
                        it.setText(R.string.support_close)
                        it.requestFocus()
                    }
                }
                result.onFailure { e ->
                    send.isEnabled = true
                    // A null or blank exception message is replaced by the word "network" in the
                    // failure text.
                    say(status, activity.getString(R.string.support_form_failed,
                        (e.message ?: "").ifBlank { "network" }), true)
                }
            }
        }

        swap(layout)
        // Focus starts on the name field, the first input on the form.
        name.requestFocus()
    }

    private fun swap(v: View) {
        // Removing the old screen first keeps exactly one child in the FrameLayout.
        container.removeAllViews()
        container.addView(v, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun column() = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    private fun rowParams(topDp: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(topDp) }

    private fun paragraph(res: Int, color: Int, size: Float) = TextView(ctx).apply {
        setTextColor(color)
        textSize = size
        setText(res)
        // This adds 2dp of extra spacing between lines, with the multiplier left at 1.
        setLineSpacing(dp(2).toFloat(), 1f)
    }

    /** Пункт вибору: заголовок і пояснення, весь рядок клікабельний. */
    private fun option(titleRes: Int, bodyRes: Int, onPick: () -> Unit): View {
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // It is focusable and clickable so the whole row, not just its text, reacts to focus
            // and selection.
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.bg_list_item)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnClickListener { onPick() }
        }
        layout.addView(TextView(ctx).apply {
            setTextColor(textColor)
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setText(titleRes)
        })
        layout.addView(TextView(ctx).apply {
            setTextColor(muted)
            textSize = 12.5f
            setText(bodyRes)
        }, rowParams(3))
        return layout
    }

    private fun field(hintRes: Int, inputType: Int) = EditText(ctx).apply {
        hint = activity.getString(hintRes)
        setHintTextColor(muted)
        setTextColor(textColor)
        textSize = 15f
        this.inputType = inputType
        // Every field is single-line by default; callers that need several lines must undo this.
        isSingleLine = true
        setBackgroundResource(R.drawable.bg_field)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        minHeight = dp(46)
    }

    private fun accentButton(res: Int, onClick: () -> Unit) = Button(ctx).apply {
        setText(res)
        isAllCaps = false
        setTextColor(badgeText)
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setBackgroundResource(R.drawable.bg_button_accent)
        setPadding(dp(16), 0, dp(16), 0)
        setOnClickListener { onClick() }
    }

    private fun outlineButton(res: Int, onClick: () -> Unit) = Button(ctx).apply {
        setText(res)
        isAllCaps = false
        setTextColor(textColor)
        setBackgroundResource(R.drawable.bg_button)
        setPadding(dp(18), 0, dp(18), 0)
        setOnClickListener { onClick() }
    }

    /** Показує статусний рядок; помилки — кольором небезпеки. */
    private fun say(view: TextView, message: String, error: Boolean) {
        // This also unhides the status line, which the form creates as GONE.
        view.visibility = View.VISIBLE
        view.text = message
        view.setTextColor(if (error) danger else muted)
    }

    /**
     * The value is scaled by screen density and truncated; for example, at density 1.5, dp(24) is
     * 36 and dp(3) is 4.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
}
