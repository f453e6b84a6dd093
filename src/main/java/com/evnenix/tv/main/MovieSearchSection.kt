package com.evnenix.tv.main

/** Back-close double-press window (ms). */
private const val BACK_CLOSE_WINDOW_MS = 1500L

/** Queries shorter than this are not searched live. */
private const val LIVE_SEARCH_MIN_CHARS = 3

/** How long the typed query must settle before it is submitted. */
private const val LIVE_SEARCH_PAUSE_MS = 450L

/** Preferences key of the persisted recent-search list. */
private const val HISTORY_KEY = "queries"

/** Maximum number of recent-search entries kept. */
private const val HISTORY_LIMIT = 6
