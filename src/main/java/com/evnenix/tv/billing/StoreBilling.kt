package com.evnenix.tv.billing

import android.app.Activity
import android.content.Context

/**
 * Store-agnostic billing façade. The UI talks only to this and never knows
 * which store implementation is underneath.
 */
interface StoreBilling {

    /** Delivered after an async purchase resolves.
     *  - [Event.Granted]: the purchase was granted.
     *  - [Event.NotYet]: the purchase completed in the store but is not granted yet.
     *  - [Event.Pending]: a deferred/pending payment.
     *  - [Event.Cancelled]: the purchase was cancelled.
     *  - [Event.Failed]: a genuine problem, with its reason. */
    sealed class Event {
        /** [otherCodes] lists any further plan codes reported with the grant. */
        data class Granted(val plan: String, val message: String, val otherCodes: List<String>) : Event()
        /**
         * Unlike Failed, this carries the store's reason for a purchase that went through but has
         * not been granted yet.
         */
        data class NotYet(val reason: String) : Event()
        /**
         * Pending and Cancelled carry no data, so listeners can match them as single objects.
         */
        object Pending : Event()
        object Cancelled : Event()
        data class Failed(val reason: String) : Event()
    }

    /** A purchasable plan, normalised across stores. */
    data class Offer(
        /** Store product id. */
        val productId: String,
        /** Logical plan code this maps to. */
        val plan: String,
        val name: String,
        val description: String,
        /** Formatted price text. */
        val price: String,
    )

    /** Fetch and map the catalogue. */
    fun loadOffers(context: Context, done: (List<Offer>, String?) -> Unit)

    /** Launch the store purchase flow. The result arrives later via [listener]. */
    fun buy(activity: Activity, offer: Offer)

    /** Re-sync existing entitlements. */
    fun resume(context: Context)

    /** Where async purchase results are delivered. */
    var listener: (Event) -> Unit

    /**
     * These constants need no instance, so they stay usable while get() returns null.
     */
    companion object {
        /** Plan codes from our catalogue, in display order. */
        val PLAN_ORDER = listOf("monthly", "yearly", "family", "lifetime", "family_lifetime")

        /** Prefix of the store product ids. */
        const val PRODUCT_PREFIX = "evnenix_"

        /** No store layer is linked into this build, so this is always null. */
        private val instance: StoreBilling? by lazy { null }
        /**
         * Callers must treat null as billing being unavailable and not call loadOffers, buy or
         * resume.
         */
        fun get(): StoreBilling? = instance
    }
}
