/*
 * Launches the platform speech recognizer once per call and passes the trimmed top transcript to a
 * callback. listen first requires a resolvable recognizer activity and a microphone. It then
 * registers a fresh result launcher under a unique key and launches it, unregistering either when
 * the result arrives or when the launch throws. nextKey is the only state shared between calls.
 */
package com.evnenix.tv.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.view.InputDevice
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.evnenix.tv.AppLogging

/**
 * One-shot Android speech recognition for search fields.
 */
object VoiceSearch {
    /**
     * Incremented by each listen call that passes the availability check, so no two registrations
     * share a key.
     */
    private var nextKey = 0

    /**
     * Used both to probe for a recognizer (with an empty prompt) and to launch, so both target the
     * same action.
     */
    private fun intent(
        prompt: String
    ): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
        putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    /** True when a speech recognizer and a microphone are present. */
    fun available(activity: ComponentActivity): Boolean = runCatching {
        // An exception from either query makes available return false instead of propagating.
        activity.packageManager.queryIntentActivities(intent(""), 0).isNotEmpty() &&
            hasMicrophone(activity)
    }.getOrDefault(false)

    private fun hasMicrophone(
        activity: ComponentActivity
    ): Boolean  {
        if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) return true
        // If the system feature is not declared, any enabled input device that has a microphone
        // still counts.
        return InputDevice.getDeviceIds().any { id ->
            InputDevice.getDevice(id)?.let { it.isEnabled && it.hasMicrophone() } == true
        }
    }

    /**
     * Start recognition. Returns false when voice input is unavailable or the launch
     * fails. The caller decides whether to offer fallback UI.
     */
    fun listen(
        activity: ComponentActivity,
        prompt: String,
        onText: (String) -> Unit
    ): Boolean  {
        if (!available(activity)) return false
        // Declared before register so the callback can reach its own launcher and unregister it.
        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = activity.activityResultRegistry.register(
            "evnenix_voice_search_${nextKey++}",
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
            AppLogging.i(
                "VoiceSearch",
                "voice_search_result ok=${result.resultCode == Activity.RESULT_OK} " +
                    "chars=${text?.length ?: 0}"
            )
            // Cancelled or blank recognitions are logged, but onText is not called.
            if (result.resultCode == Activity.RESULT_OK && !text.isNullOrBlank()) {
                onText(text)
            }
        }
        return runCatching {
            launcher!!.launch(intent(prompt))
            true
        }.onFailure {
            // A failed launch also removes the registration, and listen returns false.
            launcher?.unregister()
            AppLogging.w("VoiceSearch", "voice_search_launch_failed ${it.message}")
        }.getOrDefault(false)
    }
}
