/*
 * Immutable value of three names, with data-class equality and copy.
 */
package com.evnenix.tv

data class PendingSettingsReturnUiState(
    val destinationName: String,
    val settingsPageName: String,
    val serverPageName: String
)
