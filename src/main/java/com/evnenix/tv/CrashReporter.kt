package com.evnenix.tv

import android.app.Application
import android.os.Build
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Records uncaught Throwables through ErrorReporter and, at startup, ships a
 * pending crash summary left on disk to the feedback endpoint.
 */
object CrashReporter {

    private const val FILE_NAME = "crash-pending.txt"

    fun install(app: Application) {
        // Captured before being replaced, so the previous handler still runs after recording.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // Record through ErrorReporter first; a failure there must never keep
            // the previous default handler from running.
            try {
                ErrorReporter.recordCrash(t, e)
            } catch (ignored: Throwable) {
                // deliberately swallowed - a diagnostics failure must never
                // interfere with the default crash handling below.
            }
            // If no previous handler existed, nothing runs after recording.
            default?.uncaughtException(t, e)
        }
        // This runs on every install() call, so each call can start its own upload thread.
        uploadPending(app)
    }

    /**
     * Called once at startup. If a crash summary is on disk, ship it to the
     * feedback endpoint (category "crash"), then delete the file once the
     * endpoint accepted it. Best-effort on a background thread.
     */
    private fun uploadPending(app: Application) {
        val pending = File(app.filesDir, FILE_NAME)
        // The existence check runs on the calling thread; reading and sending happen on the
        // background thread.
        if (!pending.exists()) return
        Thread {
            try {
                // The whole file is read into memory and sent unchanged as the message field.
                val text = pending.readText()
                val body = JSONObject()
                    .put("name", "App crash: ${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("email", "")
                    .put("category", "crash")
                    .put("message", text)
                    .toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                // A fresh client is built per upload, with 10-second connect and read timeouts.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder()
                    .url("https://feedback.example/api/web/feedback")
                    .post(body)
                    .build()
                // Only a 2xx response deletes the file. Any other status or an exception leaves it
                // for the next install().
                client.newCall(request).execute().use { resp ->
                    if (resp.isSuccessful) pending.delete()
                    // not deleted on failure - the next launch retries
                }
            } catch (t: Throwable) {
                // If delivery fails this launch, the file stays and the next
                // launch's install() retries.
                AppLogging.w("CrashReporter", "crash_upload_failed", t)
            }
        }.start()
    }
}
