/*
 * Turns a receiver into an Int-to-Int function that casts it and calls Settings2ActivityBase.dp.
 */
package com.evnenix.tv

/** Bound reference to [Settings2ActivityBase.dp]. */
internal class CinemaGlassPageWalkGroupThreeSecondDp(private val receiver: Any?) : (Int) -> Int {
    override fun invoke(p0: Int): Int {
        return (this.receiver as Settings2ActivityBase).dp(p0)
    }
}
