/*
 * Holds a license snapshot as raw strings and derives status checks and display labels from them
 * on each access. Status and plan text are trimmed and lowercased before matching, so case and
 * surrounding spaces in stored values do not change the result.
 */
package com.evnenix.tv.model

import java.util.Locale

data class AppActivationState(
    val status: String = "",
    val expiryDate: String = "",
    val lastCheckedAtMillis: Long = 0L,
    val backendVirtualMac: String = "",
    val ownerEmail: String = "",
    val licenseSource: String = "",
    val resellerContact: String = "",
    val plan: String = "",
    val shortCode: String = "",
    val expiryEndIso: String = ""
) {
    /**
     * Blank or whitespace-only status becomes "unknown", e.g. "  " gives "unknown" and " Active "
     * gives "active".
     */
    val normalizedStatus: String
        get() = status.trim().lowercase().ifBlank { STATUS_UNKNOWN }

    /**
     * An unknown or unverified status is neither blocked nor allowed paid access, so callers that
     * check only one of these miss a third state.
     */
    val isBlocked: Boolean
        get() = normalizedStatus in setOf(STATUS_EXPIRED, STATUS_INACTIVE, STATUS_BLOCKED)

    fun allowsPaidAccess(): Boolean =
        normalizedStatus in setOf(STATUS_ACTIVE, STATUS_TRIAL)

    val isReseller: Boolean
        get() = licenseSource.trim().equals(SOURCE_RESELLER, ignoreCase = true)

    fun statusLabel(): String =
        when (normalizedStatus) {
            STATUS_ACTIVE -> "Active"
            STATUS_TRIAL -> "Trial"
            STATUS_EXPIRED -> "Expired"
            STATUS_INACTIVE -> "Inactive"
            STATUS_BLOCKED -> "Blocked"
            STATUS_UNVERIFIED -> "Unverified"
            else -> "Unknown"
        }

    /**
     * Spaces and hyphens become underscores before matching, so "Family-Lifetime" and "family
     * lifetime" both give "Family Lifetime plan". Unmatched values are title-cased part by part,
     * e.g. "pro max" gives "Pro Max plan".
     */
    fun planLabel(): String =
        when (plan.trim().lowercase().replace('-', '_').replace(' ', '_')) {
            "" -> ""
            "trial" -> "Free trial"
            "monthly" -> "Monthly plan"
            "yearly", "annual" -> "Yearly plan"
            "lifetime" -> "Lifetime plan"
            "family" -> "Family plan"
            "family_lifetime" -> "Family Lifetime plan"
            "custom" -> "Custom plan"
            else -> {
                "${
                    plan.trim()
                        .lowercase()
                        .replace('-', '_')
                        .replace(' ', '_')
                        .split('_')
                        .joinToString(" ") { part ->
                            part.replaceFirstChar { it.uppercase(Locale.ROOT) }
                        }
                } plan"
            }
        }

    /**
     * The status constants are lowercase because they are compared against normalizedStatus.
     */
    companion object {
        const val STATUS_UNKNOWN = "unknown"
        const val STATUS_ACTIVE = "active"
        const val STATUS_TRIAL = "trial"
        const val STATUS_EXPIRED = "expired"
        const val STATUS_INACTIVE = "inactive"
        const val STATUS_BLOCKED = "blocked"
        const val STATUS_UNVERIFIED = "unverified"
        const val SOURCE_RESELLER = "reseller"
    }
}
