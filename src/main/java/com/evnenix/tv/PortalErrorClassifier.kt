/*
 * Turns a failure and its text chain summary into one localized message string. message checks in
 * a fixed order: first a portal message pulled out by portalSuppliedText, then the exception types
 * along the cause chain, then keyword and pattern matches on a lowercased copy of the summary. It
 * returns at the first hit and uses the generic server string if nothing matches. Because every
 * check returns early, their order decides which category wins when a summary holds keywords from
 * several of them.
 */
package com.evnenix.tv

import android.content.Context
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException

/**
 * Maps a raw error chain to user-facing, localized copy.
 *
 * Strategy:
 *  1. a portal-supplied message wins (it is the most specific signal),
 *  2. otherwise match typed causes, then known phrases in the summary,
 *  3. fall through to a generic server fallback.
 */
object PortalErrorClassifier {
    fun message(context: Context, error: Throwable, chainSummary: String): String {
        // Lowercasing with Locale.US keeps keyword matching the same on any device locale, such as
        // one with dotted and dotless i.
        val lower = chainSummary.lowercase(Locale.US)

        // Portal-supplied message: most specific, pass through verbatim.
        portalSuppliedText(chainSummary)?.let { portalMessage ->
            val needles = arrayOf("expire", "expired", "subscription ended", "istek", "süresi")
            // Keywords are tested against the whole lowercased summary, not only the extracted
            // portal text, and the first matching category wins. For example, "… ||
            // portal_message: Account expired | …" matches "expire" and gives the expired string,
            // with "Account expired" as its argument.
            when {
                lower.containsAny(*needles) ->
                    return context.getString(R.string.portal_connect_error_expired, portalMessage)
                lower.containsAny("device conflict", "device_id", "device id", "another device", "already registered", "already active") ->
                    return context.getString(R.string.portal_connect_error_device_conflict, portalMessage)
                lower.containsAny("blocked", "banned", "disabled", "suspended", "locked") ->
                    return context.getString(R.string.portal_connect_error_blocked, portalMessage)
                lower.containsAny("not found", "unknown mac", "no such", "not registered", "does not exist", "invalid mac", "wrong mac") ->
                    return context.getString(R.string.portal_connect_error_mac_unknown, portalMessage)
                lower.containsAny("authentication request", "login request", "auth request", "authorization request", "login required", "authentication required") ->
                    return context.getString(R.string.portal_connect_error_login_required, portalMessage)
                lower.containsAny("invalid username", "invalid password", "wrong password", "login failed", "authentication failed", "do_auth") ->
                    return context.getString(R.string.portal_connect_error_login, portalMessage)
                // Trial and demo cues rank below the expiry, device, block, MAC and login cues, so
                // "trial expired" produces the expired message.
                lower.containsAny("trial", "demo") ->
                    return context.getString(R.string.portal_connect_error_trial, portalMessage)
                lower.containsAny("max connections", "too many", "connections limit", "already streaming") ->
                    return context.getString(R.string.portal_connect_error_max_connections, portalMessage)
                else ->
                    return context.getString(R.string.portal_connect_error_portal_said, portalMessage)
            }
        }

        // Transport / typed throwable matches — outermost failure first.
        var current: Throwable? = error
        // Walks from the outer throwable through each cause, and the first typed match wins, so an
        // outer timeout beats an inner SSL error.
        while (current != null) {
            when (current) {
                is UnknownHostException -> return context.getString(R.string.portal_connect_error_host_not_found)
                is SocketTimeoutException -> return context.getString(R.string.portal_connect_error_timeout)
                is ConnectException -> return context.getString(R.string.portal_connect_error_refused)
                is SSLException -> return context.getString(R.string.portal_connect_error_ssl)
            }
            current = current.cause
        }

        // Transport failures only reported as text.
        if (
            lower.containsAny("unable to resolve host", "no address associated", "nodename nor servname")
        ) {
            return context.getString(R.string.portal_connect_error_host_not_found)
        }
        // This is a plain substring test, so any summary that mentions "timeout" anywhere maps to
        // the timeout message.
        if (lower.containsAny("timed out", "timeout")) {
            return context.getString(R.string.portal_connect_error_timeout)
        }
        if (
            lower.containsAny("connection refused", "failed to connect", "econnrefused", "network is unreachable", "connection reset")
        ) {
            return context.getString(R.string.portal_connect_error_refused)
        }

        // Handshake failure: bare message yes, explicit TLS handshake no.
        if ((lower.contains("handshake failed") || lower.contains("did not return a token") ||
                lower.contains("authorization failed")) &&
            !lower.containsAny("ssl handshake", "sslhandshake")
        ) {
            return context.getString(R.string.portal_connect_error_handshake)
        }

        if (lower.containsAny("ssl", "certificate", "handshake failed", "trust anchor")) {
            return context.getString(R.string.portal_connect_error_ssl)
        }

        // HTTP status code in the summary.
        Regex("""http (\d{3})""").find(lower)?.groupValues?.get(1)?.toIntOrNull()?.let { status ->
            return when (status) {
                401, 403 -> context.getString(R.string.portal_connect_error_http_forbidden, status)
                404 -> context.getString(R.string.portal_connect_error_http_not_found)
                429 -> context.getString(R.string.portal_connect_error_rate_limited)
                in 500..599 -> context.getString(R.string.portal_connect_error_http_server, status)
                else -> context.getString(R.string.portal_connect_error_http_other, status)
            }
        }

        if (lower.containsAny("unexpected end of stream", "stream was reset", "connection closed", "broken pipe")) {
            return context.getString(R.string.portal_connect_error_dropped)
        }

        if (lower.contains("rate limited")) {
            return context.getString(R.string.portal_connect_error_rate_limited)
        }

        if (lower.containsAny("non-json", "not json", "unexpected token", "<html", "returned a web page")) {
            // The page hint is read from the original-case summary so it keeps its casing. A blank
            // hint or the literal "empty" falls back to the plain not-a-portal message.
            val page = Regex("""\(page: (.*?)\)""").find(chainSummary)?.groupValues?.get(1)?.trim().orEmpty()
            if (page.isNotBlank() && page != "empty") {
                return context.getString(R.string.portal_connect_error_not_a_portal_page, page)
            }
            return context.getString(R.string.portal_connect_error_not_a_portal)
        }

        // Any summary still containing "token" at this point maps to the handshake message.
        if (lower.containsAny("handshake failed", "token", "no token")) {
            return context.getString(R.string.portal_connect_error_handshake)
        }

        if (lower.containsAny("playlist is empty", "no channels in playlist", "m3u")) {
            return context.getString(R.string.portal_connect_error_playlist)
        }

        if (lower.containsAny("live_catalog_unauthorized", "authorization failed", "not authorized", "access denied", "forbidden")) {
            return context.getString(R.string.portal_connect_error_live_unauthorized)
        }
        // The catalog markers are checked last, just before the generic fallback.
        if (lower.contains("live_catalog_empty")) {
            return context.getString(R.string.portal_connect_error_live_empty)
        }
        if (lower.contains("live_catalog_unsupported")) {
            return context.getString(R.string.portal_connect_error_live_unsupported)
        }

        return context.getString(R.string.portal_connect_error_server)
    }

    /**
     * Pull a human-readable line the portal put into the error summary, if any.
     * It is embedded as `… || portal_message: <text> | …`; HTML tags are stripped.
     */
    fun portalSuppliedText(raw: String): String? {
        // Returns null when the marker is absent, which includes an empty input.
        if (!raw.contains(" || portal_message: ")) return null
        // Takes the text after the marker up to the next " | ", or to the end if there is none.
        // For example, "x || portal_message: Bad<br/>MAC | y" gives "Bad<br/>MAC", which becomes
        // "Bad\nMAC".
        val tail = raw.substringAfter(" || portal_message: ").substringBefore(" | ")
        val plain = tail
            .replace(Regex("(?i)<br\\s*/?>"), "\n")
            .replace(Regex("<[^>]+>"), "")
            .trim()
        // A blank result becomes null, so message skips the portal branch and moves on to the
        // typed checks.
        return plain.takeIf { it.isNotBlank() }
    }

    /**
     * This is a case-sensitive substring test, so it relies on callers passing the lowercased
     * summary and lowercase needles.
     */
    private fun String.containsAny(vararg needles: String): Boolean = needles.any { contains(it) }
}
