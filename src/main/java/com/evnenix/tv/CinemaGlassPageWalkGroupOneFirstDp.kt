package com.evnenix.tv

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [Settings2ActivityBase.dp]. */
internal class CinemaGlassPageWalkGroupOneFirstDp(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, Settings2ActivityBase::class.java, "dp", "dp(I)I", 0), (Int) -> Int {
    override fun invoke(p0: Int): Int {
        // The bound receiver must be a Settings2ActivityBase, or this cast throws.
        return (this.receiver as Settings2ActivityBase).dp(p0)
    }
}
