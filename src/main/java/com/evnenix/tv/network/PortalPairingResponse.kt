/*
 * Captures one pairing reply's status, nullable JSON payload, error text and raw body.
 */
package com.evnenix.tv.network

import org.json.JSONObject

data class PortalPairingResponse(
    val ok: Boolean,
    val statusCode: Int,
    val payload: JSONObject?,
    val errorMessage: String,
    val rawBody: String,
)
