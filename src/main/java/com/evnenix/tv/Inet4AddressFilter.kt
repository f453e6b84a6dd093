/*
 * Predicate that is true only for Inet4Address values; null and anything else give false.
 */
package com.evnenix.tv

import java.net.Inet4Address

object Inet4AddressFilter : (Any?) -> Boolean {
    override fun invoke(p0: Any?): Boolean {
        return (p0 is Inet4Address)
    }
}
