/*
 * Suspends until the system reports a default network, or returns at once if the callback cannot
 * be registered.
 */
package com.evnenix.tv.main

import android.net.ConnectivityManager
import android.net.Network

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

// Ждём появления сети по умолчанию: callback снимается при первом onAvailable
// или при отмене ожидания.
internal suspend fun awaitNetworkOrDelay(
    manager: ConnectivityManager,
) {
    suspendCancellableCoroutine<Unit> { continuation ->
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The callback removes itself on the first onAvailable, so later network changes
                // no longer reach it.
                runCatching { manager.unregisterNetworkCallback(this) }
                // The isActive check stops a second resume after cancellation, which would
                // otherwise throw.
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
        val registered = runCatching {
            manager.registerDefaultNetworkCallback(callback)
        }.isSuccess
        if (!registered) {
            // Callback не зарегистрирован — не ждём.
            if (continuation.isActive) continuation.resume(Unit)
        }
        // On cancellation the callback is removed; errors such as it already being unregistered
        // are swallowed.
        continuation.invokeOnCancellation {
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
    }
}
