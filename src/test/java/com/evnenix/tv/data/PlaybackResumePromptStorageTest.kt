package com.evnenix.tv.data

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Reopening a film or episode asks "resume or start over" unless Settings › Playback turned it off (J23). */
@RunWith(RobolectricTestRunner::class)
class PlaybackResumePromptStorageTest {
    @Test
    fun promptIsOnUntilSwitchedOff() {
        val context: Context = RuntimeEnvironment.getApplication()
        assertTrue(PlaybackResumePromptStorage.load(context))
        context.getSharedPreferences("evnenix_playback_resume_prompt", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", false).apply()
        assertFalse(PlaybackResumePromptStorage.load(context))
    }
}
