/*
 * Funnels every Parental Control call through post(), which sends a JSON POST via one shared
 * OkHttpClient and turns every outcome into a Reply instead of throwing. syncNow reconciles the
 * local ParentalPinStore with the server, either confirming the local state or adopting the
 * server's. pending feeds ParentalApprovals, and the reset functions are steps of a PIN reset tied
 * together by the id the server issues. Every call blocks the calling thread, so callers must run
 * them off the main thread, as syncInBackground does.
 */
package com.evnenix.tv.main

import android.content.Context
import com.evnenix.tv.AppLogging
import com.evnenix.tv.data.DeviceSecretStorage
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Parental Control REST transport. All calls are blocking; the device
 * credentials are attached to every request body.
 */
object ParentalSync {
    data class Reply(val ok: Boolean, val code: Int, val body: JSONObject, val message: String)

    private const val TAG = "EvneNixParental"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun base() = "https://service.example/api/v1/parental"

    private fun post(context: Context, path: String, json: JSONObject = JSONObject()): Reply {
        // This runs outside runCatching, so a failure in attach propagates to the caller. It
        // writes into the caller's json before serialization.
        DeviceSecretStorage.attach(context, json)
        return runCatching {
            val req = Request.Builder()
                .url("${base()}$path")
                .post(json.toString().toRequestBody(JSON))
                .header("Accept", "application/json")
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                // An empty or non-JSON body becomes an empty object, which makes ok false.
                val parsed = runCatching { JSONObject(body ?: "") }.getOrNull() ?: JSONObject()
                // Both conditions are required, e.g. HTTP 200 with "success": false is not ok.
                val ok = resp.isSuccessful && parsed.optBoolean("success", false)
                // Without a server message a failure reads "HTTP <code>", e.g. "HTTP 500", while a
                // success keeps an empty message.
                Reply(ok, resp.code, parsed, parsed.optString("message").ifBlank { if (ok) "" else "HTTP ${resp.code}" })
            }
        }.getOrElse {
            // Any exception, such as a timeout or no network, yields code 0 and an empty message,
            // which sets it apart from HTTP-level failures.
            Reply(false, 0, JSONObject(), "")
        }
    }

    /** Pushes the local state when it is dirty. If the server does not accept it,
     * its state is adopted instead. Returns false only when the request failed. */
    fun syncNow(context: Context): Boolean {
        // A clean store sends nothing and counts as success.
        if (!ParentalPinStore.isDirty(context)) return true
        val reply = post(context, "/sync", ParentalPinStore.syncBody(context))
        if (!reply.ok) {
            AppLogging.w(TAG, "sync_failed code=${reply.code} ${reply.message}")
            return false
        }
        val state = reply.body.optJSONObject("state")
        // Otherwise the server state is adopted; it may be null here. ParentalApprovals is told of
        // a server reset only when adopt returns true.
        if (reply.body.optBoolean("accepted", false) && state != null) {
            ParentalPinStore.onSyncAccepted(context, state)
        } else if (ParentalPinStore.adopt(context, state, true)) {
            ParentalApprovals.noteResetFromServer()
        }
        return true
    }

    /** Runs [syncNow] on a background thread, ignoring failures. */
    fun syncInBackground(context: Context) {
        // The application context keeps the thread from holding the caller's activity.
        val app = context.applicationContext
        Thread({ runCatching { syncNow(app) } }, "parental-sync").start()
    }

    /** Fetches pending approvals and hands them to [ParentalApprovals]. */
    fun pending(context: Context): Reply {
        val reply = post(context, "/pending")
        // Approvals are only replaced on an ok reply; optJSONArray yields null when the key is
        // missing.
        if (reply.ok) ParentalApprovals.update(reply.body.optJSONArray("approvals"))
        return reply
    }

    /** Approves or denies a request. */
    fun approve(context: Context, id: String, approve: Boolean): Reply =
        post(context, "/approve", JSONObject().put("id", id).put("approve", approve))

    /** PIN reset steps. */
    fun resetStart(context: Context): Reply = post(context, "/reset/start", JSONObject().put("ask_devices_on_tap", true))
    /**
     * The default empty deviceRowId leaves "device_row_id" out of the body entirely.
     */
    fun resetAskDevices(context: Context, id: String, deviceRowId: String = ""): Reply =
        post(context, "/reset/ask", JSONObject().put("id", id).apply { if (deviceRowId.isNotBlank()) put("device_row_id", deviceRowId) })
    fun resetStatus(context: Context, id: String): Reply =
        post(context, "/reset/status", JSONObject().put("id", id))
    fun resetEmail(context: Context, id: String): Reply =
        post(context, "/reset/email", JSONObject().put("id", id))
    fun resetVerify(context: Context, id: String, code: String): Reply =
        post(context, "/reset/verify", JSONObject().put("id", id).put("code", code))
    fun resetDelayed(context: Context, id: String): Reply =
        post(context, "/reset/delayed", JSONObject().put("id", id))
    fun resetCancel(context: Context, id: String): Reply =
        post(context, "/reset/cancel", JSONObject().put("id", id))
}
