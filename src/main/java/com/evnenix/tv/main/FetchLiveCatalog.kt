/*
 * Loads the live catalog through the client on Dispatchers.IO, so callers suspend instead of
 * blocking their thread.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchLiveCatalog(client: PortalClient): LiveCatalog =
    withContext(Dispatchers.IO) {
        client.loadLiveCatalog()
    }
