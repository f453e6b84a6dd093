/*
 * Bundles an activation result: success flag, status code, optional JSON payload, error text and
 * raw body.
 */
package com.evnenix.tv.network

import org.json.JSONObject

data class ActivationResponse(
    val ok: Boolean,
    val statusCode: Int,
    val payload: JSONObject?,
    val errorMessage: String,
    val rawBody: String,
    val appUpdate: AppUpdateInfo? = null,
)
