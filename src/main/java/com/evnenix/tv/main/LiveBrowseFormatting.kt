/*
 * Stateless helpers for the live TV browse screen. They flatten category trees into leaf
 * categories and render a short EPG preview as styled text with the on-air program highlighted.
 * They also filter channels by a search query, ranking numeric queries by channel number, and
 * strip a parent's title from child category titles. The breadcrumb path runs from
 * buildLiveBrowseScopeSegments through buildLiveBrowseHeader into buildBrandBreadcrumb and its
 * private append helpers. The only shared values are constant regexes and colors.
 */
package com.evnenix.tv.main

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.annotation.AttrRes
import com.evnenix.tv.BrandConfig
import com.evnenix.tv.CategoryLabelTranslator
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.LiveEpgProgram
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.resolveThemeColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object LiveBrowseFormatting {
    /**
     * Slots are taken after ended programs are dropped but before blank titles are removed, so
     * fewer than three lines may appear.
     */
    private const val PREVIEW_EPG_MAX_PROGRAMS = 3
    /**
     * The limit includes the three-character ellipsis added by compactLivePreviewEpgTitle.
     */
    private const val PREVIEW_EPG_TITLE_MAX_CHARS = 42
    private val WHITESPACE_REGEX = Regex("\\s+")
    /**
     * Matches any character that is neither a letter nor a digit in any script, so comparisons can
     * ignore spaces and punctuation.
     */
    private val NON_ALNUM_REGEX = Regex("[^\\p{L}\\p{N}]")
    /**
     * Fixed RGB colors, not theme attributes, so the on-air highlight looks the same in every
     * theme.
     */
    private val NOW_PLAYING_BG = Color.rgb(232, 235, 240)
    private val NOW_PLAYING_FG = Color.rgb(28, 34, 42)

    /**
     * Depth-first recursion keeps source order. A group contributes only the leaves below it, and
     * an empty group contributes nothing.
     */
    fun flattenLiveLeafCategories(source: List<LiveCategory>): List<LiveCategory> = buildList {
        source.forEach { category ->
            if (category.isGroup) {
                addAll(flattenLiveLeafCategories(category.children))
            } else {
                add(category)
            }
        }
    }

    fun buildLivePreviewEpgMeta(
        context: Context,
        programs: List<LiveEpgProgram>,
    ): CharSequence {
        val now = System.currentTimeMillis()
        val hasTimeInfo = LiveEpgProgram.hasTimes(programs)
        val visiblePrograms = if (hasTimeInfo) {
            // Both filters use the same now value, so a program ending exactly at this instant is
            // judged consistently.
            programs.filterNot { it.hasEnded(now) }
        } else {
            programs
        }
        // take runs before mapNotNull, so blank titles still use up slots. For programs [A, blank,
        // C, D], only A and C are shown.
        val selectedPrograms = visiblePrograms
            .take(PREVIEW_EPG_MAX_PROGRAMS)
            .mapNotNull { program ->
                val title = compactLivePreviewEpgTitle(FormParts.epgShownTitle(context, program.title))
                if (title.isBlank()) {
                    null
                } else {
                    program to title
                }
            }
        if (selectedPrograms.isEmpty()) {
            return ""
        }
        // Without time info the first entry is treated as the one on air.
        val onAirIndex = if (hasTimeInfo) {
            // This index refers to selectedPrograms, matching forEachIndexed below. It is -1 when
            // nothing is on air, and then no line is highlighted.
            selectedPrograms.indexOfFirst { (program, _) -> program.isOnAir(now) }
        } else {
            0
        }
        val builder = SpannableStringBuilder()
        selectedPrograms.forEachIndexed { index, (program, title) ->
            val segmentStart = builder.length
            builder.append(program.timeRangeText().ifBlank { "--" })
            builder.append(" - ")
            builder.append(title)
            if (index == onAirIndex) {
                builder.append(" (")
                builder.append(context.getString(R.string.player_live_schedule_now_playing))
                builder.append(")")
            }
            val segmentEnd = builder.length
            if (index == onAirIndex) {
                // Exclusive-exclusive bounds keep later appended lines from inheriting the
                // highlight.
                builder.setSpan(
                    BackgroundColorSpan(NOW_PLAYING_BG),
                    segmentStart,
                    segmentEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                builder.setSpan(
                    ForegroundColorSpan(NOW_PLAYING_FG),
                    segmentStart,
                    segmentEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                builder.setSpan(
                    StyleSpan(android.graphics.Typeface.BOLD),
                    segmentStart,
                    segmentEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            // The newline goes only between entries, so there is no trailing line break.
            if (index < selectedPrograms.lastIndex) {
                builder.append('\n')
            }
        }
        // The builder is returned as a CharSequence, so its spans reach the view.
        return builder
    }

    /**
     * Runs of whitespace collapse to single spaces. A 50-character title becomes its first 39
     * characters, with trailing spaces trimmed, plus "...", for at most 42 characters.
     */
    fun compactLivePreviewEpgTitle(title: String): String {
        val compact = title.replace(WHITESPACE_REGEX, " ").trim()
        if (compact.length <= PREVIEW_EPG_TITLE_MAX_CHARS) return compact
        return compact.take(PREVIEW_EPG_TITLE_MAX_CHARS - 3).trimEnd() + "..."
    }

    /**
     * A null config leaves the first two fields empty, giving keys like "||" followed by the
     * channel id.
     */
    fun livePreviewEpgCacheKey(
        config: PortalConfig?,
        channel: LiveChannel,
    ): String = listOf(
        config?.baseUrl.orEmpty(),
        config?.macAddress.orEmpty(),
        channel.id,
    ).joinToString("|")

    fun livePreviewEpgDateParam(): String {
        // Locale.US keeps ASCII digits. The date uses the device's default time zone. A new
        // formatter is made on each call, so no SimpleDateFormat instance is shared.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return fmt.format(Date())
    }

    fun filterLiveChannelsByQuery(
        channels: List<LiveChannel>,
        rawQuery: String,
    ): List<LiveChannel> {
        val query = rawQuery.trim().lowercase(Locale.US)
        val terms = query.split(WHITESPACE_REGEX).filter { it.isNotBlank() }
        // A blank or whitespace-only query returns the input list unchanged.
        if (terms.isEmpty()) return channels
        // A channel titled "BBC 1" with number "101" has the haystack "bbc 1 101", which does not
        // contain the query "bbc1". Its compacted form "bbc1101" does contain it, so the channel
        // matches.
        val compactQuery = query.replace(NON_ALNUM_REGEX, "")
        // A channel matches when every term is found, or when the query matches ignoring punctuation and spaces.
        val matches = channels.filter { channel ->
            val haystack = channel.title.lowercase(Locale.US) + " " + channel.number.lowercase(Locale.US)
            val allTermsMatch = terms.all { term -> haystack.contains(term) }
            allTermsMatch || (compactQuery.isNotEmpty() && haystack.replace(NON_ALNUM_REGEX, "").contains(compactQuery))
        }
        // Ranking applies only when the trimmed query is a single run of digits. Otherwise the
        // filter order is kept.
        if (terms.size != 1 || !rawQuery.trim().all(Char::isDigit)) {
            return matches
        }
        // Numeric queries rank exact channel numbers first, then number prefixes, then the rest.
        val rawNumber = rawQuery.trim()
        // For query "10" with matching channels numbered 5, 101 and 10, the result order is 10,
        // 101, 5. Each group keeps its filter order.
        val exact = matches.filter { it.number.trim() == rawNumber }
        val partial = matches.filter { it.number.trim().startsWith(rawNumber) && it !in exact }
        val rest = matches.filter { it !in exact && it !in partial }
        return exact + partial + rest
    }

    /**
     * With title "Sports - Football" and parent "Sports", the result is "Football". If stripping
     * leaves nothing, as when the title equals the parent, the trimmed title is kept.
     */
    fun stripParentTitleFromLiveCategory(title: String, parentTitle: String): String {
        val trimmedTitle = title.trim()
        val trimmedParent = parentTitle.trim()
        if (trimmedTitle.isBlank() || trimmedParent.isBlank()) return trimmedTitle
        if (!trimmedTitle.startsWith(trimmedParent, ignoreCase = true)) return trimmedTitle
        // This boundary check stops partial-word stripping. "Sportsman" under parent "Sports"
        // stays whole because a letter follows a parent that ends in a letter.
        if (trimmedParent.last().isLetterOrDigit() && trimmedTitle.getOrNull(trimmedParent.length)?.isLetterOrDigit() == true) return trimmedTitle
        val suffix = trimmedTitle.substring(trimmedParent.length).trimStart(' ', '-', ':', '/', '|', '>', '_').trim()
        return suffix.ifBlank { trimmedTitle }
    }

    /**
     * Only child categories have the parent prefix removed.
     */
    fun displayLiveCategoryTitle(category: LiveCategory): String =
        if (category.isChild) {
            stripParentTitleFromLiveCategory(category.title, category.parentGroupTitle)
        } else {
            category.title
        }

    fun buildLiveBrowseScopeSegments(
        context: Context,
        scopeCategory: LiveCategory?,
    ): List<String> {
        // A null scope yields no segments, so the header shows only the brand and the root label.
        val category = scopeCategory ?: return emptyList()
        val categoryTitle = displayLiveCategoryTitle(category)
        return buildList {
            // The parent is added only for child categories with a nonblank parent title. Each
            // segment is translated before it is added.
            category.parentGroupTitle
                .trim()
                .takeIf { category.isChild && it.isNotBlank() }
                ?.let { parentTitle -> add(CategoryLabelTranslator.translate(context, parentTitle)) }
            categoryTitle
                .takeIf { it.isNotBlank() }
                ?.let { add(CategoryLabelTranslator.translate(context, it)) }
        }
    }

    fun buildLiveSearchScopeLabel(
        context: Context,
        scopeCategory: LiveCategory?,
    ): String {
        val category = scopeCategory ?: return context.getString(R.string.nav_live_tv)
        val categoryTitle = displayLiveCategoryTitle(category)
        val parentTitle = category.parentGroupTitle
        // Unlike buildLiveBrowseScopeSegments, this shows the parent whenever its title is
        // nonblank, without checking isChild.
        return if (parentTitle.isNotBlank() && categoryTitle.isNotBlank()) {
            "${CategoryLabelTranslator.translate(context, parentTitle.trim())} > ${CategoryLabelTranslator.translate(context, categoryTitle)}"
        } else if (categoryTitle.isNotBlank()) {
            CategoryLabelTranslator.translate(context, categoryTitle)
        } else {
            context.getString(R.string.nav_live_tv)
        }
    }

    fun buildBrandBreadcrumb(
        context: Context,
        rootLabel: String,
        scopeSegments: List<String>,
    ): CharSequence {
        val builder = SpannableStringBuilder()
        // The brand lead and accent have no separator between them, so they read as one word in
        // two colors.
        appendBrandBreadcrumbSegment(context, builder, BrandConfig.NAME_LEAD, R.attr.stbColorText)
        appendBrandBreadcrumbSegment(context, builder, BrandConfig.NAME_ACCENT, R.attr.stbColorAccent)
        appendBrandBreadcrumbSeparator(context, builder)
        appendBrandBreadcrumbSegment(context, builder, rootLabel, R.attr.stbColorTextSoft)
        // A separator comes before every segment. A blank segment is skipped by the append helper,
        // but its separator is still written.
        scopeSegments.forEach { segment ->
            appendBrandBreadcrumbSeparator(context, builder)
            appendBrandBreadcrumbSegment(context, builder, segment, R.attr.stbColorTextSoft)
        }
        return builder
    }

    fun buildLiveBrowseHeader(
        context: Context,
        scopeSegments: List<String>,
    ): CharSequence {
        val rootLabel = context.getString(R.string.nav_live_tv)
        return buildBrandBreadcrumb(
            context = context,
            rootLabel = rootLabel,
            scopeSegments = scopeSegments,
        )
    }

    private fun appendBrandBreadcrumbSegment(
        context: Context,
        builder: SpannableStringBuilder,
        text: String,
        @AttrRes colorAttrRes: Int,
    ) {
        // Blank text adds neither characters nor spans.
        if (text.isBlank()) return
        val start = builder.length
        builder.append(text)
        // The color is resolved from the context's theme on each call.
        builder.setSpan(
            ForegroundColorSpan(context.resolveThemeColor(colorAttrRes)),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        builder.setSpan(
            StyleSpan(android.graphics.Typeface.BOLD),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    private fun appendBrandBreadcrumbSeparator(
        context: Context,
        builder: SpannableStringBuilder,
    ) {
        val start = builder.length
        // The separator is muted and not bold, so it stands apart from the bold segments.
        builder.append(" > ")
        builder.setSpan(
            ForegroundColorSpan(context.resolveThemeColor(R.attr.stbColorTextMuted)),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

}
