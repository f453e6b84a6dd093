package com.evnenix.tv.main

import android.widget.ScrollView
import android.widget.TextView
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.resolveThemeColor

/**
 * The terms and the privacy note, as plain text from the assets LegalAcceptance names. No licence
 * check is sent before they are accepted, so the start offers them first; [onDone] runs after
 * either answer (declining leaves the app locked until the next start asks again).
 */
internal object LegalTermsDialog {
    fun show(host: MainActivity, onDone: () -> Unit) {
        val text = listOf(LegalAcceptance.TERMS_ASSET, LegalAcceptance.PRIVACY_ASSET).joinToString("\n\n") { name ->
            host.assets.open(name).bufferedReader().use { it.readText().trim() }
        }
        val body = TextView(host).apply {
            this.text = text
            setTextColor(resolveThemeColor(host, R.attr.stbColorTextMuted))
            textSize = 15f
        }
        val dialog = host.appDialogBuilder()
            .setTitle(host.dialogStyledText(host.getString(R.string.legal_terms_title), R.attr.stbColorTextSoft))
            .setView(host.dialogContentView(ScrollView(host).apply { addView(body) }))
            .setPositiveButton(R.string.legal_terms_accept) { _, _ ->
                LegalAcceptance.accept(host)
                AppLogging.i("EvneNix", "legal_terms_accepted version=${LegalAcceptance.VERSION}")
            }
            .setNegativeButton(R.string.legal_terms_decline) { _, _ ->
                AppLogging.w("EvneNix", "legal_terms_declined version=${LegalAcceptance.VERSION}")
            }
            .setCancelable(false)
            .create()
        dialog.setOnShowListener { host.styleAppDialog(dialog) }
        dialog.setOnDismissListener { onDone() }
        host.showAppDialog(dialog)
    }
}
