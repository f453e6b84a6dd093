package com.evnenix.tv

import java.net.NetworkInterface

/**
 * Orders network interfaces so that those named "wlan…" come first.
 */
class LanAddressOrder<T> : Comparator<NetworkInterface> {
    override fun compare(a: NetworkInterface, b: NetworkInterface): Int {
        // false sorts before true, so names starting with "wlan" come first and all others tie.
        val aNotWlan = !a.name.startsWith("wlan")
        val bNotWlan = !b.name.startsWith("wlan")
        return compareValues(
            aNotWlan,
            bNotWlan,
        )
    }
}
