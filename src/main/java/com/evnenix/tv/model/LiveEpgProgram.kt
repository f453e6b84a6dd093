package com.evnenix.tv.model

data class LiveEpgProgram(
    val title: String,
    val startText: String = "",
    val endText: String = "",
    val description: String = "",
    val startMillis: Long = 0L,
    val endMillis: Long = 0L
) {
    fun timeRangeText(): String {
        return when {
            startText.isNotBlank() && endText.isNotBlank() -> "$startText - $endText"
            startText.isNotBlank() -> startText
            else -> ""
        }
    }

    /**
     * Start is inclusive and end is exclusive. A zero start, or an end not after start, never
     * counts as on air.
     */
    fun isOnAir(nowMillis: Long): Boolean {
        return startMillis > 0L &&
            endMillis > startMillis &&
            nowMillis >= startMillis &&
            nowMillis < endMillis
    }

    /**
     * A zero endMillis means unknown, so the program never counts as ended.
     */
    fun hasEnded(nowMillis: Long): Boolean {
        return endMillis > 0L && nowMillis >= endMillis
    }

    companion object {
        /**
         * Returns -1 when nothing is on air; overlapping ranges yield the first match.
         */
        fun indexOnAir(programs: List<LiveEpgProgram>, nowMillis: Long = System.currentTimeMillis()): Int {
            return programs.indexOfFirst { it.isOnAir(nowMillis) }
        }

        /**
         * At most [max] of a day's [programs] (in time order): the one on air at [nowMillis] and those
         * after it, earlier ones filling the rest, so a short window still holds what is on now.
         */
        fun window(programs: List<LiveEpgProgram>, max: Int, nowMillis: Long = System.currentTimeMillis()): List<LiveEpgProgram> {
            val upcoming = programs.dropWhile { it.hasEnded(nowMillis) }
            return if (upcoming.size >= max) upcoming.take(max) else programs.takeLast(max)
        }

        fun hasTimes(programs: List<LiveEpgProgram>): Boolean {
            return programs.any { it.startMillis > 0L }
        }
    }
}
