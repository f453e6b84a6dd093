/*
 * Assigns the given set as the portal client's favourite channel IDs.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.PortalClient

internal fun applyChannelFavourites(client: PortalClient, nextFavouriteIds: Set<String>) {
    client.favoriteChannelIds = nextFavouriteIds
}
