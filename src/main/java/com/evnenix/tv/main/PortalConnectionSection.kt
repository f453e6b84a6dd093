package com.evnenix.tv.main

/**
 * Value is in milliseconds: 4000L is four seconds.
 */
private const val MOVIE_PREFETCH_CONNECT_DELAY_MS = 4000L
