package com.evnenix.tv

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/** The running build's signing identity, sent with the licence check so the backend can tell a re-signed copy. */
object AppIntegrity {

    /**
     * SHA-256 of the first signing certificate as the package manager reports it, lower-case hex.
     * Blank when the package manager gives no certificate, so the check then leaves `app_cert` out.
     */
    fun certificateHash(context: Context): String = runCatching {
        val pm = context.packageManager
        val signers = if (Build.VERSION.SDK_INT >= 28) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        val cert = signers?.firstOrNull() ?: return@runCatching ""
        MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
    }.getOrDefault("")
}
