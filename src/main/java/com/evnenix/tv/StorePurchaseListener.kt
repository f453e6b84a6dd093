package com.evnenix.tv

import com.evnenix.tv.billing.StoreBilling

// Forwards store billing events to the activity's purchase event handler.
internal class StorePurchaseListener(private val receiver: Settings2ActivityBase) :
    (StoreBilling.Event) -> Unit {
    /**
     * Keeps a strong reference to the activity while this listener is held.
     */
    override fun invoke(event: StoreBilling.Event) = receiver.onStorePurchaseEvent(event)
}
