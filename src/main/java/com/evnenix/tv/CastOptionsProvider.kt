package com.evnenix.tv

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

/**
 * Cast configuration. Media notifications open [PlayerActivity].
 */
class CastOptionsProvider : OptionsProvider {
    /**
     * Ending the session also stops the receiver app. Tapping the cast icon shows the Cast dialog
     * (cast-framework 21.2 has no system output switcher to offer). The media session gives system
     * media controls.
     */
    override fun getCastOptions(context: Context): CastOptions {
        // The receiver app is stopped when the session ends.
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setStopReceiverApplicationWhenEndingSession(true)
            .setCastMediaOptions(
                CastMediaOptions.Builder()
                    .setMediaSessionEnabled(true)
                    .setNotificationOptions(
                        NotificationOptions.Builder()
                            .setTargetActivityClassName(PlayerActivity::class.java.name)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Null means no extra session providers, only Cast sessions.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
