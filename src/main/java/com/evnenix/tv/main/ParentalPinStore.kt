package com.evnenix.tv.main

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.AppLogging
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Parental PIN storage + brute-force throttle.
 *
 * Only a PBKDF2-HMAC-SHA256(pin, salt, 20k iter) verifier ever leaves the device or hits disk;
 * the PIN itself never does. Local state lives in SharedPreferences;
 * the cloud copy (ParentalSync) is a backup + multi-device mirror.
 */
object ParentalPinStore {

    private const val PREFS = "evnenix_parental"
    private const val K_ENABLED = "enabled"
    private const val K_PIN = "pin_record"
    private const val K_BIOMETRIC = "biometric"
    private const val K_UNLOCK_UNTIL = "unlock_until"
    private const val K_VER = "ver"
    private const val K_DIRTY = "dirty"
    private const val K_FAILS = "fails"
    private const val K_LOCK_LEVEL = "lock_level"
    private const val K_LOCK_UNTIL = "lock_until"

    const val PIN_LENGTH = 4
    private const val ITERATIONS = 20_000
    private const val FREE_TRIES = 5
    private const val FIRST_LOCK_MS = 30_000L
    private const val MAX_LOCK_MS = 15 * 60_000L

    /** Capability flag taken from the licence reply. */
    @Volatile
    var multiDevice: Boolean = false
        private set

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The enabled flag alone is not enough; a blank record counts as off.
     */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(K_ENABLED, false) &&
            (prefs(context).getString(K_PIN, "") ?: "").isNotBlank()

    fun biometricOn(context: Context): Boolean =
        isEnabled(context) && prefs(context).getBoolean(K_BIOMETRIC, false)

    // -- PIN records: pbkdf2$<iters>$<saltHex>$<hashHex> -------------------------------

    fun makeRecord(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(pin, salt, ITERATIONS)
        // Gives e.g. "pbkdf2$20000$" followed by 32 hex salt chars, "$", then 64 hex hash chars.
        return "pbkdf2\$$ITERATIONS\$${hex(salt)}\$${hex(hash)}"
    }

    private fun matches(record: String, pin: String): Boolean {
        val parts = record.split('$')
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        // Bounding the iteration count keeps a stored record from demanding unbounded hashing
        // work; a non-numeric count rejects the record.
        val iterations = parts[1].toIntOrNull()?.takeIf { it in 1000..1_000_000 } ?: return false
        val salt = unhex(parts[2]) ?: return false
        val expected = unhex(parts[3]) ?: return false
        // Constant-time comparison; a digest of a different length compares unequal.
        return MessageDigest.isEqual(pbkdf2(pin, salt, iterations), expected)
    }

    /** PBKDF2-HMAC-SHA256, single block (dkLen == hLen). */
    private fun pbkdf2(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pin.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        mac.update(salt)
        // Block index INT(1), big-endian; one block is enough because the output is the 32-byte
        // HMAC length.
        mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal()
        val t = u.copyOf()
        // The first round is computed above, so this loop runs iterations - 1 times.
        for (i in 1 until iterations) {
            u = mac.doFinal(u)
            for (j in t.indices) t[j] = (t[j].toInt() xor u[j].toInt()).toByte()
        }
        return t
    }

    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    private fun unhex(text: String): ByteArray? {
        // Only lowercase hex is accepted, matching what hex() writes.
        if (text.length % 2 != 0 || text.any { it !in "0123456789abcdef" }) return null
        return ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    // -- Throttle ----------------------------------------------------------------------

    /** Whole seconds left in an active pause; 0 when none or when the stored end is out of range. */
    fun pauseSecondsLeft(context: Context): Int {
        val until = prefs(context).getLong(K_LOCK_UNTIL, 0L)
        val ms = until - System.currentTimeMillis()
        // A stored end further ahead than the longest pause reads as no pause. Rounds up, so 30001
        // ms left shows 31 seconds.
        return if (ms <= 0L || ms > MAX_LOCK_MS) 0 else ((ms + 999L) / 1000L).toInt()
    }

    sealed class Verdict {
        object Ok : Verdict()
        data class Wrong(val triesBeforePause: Int) : Verdict()
        data class Paused(val secondsLeft: Int) : Verdict()
    }

    fun verify(context: Context, pin: String): Verdict {
        val p = prefs(context)
        val paused = pauseSecondsLeft(context)
        // Checked before hashing, so attempts made while paused cost no PBKDF2 work and are not
        // counted as failures.
        if (paused > 0) return Verdict.Paused(paused)

        // An empty or malformed record splits into the wrong number of parts and never matches.
        if (matches(p.getString(K_PIN, "") ?: "", pin)) {
            p.edit()
                .putInt(K_FAILS, 0).putInt(K_LOCK_LEVEL, 0).putLong(K_LOCK_UNTIL, 0L)
                .apply()
            return Verdict.Ok
        }

        val fails = p.getInt(K_FAILS, 0) + 1
        val level = p.getInt(K_LOCK_LEVEL, 0)
        // Free tries only apply before the first pause; once the lock level is above 0, every
        // wrong PIN starts a new, longer pause.
        if (fails < FREE_TRIES && level <= 0) {
            p.edit().putInt(K_FAILS, fails).apply()
            return Verdict.Wrong(triesBeforePause = FREE_TRIES - fails)
        }
        // Pause doubles per level: 30s, 60s, 2m, 4m, 8m, then capped at 15m.
        val pauseMs = (FIRST_LOCK_MS shl minOf(level, 5)).coerceAtMost(MAX_LOCK_MS)
        p.edit()
            .putInt(K_FAILS, 0)
            .putInt(K_LOCK_LEVEL, level + 1)
            .putLong(K_LOCK_UNTIL, System.currentTimeMillis() + pauseMs)
            .apply()
        AppLogging.i("EvneNixParental", "pin_paused level=${level + 1} ms=$pauseMs")
        return Verdict.Paused(secondsLeft = (pauseMs / 1000L).toInt())
    }

    // -- Mutations (flagged dirty for sync) --------------------------------------------

    fun enable(context: Context, pinRecord: String, biometric: Boolean) {
        // Clear any quick-unlock window and reset the throttle so the new PIN
        // starts with a clean board.
        prefs(context).edit()
            .putBoolean(K_ENABLED, true)
            .putString(K_PIN, pinRecord)
            .putBoolean(K_BIOMETRIC, biometric)
            .putLong(K_UNLOCK_UNTIL, 0L)
            .putInt(K_FAILS, 0).putInt(K_LOCK_LEVEL, 0).putLong(K_LOCK_UNTIL, 0L)
            .putBoolean(K_DIRTY, true)
            .apply()
    }

    fun changePin(context: Context, pinRecord: String) {
        prefs(context).edit().putString(K_PIN, pinRecord).putBoolean(K_DIRTY, true).apply()
    }

    fun setBiometric(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(K_BIOMETRIC, on).putBoolean(K_DIRTY, true).apply()
    }

    fun disable(context: Context) {
        prefs(context).edit()
            .putBoolean(K_ENABLED, false)
            .putString(K_PIN, "")
            .putBoolean(K_BIOMETRIC, false)
            .putLong(K_UNLOCK_UNTIL, 0L)
            .putBoolean(K_DIRTY, true)
            .apply()
    }

    // -- Sync plumbing (network I/O lives in ParentalSync) -----------------------------

    fun isDirty(context: Context): Boolean = prefs(context).getBoolean(K_DIRTY, false)

    /** The "parental" object sent when syncing local state. */
    fun syncBody(context: Context): JSONObject {
        val p = prefs(context)
        val on = isEnabled(context)
        return JSONObject().apply {
            put("enabled", on)
            // The record is only sent while protection is on; otherwise an empty string goes up.
            put("pin_record", if (on) p.getString(K_PIN, "") ?: "" else "")
            put("biometric", on && p.getBoolean(K_BIOMETRIC, false))
            put("base_ver", p.getInt(K_VER, 0))
        }
    }

    /**
     * Accept a server state. Adopted only when the server is ahead (newer ver) and the
     * local board is clean; `force` adopts regardless.
     * Returns true when a remote RESET landed (server was protected, local is not).
     */
    fun adopt(context: Context, state: JSONObject?, force: Boolean = false): Boolean {
        if (state == null) return false
        val p = prefs(context)
        val serverVer = state.optInt("ver", 0)
        val localVer = p.getInt(K_VER, 0)
        // A dirty board keeps its unsynced local edits rather than being overwritten; force
        // bypasses both this and the version check.
        if (!force && (isDirty(context) || serverVer <= localVer)) return false

        val wasEnabled = isEnabled(context)
        val nowOn = state.optBoolean("enabled", false)
        val nowPin = state.optString("pin_record", "")
        p.edit()
            .putBoolean(K_ENABLED, nowOn && nowPin.isNotBlank())
            .putString(K_PIN, if (nowOn) nowPin else "")
            .putBoolean(K_BIOMETRIC, nowOn && state.optBoolean("biometric", false))
            .putInt(K_VER, serverVer)
            .putBoolean(K_DIRTY, false)
            .apply {
                if (!nowOn) putLong(K_UNLOCK_UNTIL, 0L)
                // This reads the PIN still stored, since the edit is not applied yet. The throttle
                // is kept when the same record is re-adopted.
                if (!nowOn || nowPin != p.getString(K_PIN, ""))
                    putInt(K_FAILS, 0).putInt(K_LOCK_LEVEL, 0).putLong(K_LOCK_UNTIL, 0L)
            }
            .apply()
        // A reset means protection was on locally and the server state turns it off.
        val remoteReset = wasEnabled && !nowOn
        AppLogging.i("EvneNixParental", "adopt ver=$serverVer enabled=$nowOn reset=$remoteReset")
        return remoteReset
    }

    /** Server accepted our sync: take its ver and drop the dirty flag. */
    fun onSyncAccepted(context: Context, state: JSONObject) {
        prefs(context).edit()
            .putInt(K_VER, state.optInt("ver", 0))
            .putBoolean(K_DIRTY, false)
            .apply()
    }

    /**
     * Digest the "parental" part of a licence reply: adopt a newer ver only from a clean
     * board, and re-sync a dirty board.
     */
    fun onLicenceReply(context: Context, payload: JSONObject?) {
        val pl = payload?.optJSONObject("parental") ?: return
        multiDevice = pl.optBoolean("multi_device", false)
        val reset = adopt(context, pl, force = false)
        ParentalApprovals.update(pl.optJSONArray("approvals"))
        if (reset) ParentalApprovals.noteResetFromServer()
        // adopt refuses while dirty, so local changes have to be pushed up before server state can
        // land here.
        if (isDirty(context)) ParentalSync.syncInBackground(context)
    }
}
