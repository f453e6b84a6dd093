/*
 * Keeps up to five custom portal slots, plus a demo portal used when no slot is active, in one
 * SharedPreferences file. The slots are stored as a single JSON document, and separate mirror keys
 * hold the active portal id, URL and MAC. Every read goes through loadStoredPortalDeviceConfig,
 * which may migrate older layouts, renumber slots or rewrite the JSON before returning. Every
 * write goes through persistSlotDeviceConfig and is followed by persistActivePortalPrefs, so the
 * mirror keys follow the JSON. A default virtual MAC is stored with a source tag (local, backend
 * or user) that decides which later updates may replace it, and backend sync merges a remote
 * portal list into the slots. Companion helpers derive Stalker identity values from SHA-256 hashes
 * of a seed or a MAC.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.evnenix.tv.AppLogging
import com.evnenix.tv.R
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

/**
 * Constructing an instance runs the install check before any caller can read, so a wiped fresh
 * install is never read with stale portal data. Most public reads can also write: generating a
 * default MAC, migrating, closing slot gaps or re-serializing the JSON.
 */
class PortalStorage(private val context: Context) {
    /**
     * Companion helpers such as resolveDefaultMac open the same file by PREFS_NAME, so instance
     * and static paths share the default MAC, its source tag and the identity seed.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Invoked synchronously after each write of the portals JSON in persistSlotDeviceConfig,
     * including writes triggered during a load by migration, gap closing or sanitizing. A listener
     * can therefore fire while a read is in progress. rewriteStoredVirtualMac writes the JSON
     * directly and does not invoke it.
     */
    var onPortalsChanged: (() -> Unit)? = null
    /**
     * Cleared at the start of each syncPortalsFromBackend. It is then filled with the remote ids
     * of backend rows skipped because a kept portal already has the same name, URL identity key
     * and MAC.
     */
    var lastSyncOrphanRemotePortalIds: List<String> = emptyList()
        private set

    init {
        ensurePortalStorageInitialized()
    }

    /**
     * Resolves the startup portal (default id, then active id, then the first slot). With no
     * custom portals it returns a config with a blank base URL and the default MAC, which
     * loadDefaultMac creates and stores if none is valid yet.
     */
    fun load(): PortalConfig {
        val startupPortal = loadStartupPortal()
        return startupPortal?.toConfig()
            ?: PortalConfig(baseUrl = "", macAddress = loadDefaultMac())
    }

    /**
     * Only the custom slots are counted; the demo portal is built on demand and is never part of
     * that list.
     */
    fun hasConfiguredPortal(): Boolean = loadCustomPortals().isNotEmpty()

    /**
     * Looks up a set of normalized MACs. Normalization trims, turns '-' into ':' and uppercases,
     * so " 0a-1b-2c-3d-4e-5f" matches a stored "0A:1B:2C:3D:4E:5F". A blank input returns false
     * without reading the set.
     */
    fun prefersMacDerivedIdentity(mac: String): Boolean {
        val normalized = normalizeMac(mac)
        if (normalized.isBlank()) {
            return false
        }
        return prefs.getStringSet(KEY_MAC_DERIVED_IDS, emptySet()).orEmpty().contains(normalized)
    }

    fun rememberMacDerivedIdentity(mac: String) {
        val normalized = normalizeMac(mac)
        if (normalized.isBlank()) {
            return
        }
        // The set returned by getStringSet must not be changed in place, so it is copied first.
        // The write happens only when add reports a MAC that was not there before, so repeated
        // calls are no-ops.
        val known = prefs.getStringSet(KEY_MAC_DERIVED_IDS, emptySet()).orEmpty().toMutableSet()
        if (known.add(normalized)) {
            prefs.edit().putStringSet(KEY_MAC_DERIVED_IDS, known).apply()
        }
    }

    /** Fills missing STB identity fields of stored portals, once. */
    fun pinLegacyIdentityOnce() {
        // A boolean flag in the same prefs makes this run at most once per install.
        // clearStoredPortalState does not remove it.
        if (prefs.getBoolean(KEY_LEGACY_IDENTITY_PINNED, false)) {
            return
        }
        // The fallback values are SHA-256 derivations of the ANDROID_ID or a stored install seed.
        // They apply only where neither the portal nor the StbProfileStorage overrides supply a
        // value.
        val fallback = resolveStalkerDeviceIdentity(context)
        val (pinnedDeviceId, pinnedDeviceId2, pinnedSignature) = StbProfileStorage.identityOverrides(context)
        val pinnedSerialOverride = StbProfileStorage.serialOverride(context)
        var updatedPortals = 0
        // Only portals with a blank stbDeviceId are touched. For those, the serial takes the
        // portal's own value first, then the serial override, then the fallback. The device id
        // takes the override, then the fallback. The signature stays blank when both the portal
        // and the override are blank.
        for (portal in loadCustomPortals()) {
            if (portal.stbDeviceId.isBlank()) {
                val serial = portal.stbSerial.ifBlank { pinnedSerialOverride.ifBlank { fallback.serial } }
                val deviceId = pinnedDeviceId.ifBlank { fallback.deviceId }
                val deviceId2 = portal.stbDeviceId2.ifBlank { pinnedDeviceId2.ifBlank { fallback.deviceId2 } }
                val signature = portal.stbSignature.ifBlank { pinnedSignature.ifBlank { "" } }
                // Each call reloads and rewrites the whole slot list, so later iterations keep
                // earlier updates. Parsed portals are unlocked and sit in slots 1..5, so
                // saveCustomPortal's require checks hold for them.
                saveCustomPortal(
                    portal.copy(
                        stbSerial = serial,
                        stbDeviceId = deviceId,
                        stbDeviceId2 = deviceId2,
                        stbSignature = signature,
                    ),
                )
                updatedPortals += 1
            }
        }
        // The flag is set even when no portal was updated, so portals added later are never pinned
        // by this method.
        prefs.edit().putBoolean(KEY_LEGACY_IDENTITY_PINNED, true).apply()
        AppLogging.i(LOG_TAG, "portal_identity_pinned_once portals=$updatedPortals")
    }

    /**
     * The normalized config gets the default MAC when its own MAC is blank. The config is written
     * into an existing portal when one fits, otherwise into a new slot, and the result is then
     * made active. When all five slots are full and nothing matches, nothing changes and a warning
     * is logged.
     */
    fun save(config: PortalConfig) {
        var normalized = config.normalized()
        if (normalized.macAddress.isBlank()) {
            normalized = normalized.copy(macAddress = loadDefaultMac())
        }
        // loadActivePortal falls back to the first slot even when the demo portal is active. In
        // that case the portal's isActive is false, so takeUnless discards it and the demo stays
        // untouched.
        val active = loadActivePortal()?.takeUnless { it.locked || !it.isActive }
        val existing = loadCustomPortals()
            .firstOrNull { it.baseUrl.equals(normalized.baseUrl, ignoreCase = true) }

        // Editing in place keeps the slot, credentials and STB fields. Only the URL and MAC are
        // replaced, and the name only when it was blank.
        val portal = if (active != null) {
            saveCustomPortal(
                active.copy(
                    name = active.name.ifBlank { derivePortalName(normalized.baseUrl) },
                    baseUrl = normalized.baseUrl,
                    macAddress = normalized.macAddress,
                ),
            )
        } else if (existing != null) {
            saveCustomPortal(
                existing.copy(
                    name = existing.name.ifBlank { derivePortalName(normalized.baseUrl) },
                    baseUrl = normalized.baseUrl,
                    macAddress = normalized.macAddress,
                ),
            )
        } else {
            // Returns null when every slot from 1 to 5 is used, which leads to the warning below.
            addCustomPortal(
                ServerPortal(
                    slot = 0,
                    name = derivePortalName(normalized.baseUrl),
                    baseUrl = normalized.baseUrl,
                    macAddress = normalized.macAddress,
                ),
            )
        }

        if (portal != null) {
            // The freshly saved config is passed as an override, so the mirror URL and MAC keys
            // carry it even if the stored entry differs after normalization.
            setActivePortal(portal.id, portal.toConfig())
        } else {
            AppLogging.w(LOG_TAG, "portal_slot_add_blocked source=save_config reason=full")
        }
    }

    /**
     * The isActive flags from the JSON are replaced by a comparison with the resolved active id.
     * At most one returned portal is marked active, and none when the demo is active.
     */
    fun loadPortals(): List<ServerPortal> {
        val defaultMac = loadDefaultMac()
        val activePortalId = loadActivePortalId()
        return loadCustomPortals(defaultMac).map { customPortal ->
            customPortal.copy(isActive = customPortal.id == activePortalId)
        }
    }

    fun loadCustomPortals(): List<ServerPortal> {
        val defaultMac = loadDefaultMac()
        return loadCustomPortals(defaultMac)
    }

    fun loadUserAddedCustomPortals(): List<ServerPortal> = loadCustomPortals()

    /**
     * Precedence is: a persisted demo id, then a persisted id that matches a stored slot, then the
     * first slot flagged active in the JSON, then the demo. For example, if the persisted id names
     * a slot that no longer exists and the JSON flags slot 1, the result is slot 1's id.
     */
    fun loadActivePortalId(): String {
        val persisted = prefs.getString(KEY_ACTIVE_PORTAL_ID, "").orEmpty().trim()
        if (persisted == DEMO_PORTAL_ID) {
            return DEMO_PORTAL_ID
        }
        val custom = loadCustomPortals(loadDefaultMac())
        return when {
            custom.any { it.id == persisted } -> persisted
            custom.any { it.isActive } -> custom.first { it.isActive }.id
            else -> DEMO_PORTAL_ID
        }
    }

    /**
     * Returns null only when there are no custom portals; with the demo active it still returns
     * the first slot.
     */
    fun loadActivePortal(): ServerPortal? {
        val activeId = loadActivePortalId()
        val portals = loadPortals()
        return portals.firstOrNull { it.id == activeId } ?: portals.firstOrNull()
    }

    /**
     * Reads the isActive flag stored in the JSON, not the mirror id; 0 means no slot is flagged.
     */
    fun loadActiveSlot(): Int = loadCustomPortals(loadDefaultMac()).firstOrNull { it.isActive }?.slot ?: 0

    /**
     * A persisted id that no longer matches any slot is not deleted here. It is bypassed in favour
     * of the startup resolution, which falls back to the active id or the demo.
     */
    fun loadDefaultPortalId(): String {
        val portals = loadPortals()
        val persisted = prefs.getString(KEY_DEFAULT_PORTAL_ID, "").orEmpty().trim()
        if (persisted == DEMO_PORTAL_ID) {
            return DEMO_PORTAL_ID
        }
        return if (portals.any { it.id == persisted }) {
            persisted
        } else {
            resolveStartupPortalId(portals)
        }
    }

    fun isPortalDefault(portalId: String): Boolean = loadDefaultPortalId() == portalId

    /**
     * Ids that are not present among the custom slots are ignored, including DEMO_PORTAL_ID,
     * because loadPortals lists only custom slots.
     */
    fun setDefaultPortalId(portalId: String) {
        val portal = loadPortals().firstOrNull { it.id == portalId } ?: return
        prefs.edit().putString(KEY_DEFAULT_PORTAL_ID, portal.id).apply()
    }

    /**
     * Compared case-insensitively, unlike most other id comparisons in this class.
     */
    fun clearDefaultPortalIdIfMatches(portalId: String) {
        val persisted = prefs.getString(KEY_DEFAULT_PORTAL_ID, "").orEmpty()
        if (persisted.equals(portalId, ignoreCase = true)) {
            prefs.edit().remove(KEY_DEFAULT_PORTAL_ID).apply()
        }
    }

    /** Merges backend portals into the local slots; the backend row set is authoritative. */
    fun syncPortalsFromBackend(
        portals: List<ServerPortal>,
        activePortalRemoteId: String = "",
        virtualMac: String = loadDefaultMac(),
        deviceId: String = resolveStableDeviceId(context),
        virtualMacFromBackend: Boolean = false,
    ): PortalDeviceConfig {
        // The MAC is updated first so that defaultMac below reflects it. The backend path accepts
        // any valid MAC, while the local path accepts only a managed or already backend-owned one.
        // Neither path replaces a user-owned MAC.
        if (virtualMacFromBackend) {
            updateDefaultMacFromBackend(virtualMac)
        } else {
            updateDefaultMac(virtualMac)
        }
        val defaultMac = loadDefaultMac()
        // Local duplicates are dropped before matching so that one backend row cannot be paired
        // with two local copies of the same portal.
        var localConfig = loadStoredPortalDeviceConfig(defaultMac)
            .let { local -> local.copy(portals = dropLocalDuplicates(local.portals, defaultMac)) }
        // The backend list gets the same slot rules as stored data: out-of-range or repeated slots
        // are reassigned and rows beyond five are dropped. The list is mutable because each
        // matched row is removed, leaving only unmatched rows for the add pass below.
        val merged = normalizeSlotPortals(portals, defaultMac, sourceLabel = "backend_sync").toMutableList()
        lastSyncOrphanRemotePortalIds = emptyList()

        // A lowercased set of every remote id the backend sent. It separates "deleted on the
        // backend" from "claimed by another local slot" for local portals that find no match.
        val backendRemoteIds = merged.mapNotNull { portal ->
            portal.remotePortalId.trim().lowercase(Locale.US).takeIf { it.isNotBlank() }
        }.toSet()

        AppLogging.i(
            LOG_TAG,
            "portal_slot_backend_sync_authoritative localCount=${localConfig.portals.size} activeSlot=${localConfig.activeSlot} backendCount=${merged.size}",
        )

        val authoritative = mutableListOf<ServerPortal>()
        var updatedCount = 0
        var removedCount = 0

        // Slots are visited in ascending order, so when two local portals could match the same
        // backend row, the lower slot takes it.
        for (local in localConfig.portals.sortedBy { it.slot }) {
            val matchIndex = findMatchingBackendPortalIndex(local, merged)
            if (matchIndex >= 0) {
                // Removing the row guarantees that each backend row is paired with at most one
                // local portal.
                val remote = merged.removeAt(matchIndex)
                // The backend wins the name, URL and remote id when it sends a non-blank value.
                // The local side wins the MAC, credentials, EPG URL and STB fields when it has a
                // value. Blank fields are filled from the other side, and the MAC finally falls
                // back to the default.
                val mergedLocal = local.copy(
                    name = remote.name.ifBlank { local.name },
                    baseUrl = remote.baseUrl.ifBlank { local.baseUrl },
                    macAddress = local.macAddress.ifBlank { remote.macAddress.ifBlank { defaultMac } },
                    remotePortalId = remote.remotePortalId.ifBlank { local.remotePortalId },
                    username = local.username.ifBlank { remote.username },
                    password = local.password.ifBlank { remote.password },
                    epgUrl = local.epgUrl.ifBlank { remote.epgUrl },
                    stbModel = local.stbModel.ifBlank { remote.stbModel },
                    stbSerial = local.stbSerial.ifBlank { remote.stbSerial },
                    stbDeviceId = local.stbDeviceId.ifBlank { remote.stbDeviceId },
                    stbDeviceId2 = local.stbDeviceId2.ifBlank { remote.stbDeviceId2 },
                    stbSignature = local.stbSignature.ifBlank { remote.stbSignature },
                ).normalized()
                // The comparison is against the normalized local portal, so differences that only
                // come from normalization are not counted or logged as updates.
                if (mergedLocal != local.normalized()) {
                    updatedCount++
                    AppLogging.i(
                        LOG_TAG,
                        "portal_slot_backend_merge_update slot=${mergedLocal.slot} remotePortalId=${mergedLocal.remotePortalId.ifBlank { "<none>" }} url=${mergedLocal.baseUrl}",
                    )
                }
                authoritative += mergedLocal
            } else if (local.remotePortalId.isBlank()) {
                authoritative += local
                AppLogging.i(
                    LOG_TAG,
                    "portal_slot_backend_keep_local slot=${local.slot} reason=never_acknowledged url=${local.baseUrl}",
                )
            } else {
                // A local remote id that is still in the backend set but found no row here means a
                // lower slot already took that row. For example, if slots 1 and 2 both carry id
                // r1, slot 1 merges with it and slot 2 is kept with its remote id cleared. An id
                // missing from the backend set means the portal was removed remotely, so the slot
                // is dropped.
                val remoteKey = local.remotePortalId.trim().lowercase(Locale.US)
                if (remoteKey in backendRemoteIds) {
                    authoritative += local.copy(remotePortalId = "")
                    AppLogging.w(
                        LOG_TAG,
                        "portal_slot_backend_keep_local slot=${local.slot} reason=row_taken_by_other_slot url=${local.baseUrl} mac=${local.macAddress}",
                    )
                } else {
                    removedCount++
                    AppLogging.i(
                        LOG_TAG,
                        "portal_slot_backend_remove_local slot=${local.slot} remotePortalId=${local.remotePortalId} url=${local.baseUrl}",
                    )
                }
            }
        }

        val orphanRemoteIds = mutableListOf<String>()
        var addedCount = 0
        // Backend rows left over after matching are added to free slots unless a kept portal is
        // already their twin.
        for (remote in merged) {
            // Twin means the same trimmed name (case-insensitive), the same URL identity key and
            // the same MAC (case-insensitive). The backend row's id is recorded as an orphan
            // instead of creating a duplicate slot.
            val twin = authoritative.firstOrNull {
                it.name.trim().equals(remote.name.trim(), ignoreCase = true) &&
                    portalIdentityKey(it.baseUrl) == portalIdentityKey(remote.baseUrl) &&
                    it.macAddress.equals(remote.macAddress, ignoreCase = true)
            }
            if (twin != null) {
                if (remote.remotePortalId.isNotBlank()) {
                    orphanRemoteIds += remote.remotePortalId
                }
                AppLogging.w(
                    LOG_TAG,
                    "portal_slot_backend_merge_skip_twin remotePortalId=${remote.remotePortalId.ifBlank { "<none>" }} url=${remote.baseUrl} keptSlot=${twin.slot}",
                )
                continue
            }
            // The lowest free slot is computed from the portals kept so far. Once all five are
            // used, further rows are dropped with a warning.
            val nextSlot = findFirstEmptyCustomSlot(authoritative)
            if (nextSlot == null) {
                AppLogging.w(
                    LOG_TAG,
                    "portal_slot_backend_merge_drop remotePortalId=${remote.remotePortalId.ifBlank { "<none>" }} reason=full",
                )
                continue
            }
            // A blank MAC falls back to the default. STB identity fields the row lacks are copied
            // from a kept portal with the same MAC, so portals on one MAC share a device identity.
            val assigned = inheritIdentityFromSameMac(
                remote.copy(slot = nextSlot, macAddress = remote.macAddress.ifBlank { defaultMac }).normalized(),
                authoritative,
            )
            authoritative += assigned
            addedCount++
            AppLogging.i(
                LOG_TAG,
                "portal_slot_backend_merge_add slot=${assigned.slot} remotePortalId=${assigned.remotePortalId.ifBlank { "<none>" }} url=${assigned.baseUrl}",
            )
        }

        lastSyncOrphanRemotePortalIds = orphanRemoteIds

        // The active slot is the portal whose remote id equals the backend's active id. Otherwise
        // it is the first portal still flagged active (local portals keep their stored flags),
        // otherwise 0. The fallback of 0 matches no slot, so the result is 0 and the demo becomes
        // active.
        val activeSlot = resolveBackendActiveSlot(
            portals = authoritative,
            activePortalRemoteId = activePortalRemoteId,
            fallbackSlot = 0,
        )

        // A blank MAC gets the default, and isActive is set only on the chosen slot. This list is
        // what gets persisted and returned.
        val resolved = authoritative.sortedBy { it.slot }.map { portal ->
            portal.copy(
                macAddress = portal.macAddress.ifBlank { defaultMac },
                isActive = portal.slot == activeSlot,
            )
        }
        persistSlotDeviceConfig(resolved, activeSlot, defaultMac, deviceId)
        // Sync makes the active slot the default startup portal, or removes the default when the
        // demo is active.
        writeDefaultPortalIdForSlot(activeSlot)
        persistActivePortalPrefs(resolved, activeSlot, defaultMac)

        // Portals with the same URL key, MAC and kind are merged, and the active slot follows the
        // kept one. The returned activeSlot comes from this step.
        val collapsed = collapseDuplicatePortals(authoritative, activeSlot)
        val finalPortals = collapsed.first
        val finalActiveSlot = collapsed.second
        authoritative.clear()
        authoritative.addAll(finalPortals)

        AppLogging.i(
            LOG_TAG,
            "portal_slot_backend_merge_result count=${resolved.size} activeSlot=$finalActiveSlot updated=$updatedCount added=$addedCount removed=$removedCount",
        )

        return PortalDeviceConfig(
            deviceId = deviceId,
            virtualMac = defaultMac,
            activeSlot = finalActiveSlot,
            portals = resolved,
        )
    }

    /**
     * Returns the lowest unused slot in 1..5 or null when all are taken, logging either outcome.
     */
    fun firstEmptyUserCustomPortalSlot(): Int? {
        val defaultMac = loadDefaultMac()
        val selected = findFirstEmptyCustomSlot(loadCustomPortals(defaultMac))
        if (selected != null) {
            AppLogging.i(LOG_TAG, "portal_slot_first_empty selectedSlot=$selected")
        } else {
            AppLogging.w(LOG_TAG, "portal_slot_add_blocked reason=full")
        }
        return selected
    }

    /**
     * The new portal goes into the lowest free slot. Its name is derived from the URL when blank,
     * its MAC falls back to the default, and it inherits STB identity from a portal on the same
     * MAC. Which slot is active does not change.
     */
    fun addCustomPortal(portal: ServerPortal): ServerPortal? {
        val defaultMac = loadDefaultMac()
        val currentPortals = loadCustomPortals(defaultMac)
        val nextSlot = findFirstEmptyCustomSlot(currentPortals)
        if (nextSlot == null) {
            AppLogging.w(LOG_TAG, "portal_slot_add_blocked reason=full")
            return null
        }
        AppLogging.i(LOG_TAG, "portal_slot_first_empty selectedSlot=$nextSlot")

        // Slots 1, 2 and 4 being used gives nextSlot 3 here.
        val next = portal.normalized().copy(
            slot = nextSlot,
            name = portal.name.trim().ifBlank { derivePortalName(portal.baseUrl) },
            macAddress = portal.macAddress.trim().ifBlank { defaultMac },
        )
        // Siblings are the portals already stored, so identity comes from an existing slot and
        // never from the new portal itself.
        val addedPortal = inheritIdentityFromSameMac(next, currentPortals)
        persistCustomPortals(
            portals = (currentPortals + addedPortal).sortedBy { it.slot },
            activeSlot = resolveCurrentCustomActiveSlot(currentPortals),
            defaultMac = defaultMac,
            reason = "add",
        )
        return addedPortal
    }

    /**
     * Replaces whatever occupies portal.slot, or fills that slot if it is empty. Because the slot
     * must be in 1..5, no capacity check is needed. It returns the stored form with isActive
     * false, even when the slot becomes active.
     */
    fun saveCustomPortal(portal: ServerPortal): ServerPortal {
        // require throws IllegalArgumentException, so callers must not pass the locked demo portal
        // or a slot outside 1..5.
        require(!portal.locked) { "Locked portals cannot be edited." }
        require(portal.slot in 1..5) {
            "Custom portal slot must be between 1 and 5."
        }

        val defaultMac = loadDefaultMac()
        val currentPortals = loadCustomPortals(defaultMac)
        // isActive is cleared on the stored object. Activeness is decided below and reapplied by
        // persistCustomPortals.
        val saved = portal.normalized().copy(
            name = portal.name.trim().ifBlank { derivePortalName(portal.baseUrl) },
            macAddress = portal.macAddress.trim().ifBlank { defaultMac },
            locked = false,
            isActive = false,
        )
        val resolvedPortals = currentPortals
            .filterNot { it.slot == saved.slot } + saved

        // The slot stays or becomes active if the replaced entry was active or the caller's portal
        // says it is active. Otherwise the current active slot is kept.
        val activeSlot = when {
            currentPortals.any { it.slot == saved.slot && it.isActive } -> saved.slot
            portal.isActive -> saved.slot
            else -> resolveCurrentCustomActiveSlot(currentPortals)
        }

        persistCustomPortals(
            portals = resolvedPortals.sortedBy { it.slot },
            activeSlot = activeSlot,
            defaultMac = defaultMac,
            reason = "edit",
        )

        AppLogging.i(
            LOG_TAG,
            "portal_slot_saved slot=${saved.slot} name=${saved.name.ifBlank { "<none>" }} url=${saved.baseUrl}",
        )
        return saved
    }

    /**
     * Removes one slot and renumbers the rest to 1..n, remapping the active and default slots to
     * their new numbers. It returns false for the demo id, ids that are not "slot-N", and empty
     * slots.
     */
    fun deleteCustomPortal(portalId: String): Boolean {
        if (portalId == DEMO_PORTAL_ID) {
            return false
        }

        val deletedSlot = slotFromPortalId(portalId) ?: return false

        val defaultMac = loadDefaultMac()
        val currentPortals = loadCustomPortals(defaultMac)
        val target = currentPortals.firstOrNull { it.slot == deletedSlot } ?: return false

        // currentPortals is sorted by slot on every load path, so a portal's index + 1 in the
        // remaining list is its new compacted slot. It returns 0 when the old slot is no longer
        // present.
        fun movedTo(remaining: List<ServerPortal>, oldSlot: Int): Int {
            val index = remaining.indexOfFirst { it.slot == oldSlot }
            return if (index >= 0) index + 1 else 0
        }

        // With slots 1 to 4 and slot 2 deleted, the old slots 1, 3 and 4 become 1, 2 and 3.
        val compactRemaining = currentPortals
            .filterNot { it.slot == target.slot }
            .sortedBy { it.slot }
            .mapIndexed { index, portal -> portal.copy(slot = index + 1) }
        val persistedActiveSlot = resolveCurrentCustomActiveSlot(currentPortals)
        // If the deleted slot was active, the new slot 1 becomes active, or 0 (the demo) when
        // nothing remains. Otherwise the active slot moves with its portal, so in the example
        // above an active 4 becomes 3.
        val nextActiveSlot = if (persistedActiveSlot == target.slot) {
            compactRemaining.firstOrNull()?.slot ?: 0
        } else {
            movedTo(currentPortals.filterNot { it.slot == target.slot }, persistedActiveSlot)
        }
        persistCustomPortals(
            portals = compactRemaining,
            activeSlot = nextActiveSlot,
            defaultMac = defaultMac,
            reason = "delete",
        )

        // A default equal to the deleted id is removed. A default naming another slot is rewritten
        // to that slot's new number, and a movedTo result of 0 removes the key through
        // writeDefaultPortalIdForSlot.
        val persistedDefault = prefs.getString(KEY_DEFAULT_PORTAL_ID, "").orEmpty()
        val defaultSlot = slotFromPortalId(persistedDefault)
        if (persistedDefault.equals(portalId, ignoreCase = true)) {
            clearDefaultPortalIdIfMatches(portalId)
        } else if (defaultSlot != null) {
            val movedDefaultSlot = movedTo(
                currentPortals.filterNot { it.slot == target.slot },
                defaultSlot,
            )
            writeDefaultPortalIdForSlot(movedDefaultSlot)
        }

        persistActivePortalPrefs(compactRemaining, nextActiveSlot, defaultMac)

        AppLogging.i(
            LOG_TAG,
            "portal_slot_cleared slot=${target.slot} nextActiveSlot=$nextActiveSlot remaining=${compactRemaining.size}",
        )
        return true
    }

    /**
     * The demo branch marks every slot inactive and stores active slot 0. It passes the demo
     * config to the mirror keys, where its MAC is replaced by the stored default MAC.
     */
    fun setActivePortal(portalId: String, configOverride: PortalConfig? = null) {
        val defaultMac = loadDefaultMac()
        val currentPortals = loadCustomPortals(defaultMac)
        if (portalId == DEMO_PORTAL_ID) {
            val demoConfig = configOverride?.normalized()
                ?: buildDemoPortal(context, macAddressOverride = defaultMac).toConfig()
            // This is the local update path, so the override MAC is stored only if it is managed
            // or already backend-owned, and never over a user-owned MAC.
            updateDefaultMac(demoConfig.macAddress)
            val preservedMac = loadDefaultMac()
            val updatedPortals = currentPortals.map { portal ->
                portal.copy(isActive = false)
            }
            persistCustomPortals(updatedPortals, activeSlot = 0, defaultMac = preservedMac, reason = "set_active_demo")
            persistActivePortalPrefs(updatedPortals, activeSlot = 0, defaultMac = preservedMac, demoConfigOverride = demoConfig)
            AppLogging.i(LOG_TAG, "portal_slot_active_changed slot=<demo>")
            return
        }

        // Ids that are not "slot-N", or that name an empty slot, return without any change.
        val targetSlot = slotFromPortalId(portalId) ?: return
        val targetPortal = currentPortals.firstOrNull { it.slot == targetSlot } ?: return
        val selectedConfig = configOverride?.normalized() ?: targetPortal.toConfig()
        // Only the target slot's MAC is taken from the selected config, and only when it is
        // non-blank. The override's URL goes to the mirror keys but not into the slot JSON.
        val updatedPortals = currentPortals.map { portal ->
            if (portal.slot == targetSlot && selectedConfig.macAddress.isNotBlank()) {
                portal.copy(macAddress = selectedConfig.macAddress)
            } else {
                portal
            }
        }
        persistCustomPortals(updatedPortals, targetSlot, defaultMac, reason = "set_active_custom")
        persistActivePortalPrefs(updatedPortals, targetSlot, defaultMac, activeConfigOverride = selectedConfig)

        AppLogging.i(
            LOG_TAG,
            "portal_slot_active_changed slot=$targetSlot mac=${selectedConfig.macAddress}",
        )
    }

    /**
     * When the stored default MAC is missing or invalid, this generates a random one and stores it
     * with the local source tag. A read can therefore write.
     */
    fun loadDefaultMac(): String = resolveStoredOrGeneratedDefaultMac(prefs)

    fun updateDefaultMac(macAddress: String) {
        updateDefaultMacInternal(macAddress, fromBackend = false)
    }

    /** Applies a MAC issued by the backend. */
    fun updateDefaultMacFromBackend(macAddress: String) {
        updateDefaultMacInternal(macAddress, fromBackend = true)
    }

    /**
     * Sets virtualMac and re-points every portal entry whose MAC is blank or equal to the old MAC;
     * entries with their own different MAC keep it. For example, with old A and new B, entries [A,
     * blank, C] become [B, B, C]. A blank store, unparsable JSON or a top-level array leaves
     * everything unchanged.
     */
    private fun rewriteStoredVirtualMac(macAddress: String, previousMac: String = "") {
        val raw = prefs.getString(KEY_PORTALS_JSON, "").orEmpty().trim()
        if (raw.isBlank()) {
            return
        }
        val config = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // The caller's previous MAC is preferred; without one, the virtualMac stored in the JSON
        // is treated as the old value.
        val oldMac = normalizeMac(previousMac.ifBlank { config.optString("virtualMac") })
        config.put("virtualMac", macAddress)
        val portals = config.optJSONArray("portals")
        if (portals != null) {
            for (index in 0 until portals.length()) {
                val item = portals.optJSONObject(index) ?: continue
                val mac = normalizeMac(item.optString("mac"))
                if (mac.isBlank() || mac == oldMac) {
                    item.put("mac", macAddress)
                }
            }
        }
        prefs.edit().putString(KEY_PORTALS_JSON, config.toString()).apply()
        // The mirrored active MAC is replaced only when it still held the old default, so an
        // active portal with its own MAC keeps it.
        if (prefs.getString(KEY_MAC_ADDRESS, "").orEmpty().equals(oldMac, ignoreCase = true)) {
            prefs.edit().putString(KEY_MAC_ADDRESS, macAddress).apply()
        }
    }

    private fun updateDefaultMacInternal(
        macAddress: String,
        fromBackend: Boolean,
    ) {
        // A user-owned default MAC is never replaced by this path.
        if (isStoredUserOwnedMac(prefs)) {
            return
        }
        val normalized = normalizeMac(macAddress)
        val candidate = if (isValidMac(normalized)) normalized else null
        // An invalid candidate keeps the stored MAC, or generates one if none is valid. A valid
        // candidate is accepted if it is managed, comes from the backend, or equals the stored
        // backend-owned MAC; otherwise the stored MAC is kept.
        val mac = when {
            candidate == null -> resolveStoredOrGeneratedDefaultMac(prefs)
            isManagedVirtualMac(candidate) || fromBackend || isStoredBackendOwnedMac(prefs, candidate) -> candidate
            else -> resolveStoredOrGeneratedDefaultMac(prefs)
        }
        // The source becomes backend when the backend supplied a valid MAC or the chosen MAC is
        // the stored backend-owned one, and local otherwise. Re-saving a backend MAC through the
        // local path therefore keeps its backend tag.
        val source = when {
            fromBackend && candidate != null -> MAC_SOURCE_BACKEND
            isStoredBackendOwnedMac(prefs, mac) -> MAC_SOURCE_BACKEND
            else -> MAC_SOURCE_LOCAL
        }
        // The old value is read before persisting so the JSON rewrite below knows which portal
        // MACs still follow the default. The rewrite runs only when the MAC actually changed,
        // compared case-insensitively.
        val oldMac = loadDefaultMac()
        persistDefaultMac(prefs, mac, source)
        if (!mac.equals(oldMac, ignoreCase = true)) {
            rewriteStoredVirtualMac(mac, previousMac = oldMac)
        }
    }

    /**
     * Tries the startup id first, then the active id, then the first slot. It returns null only
     * when no custom portal exists.
     */
    private fun loadStartupPortal(): ServerPortal? {
        val portals = loadPortals()
        val startupId = resolveStartupPortalId(portals)
        return portals.firstOrNull { it.id == startupId }
            ?: portals.firstOrNull { it.id == loadActivePortalId() }
            ?: portals.firstOrNull()
    }

    /**
     * A persisted default is used only if it still names a listed portal. Otherwise the active id
     * is used when present. Both the empty list and the no-match case lead to the demo id.
     */
    private fun resolveStartupPortalId(portals: List<ServerPortal>): String {
        val persisted = prefs.getString(KEY_DEFAULT_PORTAL_ID, "").orEmpty().trim()
        if (persisted.isNotBlank() && portals.any { it.id == persisted }) {
            return persisted
        }

        val active = loadActivePortalId()
        return when {
            portals.isEmpty() -> DEMO_PORTAL_ID
            portals.any { it.id == active } -> active
            else -> DEMO_PORTAL_ID
        }
    }

    private fun loadCustomPortals(defaultMac: String): List<ServerPortal> =
        loadStoredPortalDeviceConfig(defaultMac).portals

    /**
     * A blank store goes to the single-URL migration. Unparsable JSON, or JSON without a "portals"
     * key, goes to the legacy array migration, which itself falls back to the single-URL one.
     * Otherwise the JSON is parsed, slot gaps are closed, and the default MAC is reconciled.
     */
    private fun loadStoredPortalDeviceConfig(defaultMac: String): PortalDeviceConfig {
        val rawConfig = prefs.getString(KEY_PORTALS_JSON, "").orEmpty().trim()
        if (rawConfig.isBlank()) {
            return migrateLegacyPortalDeviceConfig(defaultMac)
        }
        val config = runCatching { JSONObject(rawConfig) }.getOrNull()
        if (config == null || !config.has("portals")) {
            return migrateLegacyPortalArray(rawConfig, defaultMac)
        }
        val parsed = closeSlotGaps(parseSlotDeviceConfig(config, defaultMac))
        // A user-owned default always wins. Otherwise the JSON's virtualMac is adopted when it is
        // managed or equals the stored backend-owned MAC, and the default is kept when it is not.
        val resolvedDefaultMac = if (isStoredUserOwnedMac(prefs)) {
            defaultMac
        } else {
            resolveStoredMacCandidate(prefs, parsed.virtualMac) ?: defaultMac
        }
        // Writes the adopted MAC back as the default, tagged backend only when it equals the
        // stored backend-owned value.
        if (!resolvedDefaultMac.equals(defaultMac, ignoreCase = true)) {
            persistDefaultMac(
                prefs,
                resolvedDefaultMac,
                if (isStoredBackendOwnedMac(prefs, resolvedDefaultMac)) {
                    MAC_SOURCE_BACKEND
                } else {
                    MAC_SOURCE_LOCAL
                },
            )
        }
        // The JSON is rewritten only when re-serializing the parsed config gives a different
        // string. A config that already matches its serialized form causes no write and no
        // listener call on later reads.
        if (shouldPersistSanitizedConfig(rawConfig, parsed)) {
            persistSlotDeviceConfig(
                portals = parsed.portals,
                activeSlot = parsed.activeSlot,
                defaultMac = resolvedDefaultMac,
                deviceId = parsed.deviceId,
            )
        }
        // Blank MACs are filled in the returned copy only, not in the persisted JSON.
        return parsed.copy(
            virtualMac = resolvedDefaultMac,
            portals = parsed.portals.map { portal ->
                if (portal.macAddress.isBlank()) {
                    portal.copy(macAddress = resolvedDefaultMac)
                } else {
                    portal
                }
            },
        )
    }

    /**
     * When the sorted slots are exactly 1..n the config is returned untouched. Otherwise slots are
     * renumbered and the active and default slots are remapped, and the JSON and mirror keys are
     * written. For example, slots [2, 5] become [1, 2], an active 5 becomes 2, and a default
     * slot-2 becomes slot-1.
     */
    private fun closeSlotGaps(config: PortalDeviceConfig): PortalDeviceConfig {
        val originalSlots = config.portals.sortedBy { it.slot }
        val gapClosed = originalSlots.withIndex().all { (index, portal) ->
            portal.slot == index + 1
        }
        if (gapClosed) {
            return config
        }

        fun movedTo(remaining: List<ServerPortal>, oldSlot: Int): Int {
            val index = remaining.indexOfFirst { it.slot == oldSlot }
            return if (index >= 0) index + 1 else 0
        }

        val compact = originalSlots.mapIndexed { index, portal ->
            portal.copy(slot = index + 1)
        }
        // An active slot of 0 (the demo) matches no portal, so movedTo keeps it at 0.
        val nextActiveSlot = movedTo(originalSlots, config.activeSlot)
        val compactWithActive = compact.map { portal ->
            portal.copy(isActive = portal.slot == nextActiveSlot)
        }
        val nextConfig = config.copy(activeSlot = nextActiveSlot, portals = compactWithActive)
        persistSlotDeviceConfig(
            portals = nextConfig.portals,
            activeSlot = nextActiveSlot,
            defaultMac = config.virtualMac,
            deviceId = config.deviceId,
        )
        val persistedDefaultSlot = slotFromPortalId(
            prefs.getString(KEY_DEFAULT_PORTAL_ID, "").orEmpty(),
        )
        if (persistedDefaultSlot != null) {
            writeDefaultPortalIdForSlot(movedTo(originalSlots, persistedDefaultSlot))
        }
        persistActivePortalPrefs(nextConfig.portals, nextConfig.activeSlot, config.virtualMac)
        AppLogging.i(
            LOG_TAG,
            "portal_slot_gaps_closed from=${originalSlots.map { it.slot }} activeSlot=$nextActiveSlot",
        )
        return nextConfig
    }

    /**
     * Parsing accepts camelCase and snake_case spellings for the device id, virtual MAC, isActive
     * and activeSlot, and several keys for the remote id. Entries without a URL are skipped, and
     * per-portal MACs that fail validation are replaced by the virtual MAC.
     */
    private fun parseSlotDeviceConfig(config: JSONObject, defaultMac: String): PortalDeviceConfig {
        val deviceId = config.optString("deviceId").trim()
            .ifBlank { config.optString("device_id").trim() }
            .ifBlank { resolveStableDeviceId(context) }
        val parsedVirtualMac = config.optString("virtualMac").trim()
            .ifBlank { config.optString("virtual_mac").trim() }
            .ifBlank { defaultMac }
        // The stored virtualMac is kept only when it is managed or equals the stored backend-owned
        // MAC; otherwise the caller's default is used.
        val virtualMac = resolveStoredMacCandidate(prefs, normalizeMac(parsedVirtualMac)) ?: defaultMac
        val array = config.optJSONArray("portals") ?: JSONArray()
        val parsed = mutableListOf<ServerPortal>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val url = item.optString("url").trim().ifBlank { item.optString("baseUrl").trim() }
            if (url.isBlank()) continue
            val remoteId = item.optString("remotePortalId").trim()
                .ifBlank { item.optString("portalId").trim() }
                .ifBlank { item.optString("portal_id").trim() }
                .ifBlank { item.optString("uuid").trim() }
            // The snake_case flag serves as the default, so the camelCase key wins when both are
            // present.
            val isActive = item.optBoolean("isActive", item.optBoolean("is_active", false))
            val macAddress = normalizeMac(item.optString("mac"))
                .takeIf(::isValidMac)
                ?: virtualMac
            // A missing slot reads as 0, and normalizeSlotPortals then moves it to the lowest free
            // slot.
            parsed += ServerPortal(
                slot = item.optInt("slot", 0),
                name = item.optString("name").trim(),
                baseUrl = url,
                macAddress = macAddress,
                remotePortalId = remoteId,
                locked = false,
                isActive = isActive,
                kind = PortalKind.fromStorageValue(item.optString("kind")),
                username = item.optString("username").trim(),
                password = item.optString("password").trim(),
                epgUrl = item.optString("").trim(),
                streamFormat = item.optString("streamFormat").trim().ifBlank { "" },
                epgOffsetMinutes = item.optInt("epgOffsetMinutes", 0),
                stbModel = item.optString("stbModel").trim(),
                stbSerial = item.optString("stbSerial").trim(),
                stbDeviceId = item.optString("").trim(),
                stbDeviceId2 = item.optString("").trim(),
                stbSignature = item.optString("stbSignature").trim(),
            )
        }

        val normalized = normalizeSlotPortals(parsed, virtualMac, sourceLabel = "stored_config")
        // The stored activeSlot is used when that slot survived normalization. Otherwise the first
        // flagged portal is used, then the slot named by the mirrored active id, then 0. For
        // example, a stored activeSlot of 4 with only slots 1 and 2 left, and slot 2 flagged,
        // gives 2.
        val storedActive = config.optInt("activeSlot", config.optInt("active_slot", 0))
        val activeSlot = storedActive.takeIf { slot -> normalized.any { it.slot == slot } }
            ?: normalized.firstOrNull { it.isActive }?.slot
            ?: slotFromPortalId(prefs.getString(KEY_ACTIVE_PORTAL_ID, "").orEmpty())
                ?.takeIf { slot -> normalized.any { it.slot == slot } }
            ?: 0
        // Flags are recomputed so that at most one portal is marked active, matching activeSlot.
        val active = normalized.map { portal -> portal.copy(isActive = portal.slot == activeSlot) }

        return PortalDeviceConfig(
            deviceId = deviceId,
            virtualMac = virtualMac,
            activeSlot = activeSlot,
            portals = active,
        )
    }

    /**
     * Reads a top-level JSON array of portal objects. Entries without a URL or equal to the demo
     * URL are dropped, and slots follow array position with the default MAC. The old active and
     * default ids are mapped to the new slots. A non-array or an empty result goes to the
     * single-URL migration.
     */
    private fun migrateLegacyPortalArray(raw: String, defaultMac: String): PortalDeviceConfig {
        val legacyArray = runCatching { JSONArray(raw) }.getOrNull()
            ?: return migrateLegacyPortalDeviceConfig(defaultMac)

        val legacyRecords = mutableListOf<LegacyPortalRecord>()
        for (index in 0 until legacyArray.length()) {
            val item = legacyArray.optJSONObject(index) ?: continue
            val url = item.optString("baseUrl").trim().ifBlank { item.optString("url").trim() }
            if (url.isBlank() || url.equals(DEFAULT_DEMO_PORTAL_URL, ignoreCase = true)) continue
            legacyRecords += LegacyPortalRecord(
                oldId = item.optString("").trim(),
                name = item.optString("name").trim(),
                baseUrl = url,
                remotePortalId = item.optString("remotePortalId").trim()
                    .ifBlank { item.optString("portalId").trim() }
                    .ifBlank { item.optString("portal_id").trim() }
                    .ifBlank { item.optString("uuid").trim() },
            )
        }
        if (legacyRecords.isEmpty()) {
            return migrateLegacyPortalDeviceConfig(defaultMac)
        }

        val portals = legacyRecords.mapIndexed { index, record ->
            ServerPortal(
                slot = index + 1,
                name = record.name,
                baseUrl = record.baseUrl,
                macAddress = defaultMac,
                remotePortalId = record.remotePortalId,
            )
        }
        val normalized = normalizeSlotPortals(portals, defaultMac, sourceLabel = "legacy_array")
        val legacyActiveId = prefs.getString(KEY_ACTIVE_PORTAL_ID, "").orEmpty().trim()
        val legacyDefaultId = prefs.getString(KEY_DEFAULT_PORTAL_ID, "").orEmpty().trim()

        // Maps an old id to index + 1 in the record list. An unknown id gives -1 + 1 = 0, which
        // matches no slot and yields null. For example, old ids [a, b, c] with active "b" give
        // slot 2.
        fun slotForOldId(oldId: String): Int? {
            val index = legacyRecords.indexOfFirst { it.oldId.equals(oldId, ignoreCase = true) }
            val slot = index + 1
            return if (normalized.any { it.slot == slot }) slot else null
        }

        // An active id that does not map to a slot, including a blank one, makes slot 1 active
        // unless it is the demo id, which gives 0.
        val activeSlot = slotForOldId(legacyActiveId)
            ?: legacyActiveId
                .takeIf { it != DEMO_PORTAL_ID }
                ?.let { normalized.firstOrNull()?.slot }
            ?: 0
        val deviceId = resolveStableDeviceId(context)
        val config = PortalDeviceConfig(
            deviceId = deviceId,
            virtualMac = defaultMac,
            activeSlot = activeSlot,
            portals = normalized.map { it.copy(isActive = it.slot == activeSlot) },
        )
        persistSlotDeviceConfig(config.portals, config.activeSlot, config.virtualMac, config.deviceId)
        // A demo default is kept. Any other old default is mapped to a slot id, and the key is
        // removed when nothing matches.
        val migratedDefaultId = when {
            legacyDefaultId == DEMO_PORTAL_ID -> DEMO_PORTAL_ID
            legacyDefaultId.isNotBlank() -> slotForOldId(legacyDefaultId)?.let(::slotId).orEmpty()
            else -> ""
        }
        prefs.edit().apply {
            if (migratedDefaultId.isBlank()) remove(KEY_DEFAULT_PORTAL_ID) else putString(KEY_DEFAULT_PORTAL_ID, migratedDefaultId)
        }.apply()
        persistActivePortalPrefs(config.portals, config.activeSlot, defaultMac)

        AppLogging.i(
            LOG_TAG,
            "portal_slot_migration source=legacy_array kept=${config.portals.size} dropped=${(legacyRecords.size - config.portals.size).coerceAtLeast(0)} activeSlot=${config.activeSlot}",
        )
        return config
    }

    /**
     * Reads the single legacy URL key. A blank or demo URL produces an empty slot config that is
     * still persisted, so the next load finds JSON and does not migrate again.
     */
    private fun migrateLegacyPortalDeviceConfig(defaultMac: String): PortalDeviceConfig {
        val legacyUrl = prefs.getString(KEY_PORTAL_URL, "").orEmpty().trim().removeSuffix("/")
        if (legacyUrl.isBlank() || legacyUrl.equals(DEFAULT_DEMO_PORTAL_URL, ignoreCase = true)) {
            val empty = PortalDeviceConfig(
                deviceId = resolveStableDeviceId(context),
                virtualMac = defaultMac,
                activeSlot = 0,
                portals = emptyList(),
            )
            persistSlotDeviceConfig(empty.portals, empty.activeSlot, empty.virtualMac, empty.deviceId)
            persistActivePortalPrefs(empty.portals, 0, defaultMac)
            AppLogging.i(LOG_TAG, "portal_slot_migration source=legacy_single kept=0 activeSlot=0")
            return empty
        }

        val portal = ServerPortal(
            slot = 1,
            name = derivePortalName(legacyUrl),
            baseUrl = legacyUrl,
            macAddress = defaultMac,
        ).normalized()
        val legacyActiveId = prefs.getString(KEY_ACTIVE_PORTAL_ID, "").orEmpty().trim()
        // Slot 1 is active unless the old active id was the demo.
        val activeSlot = if (legacyActiveId == DEMO_PORTAL_ID) 0 else 1
        val config = PortalDeviceConfig(
            deviceId = resolveStableDeviceId(context),
            virtualMac = defaultMac,
            activeSlot = activeSlot,
            portals = listOf(portal.copy(isActive = activeSlot == 1)),
        )
        val legacyDefaultId = prefs.getString(KEY_DEFAULT_PORTAL_ID, "").orEmpty().trim()
        val migratedDefaultId = when {
            legacyDefaultId == DEMO_PORTAL_ID -> DEMO_PORTAL_ID
            // Any non-blank non-demo legacy default becomes slot 1, since that is the only portal.
            legacyDefaultId.isNotBlank() -> slotId(1)
            else -> ""
        }
        persistSlotDeviceConfig(config.portals, config.activeSlot, config.virtualMac, config.deviceId)
        prefs.edit().apply {
            if (migratedDefaultId.isBlank()) remove(KEY_DEFAULT_PORTAL_ID) else putString(KEY_DEFAULT_PORTAL_ID, migratedDefaultId)
        }.apply()
        persistActivePortalPrefs(config.portals, config.activeSlot, defaultMac)
        AppLogging.i(LOG_TAG, "portal_slot_migration source=legacy_single kept=1 activeSlot=$activeSlot")
        return config
    }

    /**
     * Skips portals whose normalized URL is blank. It derives a missing name and uppercases the
     * MAC, falling back to the default MAC. A slot in 1..5 that is not yet taken is kept; any
     * other portal gets the lowest free slot, and portals beyond five are dropped. For example,
     * input slots [3, 3, 0] come out as 3, 1 and 2, returned sorted.
     */
    private fun normalizeSlotPortals(
        portals: List<ServerPortal>,
        defaultMac: String,
        sourceLabel: String,
    ): List<ServerPortal> {
        if (portals.isEmpty()) return emptyList()

        val assigned = mutableListOf<ServerPortal>()
        val usedSlots = mutableSetOf<Int>()
        portals.forEachIndexed { index, portal ->
            val normalized = portal.normalized()
            val safeName = portal.name.trim().ifBlank { derivePortalName(portal.baseUrl) }
            val safeMac = portal.macAddress.trim().uppercase(Locale.US).ifBlank { defaultMac }
            val withDefaults = normalized.copy(name = safeName, macAddress = safeMac)
            if (withDefaults.baseUrl.isBlank()) {
                return@forEachIndexed
            }

            val preferredSlot = withDefaults.slot
                .takeIf { it in 1..5 }
                ?.takeIf { it !in usedSlots }
            // Free slots are counted only among portals already assigned in this pass, so earlier
            // input entries have priority.
            val targetSlot = preferredSlot ?: findFirstEmptyCustomSlot(assigned)
            if (targetSlot == null) {
                AppLogging.w(
                    LOG_TAG,
                    "portal_slot_migration_drop source=$sourceLabel index=$index reason=full preferredSlot=${withDefaults.slot}",
                )
                return@forEachIndexed
            }

            // Only moves away from an out-of-range or duplicate slot are logged; portals that keep
            // their slot are not.
            if (preferredSlot == null && withDefaults.slot != targetSlot) {
                AppLogging.i(
                    LOG_TAG,
                    "portal_slot_migration_reassign source=$sourceLabel index=$index fromSlot=${withDefaults.slot} toSlot=$targetSlot",
                )
            }

            assigned += withDefaults.copy(slot = targetSlot)
            usedSlots += targetSlot
        }

        return assigned.sortedBy { it.slot }
    }

    /**
     * An exact string comparison, so any difference in key order, dropped entries or normalized
     * values counts as needing a rewrite.
     */
    private fun shouldPersistSanitizedConfig(rawConfig: String, config: PortalDeviceConfig): Boolean =
        rawConfig != buildPortalDeviceConfigJson(
            portals = config.portals,
            activeSlot = config.activeSlot,
            defaultMac = config.virtualMac,
            deviceId = config.deviceId,
        ).toString()

    /**
     * The list is re-normalized, an active slot that no longer exists becomes 0 (the demo), MAC
     * and active flags are fixed, and then the JSON and the mirror keys are written in that order.
     */
    private fun persistCustomPortals(
        portals: List<ServerPortal>,
        activeSlot: Int,
        defaultMac: String,
        reason: String,
    ) {
        val normalized = normalizeSlotPortals(portals, defaultMac, sourceLabel = "persist_$reason")
        val storedActive = activeSlot.takeIf { slot -> normalized.any { it.slot == slot } } ?: 0
        val active = normalized.map { portal ->
            portal.copy(macAddress = portal.macAddress.ifBlank { defaultMac }, isActive = portal.slot == storedActive)
        }
        // The device id is re-read from ANDROID_ID on every write, so it replaces whatever id the
        // JSON previously held.
        persistSlotDeviceConfig(active, storedActive, defaultMac, resolveStableDeviceId(context))
        persistActivePortalPrefs(active, storedActive, defaultMac)
        AppLogging.i(LOG_TAG, "portal_slot_persist reason=$reason count=${active.size} activeSlot=$storedActive")
    }

    private fun persistSlotDeviceConfig(
        portals: List<ServerPortal>,
        activeSlot: Int,
        defaultMac: String,
        deviceId: String,
    ) {
        // apply() updates the in-memory prefs at once and writes to disk in the background, so
        // reads right after this see the new JSON.
        prefs.edit()
            .putString(KEY_PORTALS_JSON, buildPortalDeviceConfigJson(portals, activeSlot, defaultMac, deviceId).toString())
            .apply()
        onPortalsChanged?.invoke()
    }

    /**
     * Optional fields are written only when set: kind only when it is not STALKER, the EPG offset
     * only when it is non-zero, and blank strings are omitted. The parser's defaults restore them
     * on read.
     */
    private fun buildPortalDeviceConfigJson(
        portals: List<ServerPortal>,
        activeSlot: Int,
        defaultMac: String,
        deviceId: String,
    ): JSONObject {
        val item = JSONArray()
        portals.sortedBy { it.slot }.forEach { portal ->
            item.put(
                JSONObject().apply {
                    put("slot", portal.slot)
                    put("name", portal.name)
                    put("url", portal.baseUrl)
                    // The flag is derived from activeSlot, not from portal.isActive, so the stored
                    // flags always agree with the top-level activeSlot.
                    put("isActive", portal.slot == activeSlot)
                    portal.macAddress.takeIf { it.isNotBlank() }?.let { put("mac", it) }
                    portal.remotePortalId.takeIf { it.isNotBlank() }?.let { put("remotePortalId", it) }
                    if (portal.kind != PortalKind.STALKER) put("kind", portal.kind.storageValue)
                    portal.username.takeIf { it.isNotBlank() }?.let { put("username", it) }
                    portal.password.takeIf { it.isNotBlank() }?.let { put("password", it) }
                    portal.epgUrl.takeIf { it.isNotBlank() }?.let { put("", it) }
                    portal.streamFormat.takeIf { it != "" }?.let { put("streamFormat", it) }
                    if (portal.epgOffsetMinutes != 0) put("epgOffsetMinutes", portal.epgOffsetMinutes)
                    portal.stbModel.takeIf { it.isNotBlank() }?.let { put("stbModel", it) }
                    portal.stbSerial.takeIf { it.isNotBlank() }?.let { put("stbSerial", it) }
                    portal.stbDeviceId.takeIf { it.isNotBlank() }?.let { put("", it) }
                    portal.stbDeviceId2.takeIf { it.isNotBlank() }?.let { put("", it) }
                    portal.stbSignature.takeIf { it.isNotBlank() }?.let { put("stbSignature", it) }
                },
            )
        }
        return JSONObject().apply {
            put("deviceId", deviceId)
            put("virtualMac", defaultMac)
            put("activeSlot", activeSlot)
            put("portals", item)
        }
    }

    /**
     * Writes the three mirror keys. An empty activeSlot stores the demo id and a demo config whose
     * MAC is replaced by the default MAC. With an override, its MAC falls back to the portal's MAC
     * and then the default; otherwise the portal's own config is used.
     */
    private fun persistActivePortalPrefs(
        portals: List<ServerPortal>,
        activeSlot: Int,
        defaultMac: String,
        demoConfigOverride: PortalConfig? = null,
        activeConfigOverride: PortalConfig? = null,
    ) {
        val activePortal = portals.firstOrNull { it.slot == activeSlot }
        val activeId = activePortal?.id ?: DEMO_PORTAL_ID
        val activeConfig = when {
            activePortal == null -> {
                demoConfigOverride?.copy(macAddress = defaultMac)?.normalized()
                    ?: buildDemoPortal(context, macAddressOverride = defaultMac).toConfig()
            }
            activeConfigOverride != null -> activeConfigOverride.normalized().let { config ->
                if (config.macAddress.isBlank()) config.copy(macAddress = activePortal.macAddress.ifBlank { defaultMac }) else config
            }
            else -> activePortal.toConfig().let { config ->
                if (config.macAddress.isBlank()) config.copy(macAddress = defaultMac) else config
            }
        }
        prefs.edit()
            .putString(KEY_ACTIVE_PORTAL_ID, activeId)
            .putString(KEY_PORTAL_URL, activeConfig.baseUrl)
            .putString(KEY_MAC_ADDRESS, activeConfig.macAddress)
            .apply()
    }

    /**
     * Slot numbers above 0 are stored as slot ids without checking that the slot exists; 0 or
     * below removes the default.
     */
    private fun writeDefaultPortalIdForSlot(activeSlot: Int) {
        prefs.edit().apply {
            if (activeSlot > 0) {
                putString(KEY_DEFAULT_PORTAL_ID, slotId(activeSlot))
            } else {
                remove(KEY_DEFAULT_PORTAL_ID)
            }
        }.apply()
    }

    /**
     * The isActive flag in the JSON is checked first. Then the mirrored active id is used if it
     * names an existing slot. Otherwise the result is 0.
     */
    private fun resolveCurrentCustomActiveSlot(currentPortals: List<ServerPortal>): Int {
        val active = currentPortals.firstOrNull { it.isActive }
        if (active != null) return active.slot
        val activePortalId = prefs.getString(KEY_ACTIVE_PORTAL_ID, "").orEmpty()
        return slotFromPortalId(activePortalId)
            ?.takeIf { slot -> currentPortals.any { it.slot == slot } }
            ?: 0
    }

    /**
     * A case-insensitive remote id match wins, then the first flagged portal, then fallbackSlot
     * only if some portal occupies it, else 0.
     */
    private fun resolveBackendActiveSlot(
        portals: List<ServerPortal>,
        activePortalRemoteId: String,
        fallbackSlot: Int,
    ): Int {
        val remoteId = activePortalRemoteId.trim()
        if (remoteId.isNotBlank()) {
            portals.firstOrNull { it.remotePortalId.equals(remoteId, ignoreCase = true) }?.let { return it.slot }
        }
        portals.firstOrNull { it.isActive }?.let { return it.slot }
        return fallbackSlot.takeIf { slot -> portals.any { it.slot == slot } } ?: 0
    }

    /**
     * Groups portals by lowercase trimmed name plus URL identity key. Within a group, a pair
     * counts as a duplicate when the MACs are equal, or when they share a non-blank remote id and
     * one of them uses the default MAC. The survivors are returned sorted by slot without
     * renumbering.
     */
    private fun dropLocalDuplicates(
        portals: List<ServerPortal>,
        defaultMac: String,
    ): List<ServerPortal> {
        fun shouldDropPair(
            first: ServerPortal,
            second: ServerPortal,
        ): Boolean {
            val sameMac = first.macAddress.equals(second.macAddress, ignoreCase = true)
            val sameRemoteIdOnDefaultMac = first.remotePortalId.isNotBlank() &&
                first.remotePortalId.equals(second.remotePortalId, ignoreCase = true) &&
                (first.macAddress.equals(defaultMac, ignoreCase = true) ||
                    second.macAddress.equals(defaultMac, ignoreCase = true))
            return sameMac || sameRemoteIdOnDefaultMac
        }

        val candidatesByKey = portals
            .groupBy { portal ->
                "${portal.name.trim().lowercase(Locale.US)}|${portalIdentityKey(portal.baseUrl)}"
            }
        // With no group larger than one, the input list is returned unchanged and in its original
        // order.
        if (candidatesByKey.values.none { it.size > 1 }) {
            return portals
        }
        val droppedSlots = mutableSetOf<Int>()
        for ((_, group) in candidatesByKey) {
            if (group.size < 2) continue
            val ordered = group.sortedBy { it.slot }
            for (oldest in ordered) {
                if (oldest.slot in droppedSlots) continue
                for (candidate in ordered) {
                    if (candidate === oldest || candidate.slot in droppedSlots) continue
                    // Only higher-slot candidates are compared against each oldest entry, so each
                    // pair is checked once.
                    if (candidate.slot < oldest.slot) continue
                    if (!shouldDropPair(oldest, candidate)) continue
                    // The higher slot is dropped when both MACs match or it uses the default MAC;
                    // otherwise the lower slot is dropped. For example, slot 1 on the default MAC
                    // and slot 3 on a different MAC with the same remote id lose slot 1, keeping
                    // the distinct MAC.
                    val dropped = if (
                        oldest.macAddress.equals(candidate.macAddress, ignoreCase = true) ||
                        candidate.macAddress.equals(defaultMac, ignoreCase = true)
                    ) {
                        candidate
                    } else {
                        oldest
                    }
                    droppedSlots += dropped.slot
                    val kept = if (dropped === candidate) oldest else candidate
                    AppLogging.w(
                        LOG_TAG,
                        "portal_slot_duplicate_dropped slot=${dropped.slot} keptSlot=${kept.slot} url=${dropped.baseUrl} mac=${dropped.macAddress}",
                    )
                    // Once the oldest entry is dropped it cannot anchor further comparisons, so
                    // the inner loop stops and the next entry takes over.
                    if (dropped === oldest) break
                }
            }
        }
        return portals
            .filterNot { it.slot in droppedSlots }
            .sortedBy { it.slot }
    }

    fun portalIdentityKey(rawUrl: String): String {
        val value = rawUrl.trim().lowercase(Locale.US)
        if (value.isBlank()) return value
        var url = if (value.startsWith("http://") || value.startsWith("https://")) value else "http://$value"
        url = url.trimEnd(*charArrayOf())
        val trailingMarkers = listOf(
            "/stalker_portal/server/load.php",
            "/stalker_portal/c",
            "/stalker_portal",
            "",
        )
        for (marker in trailingMarkers) {
            val index = url.indexOf(marker)
            if (index > 0) {
                url = url.substring(0, index)
            }
        }
        return url.trimEnd(*charArrayOf())
    }

    /**
     * The key is URL identity plus uppercased MAC plus kind. The earliest slot wins unless a later
     * one has a remote id and the earlier one does not. Blank fields are filled from the loser,
     * and the active slot moves to the winner. LinkedHashMap keeps the order in which each key was
     * first seen, which is slot order.
     */
    private fun collapseDuplicatePortals(
        portals: List<ServerPortal>,
        activeSlot: Int,
    ): Pair<List<ServerPortal>, Int> {
        val collapsed = LinkedHashMap<String, ServerPortal>()
        var resolvedActiveSlot = activeSlot
        for (portal in portals.sortedBy { it.slot }) {
            val key = "${portalIdentityKey(portal.baseUrl)}|${portal.macAddress.uppercase(Locale.US)}|${portal.kind.storageValue}"
            val existing = collapsed[key]
            if (existing == null) {
                collapsed[key] = portal
                continue
            }
            val winner = if (existing.remotePortalId.isBlank() && portal.remotePortalId.isNotBlank()) portal else existing
            val loser = if (winner === existing) portal else existing
            val merged = winner.copy(
                name = winner.name.ifBlank { loser.name },
                username = winner.username.ifBlank { loser.username },
                password = winner.password.ifBlank { loser.password },
                epgUrl = winner.epgUrl.ifBlank { loser.epgUrl },
                stbModel = winner.stbModel.ifBlank { loser.stbModel },
                stbSerial = winner.stbSerial.ifBlank { loser.stbSerial },
                stbDeviceId = winner.stbDeviceId.ifBlank { loser.stbDeviceId },
                stbDeviceId2 = winner.stbDeviceId2.ifBlank { loser.stbDeviceId2 },
                stbSignature = winner.stbSignature.ifBlank { loser.stbSignature },
            )
            if (resolvedActiveSlot == loser.slot) {
                resolvedActiveSlot = merged.slot
            }
            collapsed[key] = merged
            AppLogging.i(
                LOG_TAG,
                "portal_slot_duplicate_collapsed kept=${merged.slot} dropped=${loser.slot} url=${merged.baseUrl}",
            )
        }
        return collapsed.values.toList() to resolvedActiveSlot
    }

    /**
     * Returns the lowest number in 1..5 not used by the given portals, or null when all five are
     * taken. Used slots {1, 2, 4} give 3.
     */
    private fun findFirstEmptyCustomSlot(portals: List<ServerPortal>): Int? {
        val usedSlots = portals.map { it.slot }.toSet()
        return (1..5).firstOrNull { it !in usedSlots }
    }

    /**
     * Matches by remote id (case-insensitive) first. Otherwise it matches on an equal URL identity
     * key with compatible MACs, where a blank MAC on either side counts as compatible. It returns
     * -1 when nothing matches.
     */
    private fun findMatchingBackendPortalIndex(
        localPortal: ServerPortal,
        backendPortals: List<ServerPortal>,
    ): Int {
        fun sameLine(a: ServerPortal, b: ServerPortal): Boolean {
            val macA = a.macAddress.trim().uppercase(Locale.US)
            val macB = b.macAddress.trim().uppercase(Locale.US)
            return macA.isBlank() || macB.isBlank() || macA == macB
        }

        val localRemoteId = localPortal.remotePortalId.trim()
        if (localRemoteId.isNotBlank()) {
            val byId = backendPortals.indexOfFirst { it.remotePortalId.equals(localRemoteId, ignoreCase = true) }
            if (byId >= 0) {
                return byId
            }
        }

        val identityKey = portalIdentityKey(localPortal.baseUrl)
        return backendPortals.indexOfFirst { remote ->
            portalIdentityKey(remote.baseUrl) == identityKey && sameLine(localPortal, remote)
        }
    }

    /**
     * The in-memory form of the stored JSON document: device id, default virtual MAC, active slot
     * (0 for the demo) and the slot portals.
     */
    data class PortalDeviceConfig(
        val deviceId: String,
        val virtualMac: String,
        val activeSlot: Int,
        val portals: List<ServerPortal>,
    )

    /**
     * Hash-derived STB identity values produced by resolveStalkerDeviceIdentity.
     */
    data class StalkerDeviceIdentity(
        val serial: String,
        val deviceId: String,
        val deviceId2: String,
        val adId: String,
    )

    /**
     * Holds a legacy entry's old id only so that old active and default ids can be mapped to the
     * new slot numbers.
     */
    private data class LegacyPortalRecord(
        val oldId: String,
        val name: String,
        val baseUrl: String,
        val remotePortalId: String,
    )

    /**
     * The marker lives in noBackupFilesDir, which Android auto backup excludes. A restore can
     * bring the prefs back without the marker, and the fresh-install check then decides whether to
     * wipe the portal keys.
     */
    private fun ensurePortalStorageInitialized() {
        val markerFile = File(context.noBackupFilesDir, INSTALL_MARKER_FILE)
        if (markerFile.exists()) {
            return
        }

        val isFreshInstall = isLikelyFreshInstall()
        if (isFreshInstall) {
            clearStoredPortalState()
        }

        /**
         * Failures to create or write the marker are ignored, so the check simply runs again on
         * the next construction.
         */
        runCatching {
            markerFile.parentFile?.mkdirs()
            markerFile.writeText("1")
        }
    }

    /**
     * Treats the app as freshly installed when the first install and last update times are within
     * five seconds of each other. An update later widens the gap, so an updated app keeps its
     * data. If package info cannot be read, the result is false and nothing is wiped.
     */
    private fun isLikelyFreshInstall(): Boolean {
        val packageInfo = runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull() ?: return false

        val delta = packageInfo.lastUpdateTime - packageInfo.firstInstallTime
        return delta in -5_000L..5_000L
    }

    /**
     * Clears the portal JSON, mirror keys and default MAC. The MAC source tag, identity seed,
     * MAC-derived set and identity-pinned flag remain.
     */
    private fun clearStoredPortalState() {
        prefs.edit()
            .remove(KEY_PORTALS_JSON)
            .remove(KEY_ACTIVE_PORTAL_ID)
            .remove(KEY_DEFAULT_PORTAL_ID)
            .remove(KEY_DEFAULT_MAC_ADDRESS)
            .remove(KEY_PORTAL_URL)
            .remove(KEY_MAC_ADDRESS)
            .apply()
    }

    companion object {
        private const val LOG_TAG = "EvneNix"

        private const val PREFS_NAME = "evnenix_firetv_portals"
        private const val KEY_PORTALS_JSON = "portals_json"
        private const val KEY_ACTIVE_PORTAL_ID = "active_portal_id"
        private const val KEY_DEFAULT_PORTAL_ID = "default_portal_id"
        private const val KEY_DEFAULT_MAC_ADDRESS = "default_mac_address"
        private const val KEY_DEFAULT_MAC_SOURCE = "default_mac_source"
        private const val KEY_PORTAL_URL = "portal_url"
        private const val KEY_MAC_ADDRESS = "mac_address"
        private const val KEY_STALKER_DEVICE_SEED = "stalker_device_seed"
        private const val KEY_MAC_DERIVED_IDS = "mac_derived_identity_macs"
        private const val KEY_LEGACY_IDENTITY_PINNED = "legacy_identity_pinned_v1"
        private const val INSTALL_MARKER_FILE = "portal_storage_initialized"
        private val MAC_ADDRESS_PATTERN = Regex("")
        private const val GENERATED_MAC_PREFIX = ""
        private const val MAC_SOURCE_LOCAL = "local"
        private const val MAC_SOURCE_BACKEND = "backend"
        private const val MAC_SOURCE_USER = "user"

        /**
         * One shared SecureRandom instance serves every generated MAC.
         */
        private val macRandom = SecureRandom()

        const val DEMO_PORTAL_ID = "demo-portal"
        const val MAX_USER_CUSTOM_PORTALS = 5

        // Runs and tests point the demo portal at a stand-in on this machine with -Ddemo.portal.url.
        val DEFAULT_DEMO_PORTAL_URL: String get() = System.getProperty("demo.portal.url", "http://203.0.113.10")

        /**
         * The demo is slot 0, locked and never stored in the JSON. An empty MAC override uses the
         * stored default MAC, which is generated and saved if missing.
         */
        fun buildDemoPortal(
            context: Context,
            macAddressOverride: String = "",
            isActive: Boolean = false,
        ): ServerPortal {
            val mac = macAddressOverride.ifBlank { resolveDefaultMac(context) }
            return ServerPortal(
                slot = 0,
                name = context.getString(R.string.server_portal_demo_title),
                baseUrl = DEFAULT_DEMO_PORTAL_URL,
                macAddress = mac,
                locked = true,
                isActive = isActive,
            ).normalized()
        }

        fun buildDemoConfig(
            context: Context,
            macAddressOverride: String = "",
        ): PortalConfig = buildDemoPortal(context, macAddressOverride = macAddressOverride).toConfig()

        /**
         * Opens the same prefs file as the instance, so it returns, or creates, the same default
         * MAC.
         */
        fun resolveDefaultMac(context: Context): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return resolveStoredOrGeneratedDefaultMac(prefs)
        }

        /**
         * Returns "firetv:" plus the lowercased ANDROID_ID, or an empty string when the system
         * gives none. Callers may then store a blank device id.
         */
        fun resolveStableDeviceId(context: Context): String {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            ).orEmpty().trim()
            if (androidId.isBlank()) {
                return ""
            }
            return "firetv:${androidId.lowercase(Locale.US)}"
        }

        /** Stalker identity derived from the Android id, or from a stored install seed. */
        fun resolveStalkerDeviceIdentity(context: Context): StalkerDeviceIdentity {
            // The application context keeps the lookup independent of the caller's component
            // context.
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val seed = resolveStalkerIdentitySeed(context.applicationContext, prefs)
            // Each value hashes the same seed under a different prefix. The serial keeps the first
            // 13 characters and the ad id the first 32.
            val serial = sha256Hex("stalker-serial:$seed").take(13)
            return StalkerDeviceIdentity(
                serial = serial,
                deviceId = sha256Hex("stalker-device-id:$seed"),
                deviceId2 = sha256Hex("stalker-device-id2:$seed"),
                adId = sha256Hex("stalker-adid:$seed").take(32).lowercase(Locale.US),
            )
        }

        /** Serial depends only on the normalized MAC. */
        fun macDerivedSerial(mac: String): String =
            sha256Hex("stalker-serial:${normalizeMac(mac)}").take(13)

        /**
         * Uses the same prefixes as the seed-based identity with the normalized MAC in place of
         * the seed, so the same MAC always yields the same values.
         */
        fun macDerivedDeviceId(mac: String): String =
            sha256Hex("stalker-device-id:${normalizeMac(mac)}")

        fun macDerivedDeviceId2(mac: String): String =
            sha256Hex("stalker-device-id2:${normalizeMac(mac)}")

        fun macDerivedAdId(mac: String): String =
            sha256Hex("stalker-adid:${normalizeMac(mac)}")
                .take(32)
                .lowercase(Locale.US)

        /**
         * Copies missing STB identity fields from another portal on the same MAC.
         */
        fun inheritIdentityFromSameMac(
            portal: ServerPortal,
            siblings: List<ServerPortal>,
        ): ServerPortal {
            // A blank MAC, or a portal that already has both a device id and a serial, is returned
            // unchanged. Otherwise the first sibling in another slot with the same normalized MAC
            // and at least one of those fields fills only the blank STB fields.
            val normalizedMac = normalizeMac(portal.macAddress)
            if (normalizedMac.isBlank()) return portal
            if (portal.stbDeviceId.isNotBlank() && portal.stbSerial.isNotBlank()) {
                return portal
            }
            val source = siblings.firstOrNull { other ->
                other.slot != portal.slot &&
                    normalizeMac(other.macAddress) == normalizedMac &&
                    (other.stbDeviceId.isNotBlank() || other.stbSerial.isNotBlank())
            } ?: return portal
            return portal.copy(
                stbModel = portal.stbModel.ifBlank { source.stbModel },
                stbSerial = portal.stbSerial.ifBlank { source.stbSerial },
                stbDeviceId = portal.stbDeviceId.ifBlank { source.stbDeviceId },
                stbDeviceId2 = portal.stbDeviceId2.ifBlank { source.stbDeviceId2 },
                stbSignature = portal.stbSignature.ifBlank { source.stbSignature },
            )
        }

        fun slotId(slot: Int): String = ServerPortal.slotId(slot)

        /**
         * Trims the id and parses what follows "slot-". " slot-2 " gives 2, while "slot-x" or
         * "demo-portal" give null.
         */
        fun slotFromPortalId(portalId: String): Int? {
            val value = portalId.trim()
            if (!value.startsWith("slot-")) return null
            return value.removePrefix("slot-").toIntOrNull()
        }

        fun derivePortalName(baseUrl: String): String {
            val safeUrl = baseUrl.trim().removeSuffix("/")
            if (safeUrl.isBlank()) {
                return "Custom Portal"
            }
            val hostPort = safeUrl
                .removePrefix("http://")
                .removePrefix("https://")
                .substringBefore('/')
                .trim()
            return hostPort.ifBlank { "Custom Portal" }
        }

        /**
         * Normalizes form only and performs no validation. Normalizing an already normalized value
         * returns it unchanged.
         */
        fun normalizeMac(rawValue: String): String =
            rawValue.trim().replace('-', ':').uppercase(Locale.US)

        fun isValidMac(rawValue: String): Boolean =
            MAC_ADDRESS_PATTERN.matches(normalizeMac(rawValue))

        fun isManagedVirtualMac(rawValue: String): Boolean =
            normalizeMac(rawValue).startsWith(GENERATED_MAC_PREFIX)

        /**
         * True only when the stored source is backend and the stored default equals the given MAC
         * after normalization.
         */
        private fun isStoredBackendOwnedMac(prefs: SharedPreferences, rawValue: String): Boolean {
            val source = prefs.getString(KEY_DEFAULT_MAC_SOURCE, "").orEmpty()
            val stored = normalizeMac(prefs.getString(KEY_DEFAULT_MAC_ADDRESS, "").orEmpty())
            return source == MAC_SOURCE_BACKEND && stored == normalizeMac(rawValue)
        }

        private fun isStoredUserOwnedMac(prefs: SharedPreferences): Boolean {
            val source = prefs.getString(KEY_DEFAULT_MAC_SOURCE, "").orEmpty()
            return source == MAC_SOURCE_USER
        }

        /**
         * A valid MAC is accepted only when it is managed or is the stored backend-owned default;
         * anything else returns null so callers keep their own default.
         */
        private fun resolveStoredMacCandidate(prefs: SharedPreferences, rawValue: String): String? {
            val mac = normalizeMac(rawValue)
            if (!isValidMac(mac)) {
                return null
            }
            return when {
                isManagedVirtualMac(mac) -> mac
                isStoredBackendOwnedMac(prefs, mac) -> mac
                else -> null
            }
        }

        /**
         * When the stored default is invalid, a new random MAC is generated and stored with the
         * local tag, so the first call on a new install creates the default MAC.
         */
        private fun resolveStoredOrGeneratedDefaultMac(prefs: SharedPreferences): String {
            val stored = normalizeMac(prefs.getString(KEY_DEFAULT_MAC_ADDRESS, "").orEmpty())
            if (isValidMac(stored)) {
                return stored
            }
            val generated = generateRandomVirtualMac()
            persistDefaultMac(prefs, generated, MAC_SOURCE_LOCAL)
            return generated
        }

        /**
         * The MAC is normalized before storing, so comparisons against the stored value work after
         * normalizing either side.
         */
        private fun persistDefaultMac(prefs: SharedPreferences, macAddress: String, source: String) {
            prefs.edit()
                .putString(KEY_DEFAULT_MAC_ADDRESS, normalizeMac(macAddress))
                .putString(KEY_DEFAULT_MAC_SOURCE, source)
                .apply()
        }

        /**
         * Three random bytes, each masked to 0..255, are combined with the managed prefix, so
         * isManagedVirtualMac accepts the result.
         */
        private fun generateRandomVirtualMac(): String {
            val nic = ByteArray(3)
            macRandom.nextBytes(nic)
            return String.format(
                Locale.US,
                "",
                GENERATED_MAC_PREFIX,
                nic[0].toInt() and 0xFF,
                nic[1].toInt() and 0xFF,
                nic[2].toInt() and 0xFF,
            )
        }

        /**
         * ANDROID_ID is preferred when available. Otherwise a UUID-based seed is created once and
         * reused, so the identity stays stable until ANDROID_ID becomes readable.
         */
        private fun resolveStalkerIdentitySeed(context: Context, prefs: SharedPreferences): String {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            ).orEmpty().trim()
            if (androidId.isNotBlank()) {
                return "android-id:${androidId.lowercase(Locale.US)}"
            }
            val existing = prefs.getString(KEY_STALKER_DEVICE_SEED, "").orEmpty().trim()
            if (existing.isNotBlank()) {
                return existing
            }
            val generated = "install-seed:${UUID.randomUUID()}"
            prefs.edit().putString(KEY_STALKER_DEVICE_SEED, generated).apply()
            return generated
        }

        private fun sha256Hex(value: String): String {
            // The input is encoded as UTF-8 before hashing, and each digest byte is masked to
            // 0..255 before formatting.
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            return digest.joinToString(separator = "") { "".format(Locale.US, it.toInt() and 0xFF) }
        }
    }
}
