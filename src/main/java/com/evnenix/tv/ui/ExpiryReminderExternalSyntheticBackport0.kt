/*
 * Declares an empty class with no fields, methods or behavior of its own.
 */
package com.evnenix.tv.ui

class ExpiryReminderExternalSyntheticBackport0 {
}
