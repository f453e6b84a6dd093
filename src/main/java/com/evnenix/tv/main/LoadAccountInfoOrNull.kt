package com.evnenix.tv.main

import com.evnenix.tv.model.PortalAccountInfo
import com.evnenix.tv.network.PortalClient

// Некритично: при ошибке загрузки возвращается null.
internal fun loadAccountInfoOrNull(client: PortalClient): PortalAccountInfo? =
    runCatching { client.loadAccountInfo() }.getOrNull()
