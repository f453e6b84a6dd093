package com.evnenix.tv

import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.databinding.SupportFormBinding
import com.evnenix.tv.network.FeedbackService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The contact form on the Support settings page: name, optional email, category and message,
 * sent through [FeedbackService] with the device line appended. The form goes at the end of
 * the panel's single child (a ScrollView holds only one).
 */
class SupportForm(
    private val activity: ComponentActivity,
    panel: ScrollView,
    private val deviceLine: () -> String,
) {
    private val binding = SupportFormBinding.inflate(activity.layoutInflater, panel.getChildAt(0) as ViewGroup, true)
    private var sending = false

    init {
        binding.supportFormNameEdit.hint = activity.getString(R.string.support_form_name_hint)
        binding.supportFormEmailEdit.hint = activity.getString(R.string.support_form_email_hint)
        binding.supportFormMessageEdit.hint = activity.getString(R.string.support_form_message_hint)
        binding.supportFormCategorySpinner.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            activity.resources.getStringArray(R.array.support_form_categories),
        )
        binding.supportFormSendButton.setText(R.string.support_form_send)
        binding.supportFormStatusText.visibility = View.GONE
        binding.supportFormSendButton.setOnClickListener { send() }
    }

    private fun send() {
        // One request at a time, so a double press does not send the message twice.
        if (sending) return
        val message = binding.supportFormMessageEdit.text?.toString().orEmpty().trim()
        val email = binding.supportFormEmailEdit.text?.toString().orEmpty().trim()
        if (message.isBlank()) {
            say(activity.getString(R.string.support_form_need_message), true)
            binding.supportFormMessageEdit.requestFocus()
            return
        }
        // Email is optional; checked only when something was typed.
        if (email.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            say(activity.getString(R.string.support_form_bad_email), true)
            binding.supportFormEmailEdit.requestFocus()
            return
        }
        // The button stays enabled (sending ignores a second press): a disabled button would hand
        // focus to the settings menu, whose focus switches the page away from the reply.
        sending = true
        say(activity.getString(R.string.support_form_sending), false)
        val name = binding.supportFormNameEdit.text?.toString().orEmpty()
        val category = binding.supportFormCategorySpinner.selectedItem?.toString().orEmpty()
        val full = "$message\n\n\u2014 ${deviceLine()}"
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { FeedbackService.send(name, email, category, full) }
            sending = false
            result.onSuccess { reply ->
                say(reply.ifBlank { activity.getString(R.string.support_form_sent) }, false)
                binding.supportFormMessageEdit.setText("")
            }.onFailure { e ->
                say(activity.getString(R.string.support_form_failed, e.message.orEmpty().ifBlank { "network" }), true)
            }
        }
    }

    private fun say(text: String, error: Boolean) {
        binding.supportFormStatusText.visibility = View.VISIBLE
        binding.supportFormStatusText.text = text
        binding.supportFormStatusText.setTextColor(
            resolveThemeColor(activity, if (error) R.attr.stbColorDanger else R.attr.stbColorTextMuted),
        )
    }
}
