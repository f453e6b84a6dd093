package com.evnenix.tv.main

import com.evnenix.tv.MainActivity

/**
 * Whether the offline library has something new to offer on this start: a stored download.
 * Reads the download index, so it runs off the main thread.
 */
internal fun checkUpdateAvailable(host: MainActivity): Boolean = host.downloadsSection.hasDownloads()
