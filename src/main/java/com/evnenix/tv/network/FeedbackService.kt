/*
 * Posts a user feedback form as JSON to a fixed endpoint and turns the reply into a Result. The
 * call blocks on the calling thread, within the timeouts of one shared OkHttp client. Any thrown
 * error, including network failures, becomes Result.failure.
 */
package com.evnenix.tv.network

import com.evnenix.tv.AppLogging
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object FeedbackService {
    private const val LOG_TAG = "EvneNixFeedback"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is reused for every send, so its connection pool is shared between calls.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    fun send(name: String, email: String, category: String, message: String): Result<String> =
        runCatching {
            val body = JSONObject()
                .put("name", name.trim())
                .put("email", email.trim())
                .put("category", category.trim())
                .put("message", message.trim())
            val request = Request.Builder()
                .url("https://app.example/api/web/feedback")
                .post(body.toString().toRequestBody(JSON))
                .header("Accept", "application/json")
                .build()
            // use closes the response body once the block returns or throws.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A body that is not JSON yields null. Success then depends only on the HTTP
                // status, and the message is empty.
                val json = runCatching { JSONObject(raw) }.getOrNull()
                val serverMessage = json?.optString("message").orEmpty()
                AppLogging.i(LOG_TAG, "feedback_send status=${response.code} ok=${response.isSuccessful}")
                // A missing "success" field counts as true. A 200 reply with "success": false
                // still fails.
                if (!response.isSuccessful || json?.optBoolean("success", true) == false) {
                    // error throws IllegalStateException, which the outer runCatching turns into a
                    // failure. With a blank server message and status 503, the message is "HTTP
                    // 503".
                    error(serverMessage.ifBlank { "HTTP ${response.code}" })
                }
                serverMessage
            }
        }
}
