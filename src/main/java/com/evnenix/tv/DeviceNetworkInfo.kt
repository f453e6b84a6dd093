/*
 * Reports the device's network as a short transport label and a local IPv4 address, and adds a
 * live internet check to ConnectivityManager. Each call queries the system on the spot and keeps
 * no state between calls.
 */
package com.evnenix.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface

/** Transport label and local IPv4 address of the device. Reads the OS
 * interface list only - no DNS, no ping. */
object DeviceNetworkInfo {

    /**
     * Transports are checked in a fixed order, so a network that reports more than one gets the
     * first match; one with both Wi-Fi and VPN transports reads "Wi-Fi".
     */
    fun activeNetworkLabel(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            // "-" means the connectivity service could not be obtained, while "None" means there
            // is no connected active network.
            as? ConnectivityManager ?: return "-"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            return cm.activeNetworkInfo?.takeIf { it.isConnected }?.typeName ?: "None"
        }
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return "None"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile data"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "Other"
        }
    }

    /** First usable (non-loopback, up) IPv4, or "-". */
    fun localIpAddress(): String = runCatching {
        // runCatching turns any exception in this chain into "-", as does finding no matching
        // address.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }.getOrNull().orEmpty().ifBlank { "-" }
}

/** Whether the active network has internet capability (live ConnectivityManager query). */
fun ConnectivityManager.isConnectedCompat(): Boolean {
    // Missing active network or capabilities counts as offline.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val caps = activeNetwork?.let { getNetworkCapabilities(it) } ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    @Suppress("DEPRECATION")
    return activeNetworkInfo?.isConnected == true
}
