package com.evnenix.tv

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [Settings2ActivityBase.dp]. */
internal class CinemaGlassPageWalkGroupThreeFirstDp(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, Settings2ActivityBase::class.java, "dp", "dp(I)I", 0), (Int) -> Int {
    override fun invoke(p0: Int): Int {
        // Receiver is cast on each call; any non-Settings2ActivityBase receiver throws
        // ClassCastException here.
        return (this.receiver as Settings2ActivityBase).dp(p0)
    }
}
