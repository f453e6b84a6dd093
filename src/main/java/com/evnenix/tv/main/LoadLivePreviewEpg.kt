/*
 * Fetches EPG programmes for one channel on the IO dispatcher and caches the built preview meta
 * under cacheKey. It shows the meta only if the preview is still on that channel.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveSection.loadLivePreviewEpg(
        cacheKey: String,
        channel: LiveChannel,
        client: PortalClient,
    ) {
        try {
            val programs = withContext(Dispatchers.IO) {
                client.loadLiveEpgPrograms(channel.id, LiveBrowseFormatting.livePreviewEpgDateParam())
            }
            val meta = LiveBrowseFormatting.buildLivePreviewEpgMeta(host, programs)
            rememberLivePreviewEpg(cacheKey, meta)
            // The selection may have changed during the fetch, so stale meta is cached but not
            // displayed.
            if (isLivePreviewDestination() && host.selectedLiveChannel?.id == channel.id) {
                updateLivePreviewMeta(meta)
            }
        } catch (error: Exception) {
            AppLogging.w("EvneNix", "live_preview_epg failed channelId=${channel.id} error=${error.message}")
        } finally {
            // Runs on success or failure, so the key can be loaded again.
            host.livePreviewEpgLoadingChannelKeys.remove(cacheKey)
        }
    }
