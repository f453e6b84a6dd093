package com.evnenix.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.util.Collections
import java.util.HashSet

/**
 * Event-driven network state: a registered NetworkCallback keeps [isOnline]
 * current, so callers read a volatile instead of querying ConnectivityManager.
 *
 * Thread-safety: the callback runs off the main thread and the seed runs on its
 * own thread; the set is synchronized and the flags are volatile so every read
 * sees a consistent value.
 */
object ConnectivityTracker {

    /**
     * Holds the networks last seen with internet capability. An empty set means offline.
     */
    private val onlineNetworks =
        Collections.synchronizedSet(HashSet<Network>())

    /** Assume online until the first signal; updated by start()'s seed and
     * the callback. */
    @Volatile var isOnline = true
        private set

    /** Set once any value has been published: the snapshot seed only applies to
     * a tracker that no callback has updated yet. */
    @Volatile private var hasSnapshot = false

    @Volatile private var started = false

    /**
     * Register the network callback and seed the state from one snapshot;
     * idempotent. The snapshot runs on its own low-priority thread. Until it
     * posts, isOnline stays true; if a callback already fired by then,
     * hasSnapshot makes the seed a no-op and the callback's value stands.
     */
    fun start(context: Context) {
        if (started) return
        // This is set before the ConnectivityManager lookup, so a missing service is never retried
        // and isOnline stays true.
        started = true
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    onlineNetworks.add(network)
                } else {
                    onlineNetworks.remove(network)
                }
                recompute()
            }
            override fun onLost(network: Network) {
                onlineNetworks.remove(network)
                recompute()
            }
            // No network is added here, so the flag reflects whatever remains in the set.
            override fun onUnavailable() = recompute()
        }
        // If registration fails, it is ignored. isOnline then rests on the seed alone.
        runCatching {
            // Below API 24, every internet-capable network is tracked, not just the default one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(callback)
            } else {
                cm.registerNetworkCallback(
                    NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    callback,
                )
            }
        }
        // Off-main seed: one ConnectivityManager IPC nobody waits on.
        Thread({
            // If the snapshot throws, it counts as online, which matches the optimistic initial
            // value.
            val seeded = runCatching { snapshotOnline(cm) }.getOrDefault(true)
            // Publish only if no callback populated us first (it is fresher).
            synchronized(this) {
                if (!hasSnapshot) {
                    isOnline = seeded
                    hasSnapshot = true
                }
            }
        }, "connectivity-seed").apply { priority = 2 }.start()
    }

    /** Derive the overall online flag without asking ConnectivityManager. */
    private fun recompute() {
        // The device counts as online when any tracked network has internet capability. An empty
        // set after onLost turns this false.
        synchronized(this) {
            isOnline = onlineNetworks.isNotEmpty()
            hasSnapshot = true
        }
    }

    private fun snapshotOnline(cm: ConnectivityManager): Boolean {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return cm.activeNetworkInfo?.isConnected == true
        }
        // If there is no active network or it has no capabilities, the snapshot reports offline.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
