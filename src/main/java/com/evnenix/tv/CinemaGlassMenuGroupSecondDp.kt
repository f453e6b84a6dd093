package com.evnenix.tv

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [Settings2ActivityBase.dp]. */
internal class CinemaGlassMenuGroupSecondDp(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, Settings2ActivityBase::class.java, "dp", "dp(I)I", 0), (Int) -> Int {
    override fun invoke(p0: Int): Int {
        // Casts on every call; a wrong receiver type throws ClassCastException here.
        return (this.receiver as Settings2ActivityBase).dp(p0)
    }
}
