package com.evnenix.tv.ui

/** What an episode row's download indicator should show for its file. */
enum class EpisodeDownloadLook {
    /**
     * A paused or failed download has no separate look here.
     */
    AVAILABLE, // not downloaded and not currently downloading
    IN_PROGRESS, // downloading
    DONE // downloaded
}
