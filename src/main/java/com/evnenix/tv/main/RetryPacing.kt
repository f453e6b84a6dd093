package com.evnenix.tv.main

import kotlin.random.Random

/** Náhodný rozptyl (jitter) pro opakování požadavků, aby pokusy neběžely v lockstepu. */
internal object RetryPacing {

    /** Vrátí hodnotu v `[baseMs, baseMs·(1+share)]` — rozprostře backoffy/přestávky. */
    fun spread(baseMs: Long, share: Float = 0.25f): Long {
        if (baseMs <= 0) return baseMs                                // 0 = „bez přestávky" zůstane 0
        // The upper bound is exclusive, hence the +1: a baseMs of 1000 gives 1000–1250 inclusive.
        return baseMs + Random.Default.nextLong(0L, (baseMs * share).toLong() + 1)
    }

    /** K čekání po rate-limitu přidá náhodně 0–3 s. */
    fun afterRateLimit(waitMs: Long): Long =
        waitMs + Random.Default.nextLong(0L, 3_001L)
}
