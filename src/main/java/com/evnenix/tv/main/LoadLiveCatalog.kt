/*
 * Fetches the live catalog from the client; exceptions are not caught here.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.network.PortalClient

internal fun loadLiveCatalog(client: PortalClient): LiveCatalog {
    return client.loadLiveCatalog()
}
