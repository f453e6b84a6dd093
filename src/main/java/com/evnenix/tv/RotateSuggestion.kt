package com.evnenix.tv

/**
 * Ekran döndürme önerisinin yaşam döngüsü arayüzü (kur / devam / duraklat / bırak).
 */
interface RotateSuggestion {
    fun install()
    fun onResume()
    fun onPause()
    fun release()
}
