package com.evnenix.tv

/**
 * Rundown rehberi: şu an yayınlanan programın adı + saat aralığı (epoch-ms) + sıradaki
 * başlıklar (List<Pair<ms, başlık>>).
 */
class RundownGuide(
    val nowTitle: String,
    val nowStartMillis: Long,
    val nowEndMillis: Long,
    val upcoming: List<Pair<Long, String>>,
) {
    /**
     * Empty only when the title is blank and nothing is upcoming; the times are not checked.
     */
    val isEmpty: Boolean get() = nowTitle.isBlank() && upcoming.isEmpty()
}
