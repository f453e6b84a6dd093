/*
 * Runs the shared download manager from VideoDownloads as a foreground service and builds its
 * progress notification on each refresh. The notification is titled after the download in
 * progress, or the first download when none is running, and falls back to a fixed string. No
 * scheduler is supplied, and when the foreground time limit is hit, all downloads are paused and
 * the service stops.
 */
package com.evnenix.tv.download

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R

/** Foreground service driving [VideoDownloads.manager]; shows a progress notification. */
class VideoDownloadService : DownloadService(
    FOREGROUND_NOTIFICATION_ID,
    1_000L,
    CHANNEL_ID,
    R.string.downloads_channel_name,
    0,
) {

    private companion object {
        const val CHANNEL_ID = "video_downloads"
        /**
         * Fixed id, so every refresh replaces one notification instead of posting new ones.
         */
        const val FOREGROUND_NOTIFICATION_ID = 4711
    }

    /**
     * Built on first use, after the service has its context.
     */
    private val notificationHelper: DownloadNotificationHelper by lazy {
        DownloadNotificationHelper(this, CHANNEL_ID)
    }

    /**
     * Same instance that VideoDownloads reads from, so the service and the index queries see one
     * state.
     */
    override fun getDownloadManager(): DownloadManager = VideoDownloads.manager(this)

    // Called when the foreground service time limit is reached: pause downloads and stop.
    override fun onTimeout(startId: Int, fgsType: Int) {
        // This is a manager-wide pause, not a per-download stop reason;
        // VideoDownloads.resumePending later lifts it.
        VideoDownloads.manager(this).pauseDownloads()
        stopSelf()
    }

    override fun getScheduler(): Scheduler? = null

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across refreshes.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // For [queued A, downloading B], B is chosen; if all are queued, A is chosen; an empty
        // list yields null and the default title.
        val active = downloads.find { it.state == Download.STATE_DOWNLOADING } ?: downloads.firstOrNull()
        val title = active?.let { VideoDownloads.meta(it)?.title }
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.downloads_notification_title)
        return notificationHelper.buildProgressNotification(
            this,
            R.drawable.ic_download,
            contentIntent,
            title,
            downloads,
            notMetRequirements,
        )
    }
}
