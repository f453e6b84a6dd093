package com.evnenix.tv.main

/**
 * 3000 ms = 3 s.
 */
private const val HISTORY_CACHE_MS = 3000L
private const val POSTER_RECOVERY_BATCH = 3
private const val POSTER_RECOVERY_GAP_MS = 2500L
/**
 * 86,400,000 ms = 24 hours.
 */
private const val POSTER_RECOVERY_RETRY_MS = 86400000L
