package com.evnenix.tv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/** A colour attr of the current theme (stbColor*); transparent when the theme lacks it. */
fun resolveThemeColor(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) return Color.TRANSPARENT
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
}

@JvmName("resolveThemeColorOf")
fun Context.resolveThemeColor(@AttrRes attr: Int): Int = resolveThemeColor(this, attr)

/** A drawable attr of the current theme (stbListItemBackground, stbPanelBackground). */
fun resolveThemeDrawable(context: Context, @AttrRes attr: Int): Drawable {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) return ColorDrawable(Color.TRANSPARENT)
    if (value.resourceId != 0) ContextCompat.getDrawable(context, value.resourceId)?.let { return it }
    return ColorDrawable(value.data)
}

@JvmName("resolveThemeDrawableOf")
fun Context.resolveThemeDrawable(@AttrRes attr: Int): Drawable = resolveThemeDrawable(this, attr)
