package com.evnenix.tv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps [CastRelay] serving while a TV plays from it: a foreground service whose notice names
 * the TV and what it plays. For a DLNA TV it also follows the renderer (paused or playing, and
 * how far a film has got) and offers Stop, which ends playback on the TV and the relay.
 */
class CastRelayService : Service() {

    private var poller: HandlerThread? = null
    private var pollHandler: Handler? = null

    private val poll = object : Runnable {
        override fun run() {
            val control = dlnaControlUrl
            if (control.isBlank()) return
            DlnaCast.position(control)?.let { (position, duration) ->
                positionMs = position
                if (dlnaDurationMs <= 0L && duration > 0L) dlnaDurationMs = duration
            }
            paused = DlnaCast.transportState(control) == "PAUSED_PLAYBACK"
            refresh()
            pollHandler?.postDelayed(this, POLL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.cast_channel_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
        poller = HandlerThread("cast-relay-notice").also { it.start() }
        pollHandler = Handler(poller!!.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notice(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
        )
        if (intent?.action == ACTION_STOP) {
            AppLogging.i("CastRelay", "relay_notice_stop device=$device")
            val control = dlnaControlUrl
            // The TV is told on the worker thread (a blocking SOAP call); the relay stops here.
            if (control.isNotBlank()) pollHandler?.post { runCatching { DlnaCast.stop(control) } }
            CastRelay.stop()
            return START_NOT_STICKY
        }
        pollHandler?.removeCallbacks(poll)
        pollHandler?.post(poll)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = null
        pollHandler?.removeCallbacks(poll)
        poller?.quitSafely()
        super.onDestroy()
    }

    private fun notice() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher_monochrome)
        .setContentTitle(dlnaTitle.ifBlank { getString(R.string.cast_notification_title) })
        .setContentText(
            line.ifBlank {
                if (device.isNotBlank()) getString(R.string.player_cast_connected, device)
                else getString(R.string.cast_notification_text)
            },
        )
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .apply {
            if (dlnaControlUrl.isNotBlank()) {
                setSubText(getString(if (paused) R.string.cast_notification_progress_paused else R.string.cast_notification_progress))
                val duration = dlnaDurationMs
                if (duration > 0L) setProgress((duration / 1000).toInt(), (positionMs.coerceAtMost(duration) / 1000).toInt(), false)
            }
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                setContentIntent(PendingIntent.getActivity(this@CastRelayService, 0, it, PendingIntent.FLAG_IMMUTABLE))
            }
            addAction(
                0, getString(R.string.cast_notification_stop),
                PendingIntent.getService(
                    this@CastRelayService, 1,
                    Intent(this@CastRelayService, CastRelayService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        .build()

    private fun update() {
        runCatching { NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notice()) }
    }

    companion object {
        private const val CHANNEL_ID = "cast_relay"
        private const val NOTIFICATION_ID = 4107
        private const val ACTION_STOP = "com.evnenix.tv.CAST_RELAY_STOP"
        private const val POLL_MS = 5_000L

        @Volatile private var running: CastRelayService? = null
        @Volatile private var device = ""
        @Volatile private var line = ""
        @Volatile private var dlnaControlUrl = ""
        @Volatile private var dlnaTitle = ""
        @Volatile private var dlnaDurationMs = 0L
        @Volatile private var positionMs = 0L
        @Volatile private var paused = false

        /** Starts (or refreshes) the notice for the TV named [device]. */
        fun start(context: Context, device: String) {
            this.device = device
            // Android 12+ refuses a foreground start from the background; the relay serves on.
            runCatching { ContextCompat.startForegroundService(context, Intent(context, CastRelayService::class.java)) }
                .onFailure { AppLogging.w("CastRelay", "relay_notice_start_failed ${it.javaClass.simpleName}") }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CastRelayService::class.java))
            device = ""
            line = ""
            dlnaControlUrl = ""
            dlnaTitle = ""
            dlnaDurationMs = 0L
            positionMs = 0L
            paused = false
        }

        /** The notice's status line (e.g. "Live: News 24", or the film's position). */
        fun setLine(text: String) {
            line = text
            refresh()
        }

        /** The DLNA renderer now playing: its AVTransport [controlUrl], the title and length (0 if unknown). */
        fun setDlnaSource(controlUrl: String, title: String, durationMs: Long) {
            val followNew = controlUrl != dlnaControlUrl
            dlnaControlUrl = controlUrl
            dlnaTitle = title
            dlnaDurationMs = durationMs
            if (followNew) {
                positionMs = 0L
                paused = false
                running?.let { service -> service.pollHandler?.let { it.removeCallbacks(service.poll); it.post(service.poll) } }
            }
            refresh()
        }

        private fun refresh() {
            running?.update()
        }
    }
}
