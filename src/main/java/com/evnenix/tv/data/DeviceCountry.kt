package com.evnenix.tv.data

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone

/**
 * Best-effort ISO-3166 alpha-2 country code: SIM country ISO first, then the
 * network country, then the OS timezone region (API 24+). Returns "" if none
 * of them is a valid code.
 */
object DeviceCountry {

    fun of(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val sim = runCatching { tm?.simCountryIso }.getOrNull()
        val net = runCatching { tm?.networkCountryIso }.getOrNull()
        // android.icu is only available from API 24.
        val tz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching { android.icu.util.TimeZone.getRegion(TimeZone.getDefault().id) }.getOrNull()
        } else {
            null
        }
        // Sources are tried in order. Null, blank, non-letter or "ZZ" (unknown region) values are
        // skipped. For example, " us" becomes "US".
        return listOf(sim, net, tz)
            .map { (it ?: "").trim().uppercase(Locale.ROOT) }
            .firstOrNull { it.length == 2 && it.all { c -> c in 'A'..'Z' } && it != "ZZ" }
            .orEmpty()
    }
}
