/*
 * Enum with three authorization modes: VERIFIED, UNVERIFIED and BLOCKED.
 */
package com.evnenix.tv.main

enum class ActivationAuthorizationMode {
    VERIFIED,
    UNVERIFIED,
    BLOCKED
}
