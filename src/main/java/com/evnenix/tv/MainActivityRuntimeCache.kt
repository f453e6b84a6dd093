/*
 * Process-wide mutable holders for cached main-activity state and a pending settings-return
 * restore.
 */
package com.evnenix.tv

object MainActivityRuntimeCache {
    var state: CachedMainActivityRuntimeState? = null
    var pendingSettingsReturnUiState: PendingSettingsReturnUiState? = null
    var pendingSettingsReturnRestore: Boolean = false
}
