package com.evnenix.tv

import java.net.Inet4Address

/**
 * Filter predicate: true only for IPv4 addresses, false for anything else.
 */
private object Inet4AddressFilter : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean = value is Inet4Address
}
