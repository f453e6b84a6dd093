/*
 * Re-authorizes the client's session on Dispatchers.IO, so callers suspend instead of blocking.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshCatalogSession(client: PortalClient) {
    withContext(Dispatchers.IO) {
        client.refreshAuthorizedSession()
    }
}
