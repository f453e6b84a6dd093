/*
 * Wraps a receiver as an Int-to-Int function; every call casts it and returns
 * Settings2ActivityBase.dp.
 */
package com.evnenix.tv

/** Bound reference to [Settings2ActivityBase.dp]. */
internal class CinemaGlassPageWalkGroupTwoFirstDp(private val receiver: Any?) : (Int) -> Int {
    override fun invoke(p0: Int): Int {
        return (this.receiver as Settings2ActivityBase).dp(p0)
    }
}
