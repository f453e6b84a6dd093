/*
 * Sets the portal client's favourite channel IDs to the given set.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.PortalClient

internal fun applySelectedChannelFavourites(client: PortalClient, nextFavoriteIds: Set<String>) {
    client.favoriteChannelIds = nextFavoriteIds
}
