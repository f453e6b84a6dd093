package com.evnenix.tv

/** Bound reference to [Settings2ActivityBase.parseServiceSetupCode]. */
internal class ServiceSetupCodeParserReference(private val receiver: Any?) : (String) -> String {
    /**
     * The receiver is cast on each call; a receiver of another type throws ClassCastException.
     */
    override fun invoke(p0: String): String {
        return (this.receiver as Settings2ActivityBase).parseServiceSetupCode(p0)
    }
}
