package com.evnenix.tv

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [Settings2ActivityBase.parseServiceSetupCode]. */
internal class ServiceSetupCodeParserReference(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, Settings2ActivityBase::class.java, "parseServiceSetupCode", "parseServiceSetupCode(Ljava/lang/String;)Ljava/lang/String;", 0), (String) -> String {
    /**
     * The name and signature strings passed to FunctionReferenceImpl must match
     * parseServiceSetupCode if it is renamed.
     */
    override fun invoke(p0: String): String {
        return (this.receiver as Settings2ActivityBase).parseServiceSetupCode(p0)
    }
}
