package com.evnenix.tv

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.evnenix.tv.model.AppStyleMode

/**
 * Applies the classic style's fonts to a view tree that inflates its own
 * layout. Under any other style each text view gets back the face it had
 * before this first touched it.
 */
object AppStyleTypeface {
    /** Body-scale labels stay regular; bold headings take the display face. */
    private const val HEADING_SP = 18f

    /** Keeps the face each view declared, so a restore has a definition to return to. */
    private val ORIGINAL_TAG = R.id.stbOriginalTypefaceTag

    fun applyToViewTree(view: View?) {
        // A null root is ignored. Under any non-classic style both faces stay null, so each text
        // view goes back to its remembered face.
        view ?: return
        val classic = AppLook.style(view.context) == AppStyleMode.CLASSIC
        val display = if (classic) ClassicFonts.bold(view.context) else null
        val body = if (classic) ClassicFonts.regular(view.context) else null
        walk(view, display, body)
    }

    /**
     * The marker tag stops the whole subtree, not just the tagged view.
     */
    private fun walk(view: View, display: Typeface?, body: Typeface?) {
        // Views marked as having their own look, and their children, are left alone.
        if (view.tag == "classic-tv-own-look") return
        if (view is TextView) apply(view, display, body)
        (view as? ViewGroup)?.let { group ->
            for (index in 0 until group.childCount) walk(group.getChildAt(index), display, body)
        }
    }

    /**
     * Only the first visit records the face, so later passes still restore what the layout
     * declared.
     */
    private fun apply(view: TextView, display: Typeface?, body: Typeface?) {
        // The face a view had is remembered the first time it is seen.
        val original = (view.getTag(ORIGINAL_TAG) as? Typeface)
            ?: view.typeface.also { view.setTag(ORIGINAL_TAG, it ?: Typeface.DEFAULT) }

        // Only large bold text counts as a heading.
        val displaySized = view.textSize / view.resources.displayMetrics.scaledDensity >= HEADING_SP
            && view.typeface?.isBold == true

        // Text is treated as a heading only when it is 18sp or larger and bold. At scaledDensity
        // 3, 54px is 18sp. Failing that the body face is used, and the remembered face when there
        // is no body face.
        val target = if (displaySized && display != null) display else body ?: original

        // Passing the current style keeps bold or italic on the new face.
        view.setTypeface(target, view.typeface?.style ?: Typeface.NORMAL)
    }

    /**
     * There is no else branch, so a new style mode fails to compile until it is given a face here.
     */
    private fun displayFace(context: Context, style: AppStyleMode): Typeface? = when (style) {
        AppStyleMode.CINEMA    -> font(context, R.font.anton_regular)
        AppStyleMode.CLARITY   -> font(context, R.font.plus_jakarta_sans_variable)
        AppStyleMode.BROADCAST -> font(context, R.font.space_grotesk_variable)
        AppStyleMode.EDITORIAL -> font(context, R.font.bricolage_grotesque_variable)
        AppStyleMode.VIVID     -> font(context, R.font.plus_jakarta_sans_variable)
        AppStyleMode.CLASSIC   -> null
        AppStyleMode.RETRO     -> retroFont(context, "retro_condensed_semibold")
    }

    private fun bodyFace(context: Context, style: AppStyleMode): Typeface? = when (style) {
        AppStyleMode.CLARITY   -> font(context, R.font.plus_jakarta_sans_variable)
        AppStyleMode.BROADCAST -> font(context, R.font.space_grotesk_variable)
        AppStyleMode.VIVID     -> font(context, R.font.plus_jakarta_sans_variable)
        AppStyleMode.RETRO     -> retroFont(context, "retro_text_medium")
        else -> null
    }

    /**
     * Looks the font up by resource name, so a build without it yields null.
     */
    private fun retroFont(context: Context, resource: String): Typeface? {
        // getIdentifier returns 0 when the name doesn't exist, so a missing font gives null rather
        // than throwing.
        val id = context.resources.getIdentifier(resource, "font", context.packageName)
        return if (id == 0) null else font(context, id)
    }

    /**
     * Any failure to load the font becomes null.
     */
    private fun font(context: Context, resId: Int): Typeface? =
        runCatching { ResourcesCompat.getFont(context, resId) }.getOrNull()
}
