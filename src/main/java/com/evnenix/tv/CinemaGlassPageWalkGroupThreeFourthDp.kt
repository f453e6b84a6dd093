/*
 * Adapts a receiver into an Int-to-Int function by casting it and calling
 * Settings2ActivityBase.dp.
 */
package com.evnenix.tv

/** Bound reference to [Settings2ActivityBase.dp]. */
internal class CinemaGlassPageWalkGroupThreeFourthDp(private val receiver: Any?) : (Int) -> Int {
    override fun invoke(p0: Int): Int {
        return (this.receiver as Settings2ActivityBase).dp(p0)
    }
}
