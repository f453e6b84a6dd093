package com.evnenix.tv

/** Verweist auf Settings2ActivityBase.dp für den einfachen Zeilenhintergrund. */
internal class ClassicPlainRowBackgroundDp(private val base: Settings2ActivityBase) : (Int) -> Int {
    /**
     * Lets base.dp be passed wherever a plain (Int) -> Int is expected.
     */
    override fun invoke(value: Int): Int =
        with(base) { dp(value) }
}
