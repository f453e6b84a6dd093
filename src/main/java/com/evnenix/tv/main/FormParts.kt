/*
 * Supplies the TV build's versions of MainActivity's swappable UI pieces, such as the shell,
 * portraits, key dispatch, channel sheet, search box and exit dialog, along with text and drawable
 * helpers. Most factories ignore their arguments and either return one shared instance or build a
 * new one bound to the host. Row and clock backgrounds depend on the style that AppLook.style
 * reports at call time, so callers get a fresh answer after the style changes. The EPG helpers
 * match provider titles against two fixed lowercase sets, so a title can count as a placeholder
 * and still be shown unchanged.
 */
package com.evnenix.tv.main

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.evnenix.tv.AppLook
import com.evnenix.tv.ChannelSheet
import com.evnenix.tv.ChannelSheetCategory
import com.evnenix.tv.ChannelSheetDesign
import com.evnenix.tv.CinemaChannelSheet
import com.evnenix.tv.EdgeSliderHost
import com.evnenix.tv.EdgeSliders
import com.evnenix.tv.ExitDialog
import com.evnenix.tv.MainActivity
import com.evnenix.tv.OnAirColors
import com.evnenix.tv.onAirRowBackground
import com.evnenix.tv.R
import com.evnenix.tv.RotateSuggestion
import com.evnenix.tv.SearchBoxLook
import com.evnenix.tv.SlantDrawable
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem
import java.util.Locale

internal object FormParts {

    /** Provider titles that are shown as the localized "no details" text. */
    private val EPG_TRANSLATED_PLACEHOLDERS = setOf(
        "no details available",
        "no information",
        "no epg",
        "no programme information",
        "no program information",
        "n/a",
    )

    /** Provider titles that carry no real programme information. */
    private val EPG_PLACEHOLDERS = setOf(
        "no details available",
        "no information",
        "no info",
        "no information available",
        "no epg",
        "no programme information",
        "no program information",
        "no program info",
        "n/a",
        "-",
    )

    /** This build does not use touch navigation. */
    const val touch = false

    /** True when the title is one of the "no details" placeholders. */
    fun epgIsPlaceholder(title: String): Boolean {
        // Trimming and lowercasing with a fixed locale make " N/A " match "n/a" whatever the
        // device language, and a blank title returns false.
        val key = title.trim().lowercase(Locale.US)
        // For example, "No Info" is a placeholder here, but epgShownTitle leaves it as it is,
        // because "no info" is missing from the translated set.
        return key.isNotEmpty() && key in EPG_PLACEHOLDERS
    }

    /** Renames provider placeholders to the localized "no details" text. */
    fun epgShownTitle(context: Context, title: String): String =
        if (title.trim().lowercase(Locale.US) in EPG_TRANSLATED_PLACEHOLDERS)
            /**
             * " N/A " becomes the localized text. Any title that does not match comes back with
             * its own casing and spacing.
             */
            context.getString(R.string.epg_no_details) else title

    /**
     * Each call builds a new TvShellLayout tied to this host.
     */
    fun shell(host: MainActivity): TvShell = TvShellLayout(host)

    /**
     * The host is not used, and every call returns the same TvMoviePortrait value.
     */
    fun moviePortrait(host: MainActivity): MoviePortrait = TvMoviePortrait

    /**
     * As with moviePortrait, the host is ignored and the same value comes back each time.
     */
    fun livePortrait(host: MainActivity): LivePortrait = TvLivePortrait

    /**
     * Each call makes a new KeyDispatchSection, so callers should keep the one they get rather
     * than call this again.
     */
    fun keyDispatch(host: MainActivity): KeyDispatch = KeyDispatchSection(host)

    /**
     * The activity is not used, and the shared TvRotateSuggestion is returned every time.
     */
    fun rotateSuggestion(activity: ComponentActivity): RotateSuggestion =
        TvRotateSuggestion

    /**
     * This always returns null, so callers must handle having no edge sliders.
     */
    fun edgeSliders(activity: ComponentActivity, host: EdgeSliderHost): EdgeSliders? = null

    /**
     * Every argument goes to CinemaChannelSheet unchanged and in order. The function-typed ones
     * let the sheet read categories, the current channel and the design whenever it needs them.
     */
    fun channelSheet(
        activity: Activity,
        categories: () -> List<ChannelSheetCategory>,
        currentChannelId: () -> String?,
        onPlay: (List<LiveChannel>, Int, String) -> Unit,
        menu: List<Pair<String, String>>,
        onMenu: (String) -> Unit,
        onExitRequest: (() -> Unit)?,
        design: () -> ChannelSheetDesign,
        nowPlaying: ((LiveChannel, (String, Float) -> Unit) -> Unit)?,
    ): ChannelSheet = CinemaChannelSheet(
        activity, categories, currentChannelId, onPlay, menu, onMenu,
        onExitRequest, design, nowPlaying,
    )

    /** the broadcast-dress search box. */
    fun searchBoxStyler(context: Context): SearchBoxStyler = SearchBoxLook(context)

    /** branded exit dialog. */
    fun showExitDialog(activity: Activity, onExit: () -> Unit): Boolean {
        // Exiting runs only through onExit, which the dialog calls.
        ExitDialog.show(activity, onExit)
        // This always reports true, meaning the dialog took over the exit request.
        return true
    }

    /** the big clock's slate slant backdrop in the broadcast style; null otherwise. */
    fun clockBackground(context: Context): Drawable? =
        if (AppLook.style(context) == AppStyleMode.BROADCAST) SlantDrawable(
            fill = OnAirColors.SLATE_DEEP,
            wipeWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f, context.resources.displayMetrics,
            ),
            wipeColour = OnAirColors.accent(context),
        ).apply { wipe = true } else null

    /** the channel/movie list row background; broadcast dresses, retro swaps, others keep XML. */
    fun browseRowBackground(context: Context): Drawable? = when (AppLook.style(context)) {
        // Broadcast style uses the shared on-air row drawable.
        AppStyleMode.BROADCAST -> onAirRowBackground(context)
        // mutate() gives this row its own drawable state, so changing it leaves other users of
        // bg_list_item_retro alone. If the resource is missing, the result is null and the row
        // keeps its XML background.
        AppStyleMode.RETRO ->
            ContextCompat.getDrawable(context, R.drawable.bg_list_item_retro)?.mutate()
        else -> null
    }

    /**
     * My Licence "valid till" line; null for an unknown kind.
     */
    fun licenceStatusLine(context: Context, kind: String, date: String = ""): String? = when (kind) {
        "trial" -> context.getString(R.string.licence_status_line_trial)
        "trial_until" -> context.getString(R.string.licence_status_line_trial_until, date)
        "active_until" -> context.getString(R.string.licence_status_line_active_until, date)
        "active" -> context.getString(R.string.licence_status_line_active)
        "lifetime" -> context.getString(R.string.licence_status_line_lifetime)
        else -> null
    }

    /*
     * Portal-agnostic licence vocab (wire values i18n'd for display).
     */
    fun licenceStatusLabel(context: Context, normalizedStatus: String): String = context.getString(
        when (normalizedStatus) {
            "active" -> R.string.licence_status_active
            "trial" -> R.string.licence_status_trial
            "expired" -> R.string.licence_status_expired
            "blocked" -> R.string.licence_status_blocked
            "inactive" -> R.string.licence_status_inactive
            "unverified" -> R.string.licence_status_unverified
            else -> R.string.licence_status_unknown
        },
    )

    /**
     * The plan id is trimmed, lowercased and has dashes and spaces turned into underscores, so "
     * Family-Lifetime " matches "family_lifetime" and "Annual" maps to the yearly label. Any other
     * plan gives null.
     */
    fun licencePlanLabel(context: Context, planId: String): String? = when (planId.trim().lowercase(Locale.ROOT).replace('-', '_').replace(' ', '_')) {
        "trial" -> context.getString(R.string.licence_plan_trial_fallback)
        "monthly" -> context.getString(R.string.licence_plan_monthly)
        "yearly", "annual" -> context.getString(R.string.licence_plan_yearly)
        "lifetime" -> context.getString(R.string.licence_plan_lifetime)
        "family" -> context.getString(R.string.licence_plan_family)
        "family_lifetime" -> context.getString(R.string.licence_plan_family_lifetime)
        "custom" -> context.getString(R.string.licence_plan_custom)
        else -> null
    }

    /** the ok-hint for catch-up: an accent-coloured play mark before the label. */
    fun epgCatchUpHint(context: Context, fromStart: Boolean, accent: Int): CharSequence =
        SpannableStringBuilder().apply {
            // The play glyph comes first, followed by two spaces.
            append("▶  ")
            // The span covers only index 0, which is the glyph. EXCLUSIVE_EXCLUSIVE keeps the
            // label added next from taking on the accent colour.
            setSpan(ForegroundColorSpan(accent), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(
                context.getString(
                    if (fromStart) R.string.player_live_epg_ok_watch_from_start
                    else R.string.player_live_epg_ok_watch_again,
                ),
            )
        }

    /** no custom search-results page here. */
    fun showPlainSearchResults(
        activity: Activity,
        title: String,
        sections: List<SearchResultSection>,
        emptyText: String,
        bindPoster: (MovieItem, ImageView, TextView) -> Unit,
        onChannel: (LiveChannel) -> Unit,
        onMovie: (MovieItem) -> Unit,
    ): Unit = Unit

    /**
     * This returns the plain string resource with no arguments.
     */
    fun speedTestBusyText(context: Context): String =
        context.getString(R.string.speed_test_busy)

    /** the guide "day" pill reads as a month date (24 april). */
    const val guideDayPillPattern: String = "d MMMM"
}
