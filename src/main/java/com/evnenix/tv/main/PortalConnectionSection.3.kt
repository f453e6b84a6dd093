package com.evnenix.tv.main

import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.PortalConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

class PortalConnectionSection(private val host: MainActivity) {

    private var retriesCancelled = false
    private var startupRetryJob: Job? = null
    private var startupRetryAttempt = 0

    // Schedules the next startup connect attempt with a growing delay.
    // Returns false once retries are cancelled or all delays are used up.
    private fun scheduleStartupRetry(
        config: PortalConfig,
        navigateOnSuccess: Boolean,
        prefetchMovies: Boolean
    ): Boolean {
        if (retriesCancelled) return false
        if (startupRetryAttempt >= STARTUP_RETRY_DELAYS_MS.size) return false

        val baseDelay = STARTUP_RETRY_DELAYS_MS[startupRetryAttempt]
        val delayMs = RetryPacing.spread(baseDelay)
        // Incremented after indexing, so the logged attempt runs from 1 to 4 for the four delays.
        startupRetryAttempt++

        AppLogging.i(
            "EvneNix",
            "portal_connect_startup_retry portal=${config.baseUrl} attempt=$startupRetryAttempt delay=$delayMs"
        )

        updateHomeStage(
            host.getString(R.string.home_stage_title),
            host.getString(R.string.home_stage_connecting),
            showSpinner = true
        )

        // lifecycleScope cancels this retry when the activity is destroyed.
        startupRetryJob = host.lifecycleScope.launch {
            // Wait for the network (bounded) before retrying the connection.
            awaitNetworkOrDelay(delayMs)
            connectPortal(
                config = config,
                forceReload = false,
                navigateOnSuccess = navigateOnSuccess,
                prefetchMovies = prefetchMovies,
                isRecovery = true
            )
        }

        return true
    }

    // If the network is already up, just waits delayMs. Otherwise waits (bounded by maxWaitMs)
    // for a network to become available, then polls until it is reported active.
    internal suspend fun awaitNetworkOrDelay(delayMs: Long, maxWaitMs: Long = 20000L) {
        if (host.hasActiveNetworkConnection()) {
            delay(delayMs)
            return
        }
        val connectivityManager =
            host.getSystemService(ConnectivityManager::class.java) ?: run {
                delay(delayMs)
                return
            }
        // A timeout yields null and falls through to the polling below. The method returns
        // normally even if the network never comes up.
        withTimeoutOrNull(maxWaitMs) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Unregister first so the callback fires at most once. runCatching covers
                        // the case where cancellation has already unregistered it.
                        runCatching { connectivityManager.unregisterNetworkCallback(this) }
                        // Skip resuming if the timeout has already cancelled the continuation.
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
                continuation.invokeOnCancellation {
                    runCatching { connectivityManager.unregisterNetworkCallback(callback) }
                }
                connectivityManager.registerDefaultNetworkCallback(callback)
            }
        }
        delay(STARTUP_NETWORK_CONFIRM_DELAY_MS)
        // The deadline starts only after the callback wait and the confirm delay, so with the
        // default 20000 ms the method can take about 20000 + 700 + 20000 ms before it returns.
        val deadline = System.currentTimeMillis() + maxWaitMs
        var polls = 0
        while (!host.hasActiveNetworkConnection() && System.currentTimeMillis() < deadline) {
            // Log every 4th poll, which is about once per second at 250 ms per poll.
            if (polls % 4 == 0) {
                AppLogging.i("EvneNix", "startup_network_poll ${host.describeNetworkState()}")
            }
            polls++
            delay(STARTUP_NETWORK_POLL_MS)
        }
    }

    companion object {
        private const val STARTUP_NETWORK_POLL_MS = 250L
        private const val STARTUP_NETWORK_CONFIRM_DELAY_MS = 700L

        private val STARTUP_RETRY_DELAYS_MS = listOf(2500L, 4000L, 6000L, 8000L)
    }
}
