/*
 * Builds the app's user-selectable look and applies it to Android views: a wallpaper or
 * theme-colored root background, a global text color override, and state-based highlight drawables
 * for focus and selection. Each public entry point either reads the saved choice from
 * AppBackgroundStorage, AppFontColorStorage or AppHighlightColorStorage or takes it as an
 * argument, then gets concrete colors through resolveThemeColor. The view-tree methods walk a
 * hierarchy recursively. The text override records each TextView's original colors in view tags so
 * that a later clear can put them back. Highlight backgrounds are StateListDrawables built from
 * GradientDrawable strokes, with sizes given in dp and partly taken from AppLayoutSpec.
 */
package com.evnenix.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.switchmaterial.SwitchMaterial
import com.evnenix.tv.data.AppBackgroundStorage
import com.evnenix.tv.data.AppFontColorStorage
import com.evnenix.tv.data.AppHighlightColorStorage
import com.evnenix.tv.main.FormParts
import com.evnenix.tv.model.AppBackgroundMode
import com.evnenix.tv.model.AppHighlightColorMode

object AppAppearanceHelper {
    /**
     * Alpha of 0x4D (77 of 255, about 30%) put on surface colors while a wallpaper image is
     * active, so the image shows through panels.
     */
    private const val BACKGROUND_SURFACE_ALPHA = 0x4D
    /**
     * Black at the same 0x4D alpha, layered over the wallpaper in applyRootBackground.
     */
    private const val WALLPAPER_SCRIM_COLOR = 0x4D000000
    /**
     * Hint text keeps the override color's RGB at alpha 0xB8 (184 of 255, about 72%).
     */
    private const val HINT_ALPHA = 0xB8
    /**
     * Theme preview cards keep their own backgrounds because shouldSkipHighlightOverride checks
     * membership here; the set is built lazily on first use.
     */
    private val themeCardIds by lazy {
        setOf(
            R.id.settings2ThemeWhiteCard,
            R.id.settings2ThemeCrimsonCard,
            R.id.settings2ThemeOceanCard,
            R.id.settings2ThemeVioletCard,
            R.id.settings2ThemeEmeraldCard,
            R.id.settings2ThemeAmberCard,
            R.id.settings2ThemeRoseCard
        )
    }

    /**
     * Loads the saved background mode and delegates; a null view does nothing.
     */
    fun applyRootBackground(view: View?) {
        if (view == null) return
        applyRootBackground(view, AppBackgroundStorage.load(view.context))
    }

    fun applyRootBackground(view: View?, backgroundMode: AppBackgroundMode) {
        if (view == null) return
        // A drawableResId of 0 selects the plain theme color; mutate() keeps later changes to this
        // drawable from reaching other users of the same resource.
        val wallpaper =
            if (backgroundMode.drawableResId != 0) {
                ContextCompat.getDrawable(view.context, backgroundMode.drawableResId)?.mutate()
            } else {
                null
            }
        // A failed lookup falls back to the theme background color, the same as mode 0.
        if (wallpaper == null) {
            view.setBackgroundColor(resolveThemeColor(view.context, R.attr.stbColorBg))
        } else {
            // Wallpaper image with a dark scrim on top to keep content readable
            view.background = LayerDrawable(
                arrayOf(centerCrop(wallpaper), ColorDrawable(WALLPAPER_SCRIM_COLOR))
            )
        }
    }

    /**
     * Applies the same crop wrapping as the wallpaper path, but without the scrim; returns null
     * when the resource can't be loaded, and non-bitmap drawables come back uncropped.
     */
    fun centerCropBackground(context: Context, @DrawableRes resId: Int): Drawable? {
        return ContextCompat.getDrawable(context, resId)?.mutate()?.let(::centerCrop)
    }

    /**
     * Reads storage on every call, so a changed background takes effect on the next call.
     */
    fun hasImageBackground(context: Context): Boolean {
        return AppBackgroundStorage.load(context).drawableResId != 0
    }

    /**
     * With a wallpaper, the theme color keeps its RGB but takes alpha 0x4D, so opaque 0xFF202020
     * becomes 0x4D202020; without a wallpaper the color is returned unchanged.
     */
    fun resolveSurfaceColor(context: Context, @AttrRes attrRes: Int, focused: Boolean = false): Int {
        val color = resolveThemeColor(context, attrRes)
        return if (hasImageBackground(context)) {
            ColorUtils.setAlphaComponent(color, BACKGROUND_SURFACE_ALPHA)
        } else {
            color
        }
    }

    /**
     * A stored null color means no override, so the tree is restored to its recorded original
     * colors instead.
     */
    fun applyTextColorOverrideToViewTree(view: View?) {
        if (view == null) return
        val color = AppFontColorStorage.load(view.context).colorInt
        if (color != null) {
            applyTextColorOverrideToViewTree(view, color)
        } else {
            clearTextColorOverrideFromViewTree(view)
        }
    }

    fun applyTextColorOverrideToViewTree(view: View?, color: Int) {
        if (view == null) return
        applyTextColorOverrideInternal(view, color)
    }

    fun clearTextColorOverrideFromViewTree(view: View?) {
        if (view == null) return
        restoreTextColorOverrideInternal(view)
    }

    /**
     * Returns null for any attribute outside the four text attrs; for text attrs it returns the
     * stored color, which is itself null when no override is set.
     */
    fun resolveTextColorOverride(context: Context, @AttrRes attrRes: Int): Int? {
        if (!isTextColorAttr(attrRes)) return null
        return AppFontColorStorage.load(context).colorInt
    }

    /**
     * The user's highlight color wins; when none is set (colorInt is null), the theme accent is
     * used.
     */
    fun resolveHighlightSelectedColor(
        context: Context,
        highlightMode: AppHighlightColorMode = AppHighlightColorStorage.load(context)
    ): Int {
        return highlightMode.colorInt ?: resolveThemeColor(context, R.attr.stbColorAccent)
    }

    /**
     * A user color is shifted by deriveFocusedHighlightColor so that focus looks different from
     * selection; without a user color, the theme's focus border color is used.
     */
    fun resolveHighlightFocusedColor(
        context: Context,
        highlightMode: AppHighlightColorMode = AppHighlightColorStorage.load(context)
    ): Int {
        return highlightMode.colorInt?.let(::deriveFocusedHighlightColor)
            ?: resolveThemeColor(context, R.attr.stbColorBorderFocus)
    }

    /**
     * Uses the row background from FormParts when it returns one, and otherwise the standard list
     * item highlight.
     */
    fun createBrowseRowBackground(context: Context): Drawable {
        return FormParts.browseRowBackground(context)
            ?: createListItemHighlightBackground(context)
    }

    fun createListItemHighlightBackground(
        context: Context,
        focusOnly: Boolean = false,
        highlightMode: AppHighlightColorMode = AppHighlightColorStorage.load(context)
    ): Drawable {
        // A StateListDrawable uses the first entry whose states all match, so the order of entries
        // sets priority: focused beats selected. The empty state set matches everything, so it
        // must come last.
        val drawable = StateListDrawable()
        drawable.addState(
            intArrayOf(android.R.attr.state_focused),
            createStrokeDrawable(
                context = context,
                strokeColor = resolveHighlightFocusedColor(context, highlightMode),
                strokeWidthDp = 3,
                cornerRadiusDp = AppLayoutSpec.of(context).rowCornerDp,
                fillAttr = R.attr.stbColorPanelAlt
            )
        )
        // With focusOnly, no selected entry is added, so a selected but unfocused row shows the
        // resting look.
        if (!focusOnly) {
            val selected = resolveHighlightSelectedColor(context, highlightMode)
            drawable.addState(intArrayOf(android.R.attr.state_selected), createSelectedBarDrawable(context, selected))
        }
        drawable.addState(intArrayOf(), restingRowDrawable(context))
        return drawable
    }

    /**
     * Without ruling, the resting row is a 1dp outline in the theme border color with row-spec
     * corners and the default panel fill.
     */
    private fun restingRowDrawable(context: Context): Drawable {
        val spec = AppLayoutSpec.of(context)
        if (!spec.rowRuled) {
            return createStrokeDrawable(
                context,
                resolveThemeColor(context, R.attr.stbColorBorder),
                strokeWidthDp = 1,
                cornerRadiusDp = spec.rowCornerDp
            )
        }
        // Ruled layout: transparent row with a 1dp divider line along the bottom
        val rule = GradientDrawable().apply {
            setColor(resolveThemeColor(context, R.attr.stbColorBorder))
        }
        val transparent = GradientDrawable().apply { setColor(Color.TRANSPARENT) }
        return LayerDrawable(arrayOf(transparent, rule)).apply {
            // Layer 1 is the rule: pinned to the bottom, stretched across the width and 1dp tall,
            // while layer 0 fills the rest transparently.
            setLayerGravity(1, android.view.Gravity.BOTTOM or android.view.Gravity.FILL_HORIZONTAL)
            setLayerHeight(1, dp(context, 1))
        }
    }

    /**
     * A selected row keeps a neutral 1dp outline with 12dp corners and gets a colored bar on its
     * start edge.
     */
    private fun createSelectedBarDrawable(context: Context, barColor: Int): Drawable {
        val base = createStrokeDrawable(
            context,
            resolveThemeColor(context, R.attr.stbColorBorder),
            strokeWidthDp = 1,
            cornerRadiusDp = 12,
            fillAttr = R.attr.stbColorPanelAlt
        )
        val bar = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(barColor)
            cornerRadius = dp(context, 3).toFloat()
        }
        return LayerDrawable(arrayOf(base, bar)).apply {
            // The bar is 5dp wide and sits on the start edge (left in LTR, right in RTL); it spans
            // the full height minus 9dp insets at the top and bottom.
            setLayerGravity(1, android.view.Gravity.START or android.view.Gravity.FILL_VERTICAL)
            setLayerWidth(1, dp(context, 5))
            setLayerInsetTop(1, dp(context, 9))
            setLayerInsetBottom(1, dp(context, 9))
        }
    }

    /**
     * A focused button gets a 2dp highlight stroke on the alternate panel fill; every other state
     * shows a 1dp theme-border outline with 12dp corners.
     */
    fun createButtonHighlightBackground(
        context: Context,
        highlightMode: AppHighlightColorMode = AppHighlightColorStorage.load(context)
    ): Drawable {
        val drawable = StateListDrawable()
        drawable.addState(
            intArrayOf(android.R.attr.state_focused),
            createStrokeDrawable(
                context = context,
                strokeColor = resolveHighlightFocusedColor(context, highlightMode),
                strokeWidthDp = 2,
                cornerRadiusDp = AppLayoutSpec.of(context).rowCornerDp,
                fillAttr = R.attr.stbColorPanelAlt
            )
        )
        drawable.addState(
            intArrayOf(),
            createStrokeDrawable(
                context = context,
                strokeColor = resolveThemeColor(context, R.attr.stbColorBorder),
                strokeWidthDp = 1,
                cornerRadiusDp = 12
            )
        )
        return drawable
    }

    fun createMovieDetailPlayButtonHighlightBackground(
        context: Context,
        highlightMode: AppHighlightColorMode = AppHighlightColorStorage.load(context)
    ): Drawable {
        // Order sets priority here: selected wins even over disabled, and a disabled button shows
        // the neutral outline even when focused. The focus stroke therefore appears only on
        // enabled, unselected buttons; -state_enabled matches when the enabled state is absent.
        val drawable = StateListDrawable()
        drawable.addState(
            intArrayOf(android.R.attr.state_selected),
            createStrokeDrawable(
                context = context,
                strokeColor = resolveHighlightSelectedColor(context, highlightMode),
                strokeWidthDp = 2,
                cornerRadiusDp = AppLayoutSpec.of(context).rowCornerDp,
                fillAttr = R.attr.stbColorPanelAlt
            )
        )
        drawable.addState(
            intArrayOf(-android.R.attr.state_enabled),
            createStrokeDrawable(
                context = context,
                strokeColor = resolveThemeColor(context, R.attr.stbColorBorder),
                strokeWidthDp = 1,
                cornerRadiusDp = 12
            )
        )
        drawable.addState(
            intArrayOf(android.R.attr.state_focused),
            createStrokeDrawable(
                context = context,
                strokeColor = resolveHighlightFocusedColor(context, highlightMode),
                strokeWidthDp = 2,
                cornerRadiusDp = AppLayoutSpec.of(context).rowCornerDp,
                fillAttr = R.attr.stbColorPanelAlt
            )
        )
        drawable.addState(
            intArrayOf(),
            createStrokeDrawable(
                context = context,
                strokeColor = resolveThemeColor(context, R.attr.stbColorBorder),
                strokeWidthDp = 1,
                cornerRadiusDp = 12
            )
        )
        return drawable
    }

    /**
     * The default argument reads storage from the view's context, or uses DEFAULT when the view is
     * null; the null check then returns before any work is done.
     */
    fun applyHighlightOverrideToViewTree(
        view: View?,
        highlightMode: AppHighlightColorMode = view?.context?.let(AppHighlightColorStorage::load)
            ?: AppHighlightColorMode.DEFAULT
    ) {
        if (view == null) return
        applyHighlightOverrideInternal(view, highlightMode)
    }

    /**
     * Original colors are tagged only when no tag exists yet, so repeated overrides keep the first
     * colors recorded rather than the previous override.
     */
    private fun applyTextColorOverrideInternal(view: View, color: Int) {
        if (view is TextView) {
            if (view.getTag(R.id.tag_app_original_text_color) == null) {
                view.setTag(R.id.tag_app_original_text_color, view.currentTextColor)
            }
            if (view.getTag(R.id.tag_app_original_hint_text_color) == null) {
                view.setTag(R.id.tag_app_original_hint_text_color, view.currentHintTextColor)
            }
            view.setTextColor(color)
            view.setHintTextColor(ColorUtils.setAlphaComponent(color, HINT_ALPHA))
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyTextColorOverrideInternal(view.getChildAt(i), color)
            }
        }
    }

    /**
     * Restores the recorded colors, then clears the tags so the next override captures fresh
     * originals; a TextView without tags keeps its current colors.
     */
    private fun restoreTextColorOverrideInternal(view: View) {
        if (view is TextView) {
            (view.getTag(R.id.tag_app_original_text_color) as? Int)?.let(view::setTextColor)
            (view.getTag(R.id.tag_app_original_hint_text_color) as? Int)?.let(view::setHintTextColor)
            view.setTag(R.id.tag_app_original_text_color, null)
            view.setTag(R.id.tag_app_original_hint_text_color, null)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                restoreTextColorOverrideInternal(view.getChildAt(i))
            }
        }
    }

    private fun applyHighlightOverrideInternal(view: View, highlightMode: AppHighlightColorMode) {
        // A view tagged "accent" or "menu-item" is skipped together with its whole subtree.
        if (view.tag == "accent" || view.tag == "menu-item") return
        applyHighlightBackgroundIfNeeded(view, highlightMode)
        // Children of a RecyclerView are not visited, and shouldSkipHighlightOverride also
        // excludes the RecyclerView itself; the children of other skipped containers, such as
        // ScrollView, are still visited.
        if (view is ViewGroup && view !is RecyclerView) {
            for (i in 0 until view.childCount) {
                applyHighlightOverrideInternal(view.getChildAt(i), highlightMode)
            }
        }
    }

    private fun applyHighlightBackgroundIfNeeded(view: View, highlightMode: AppHighlightColorMode) {
        if (shouldSkipHighlightOverride(view)) return
        // The play button id is checked before the Button type, so that button gets its own
        // selected-aware drawable. Other views are replaced only if they already have a
        // StateListDrawable and can take focus or clicks; everything else keeps its background.
        when {
            view.id == R.id.movieDetailPlayButton -> {
                view.background = createMovieDetailPlayButtonHighlightBackground(view.context, highlightMode)
            }
            view is Button -> {
                view.background = createButtonHighlightBackground(view.context, highlightMode)
            }
            view.background is StateListDrawable && (view.isFocusable || view.isClickable) -> {
                view.background = createListItemHighlightBackground(view.context, highlightMode = highlightMode)
            }
        }
    }

    private fun shouldSkipHighlightOverride(view: View): Boolean {
        return view is EditText ||
            view is SwitchMaterial ||
            view is ScrollView ||
            view is HorizontalScrollView ||
            view is RecyclerView ||
            view.id in themeCardIds
    }

    /**
     * Colors with relative luminance under 0.55 move 24% toward white, and the rest move 18%
     * toward black. For example, pure blue 0xFF0000FF (luminance about 0.07) gets red and green of
     * 0.24*255=61.2, truncated to 61, giving 0xFF3D3DFF; white becomes 255*0.82=209.1, truncated
     * to 209, giving 0xFFD1D1D1.
     */
    private fun deriveFocusedHighlightColor(color: Int): Int {
        // Lighten dark colors, darken light ones
        return if (ColorUtils.calculateLuminance(color) < 0.55) {
            ColorUtils.blendARGB(color, Color.WHITE, 0.24f)
        } else {
            ColorUtils.blendARGB(color, Color.BLACK, 0.18f)
        }
    }

    /**
     * Builds one rounded rectangle with a fill from a theme attr (stbColorPanel by default) and a
     * stroke; widths and radii are given in dp and converted to pixels here.
     */
    private fun createStrokeDrawable(
        context: Context,
        strokeColor: Int,
        strokeWidthDp: Int,
        cornerRadiusDp: Int,
        @AttrRes fillAttr: Int = R.attr.stbColorPanel
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(resolveThemeColor(context, fillAttr))
            cornerRadius = dp(context, cornerRadiusDp).toFloat()
            setStroke(dp(context, strokeWidthDp), strokeColor)
        }
    }

    /**
     * The result is truncated toward zero: 5dp at density 1.5 is 7.5, which gives 7px.
     */
    private fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }

    private fun centerCrop(source: Drawable): Drawable {
        // Only BitmapDrawable content can be cropped; any other drawable type is returned
        // unchanged.
        val bitmap = (source as? BitmapDrawable)?.bitmap ?: return source
        return CenterCropBitmapDrawable(bitmap)
    }

    private fun isTextColorAttr(@AttrRes attrRes: Int): Boolean {
        return attrRes == R.attr.stbColorText ||
            attrRes == R.attr.stbColorTextMuted ||
            attrRes == R.attr.stbColorTextSoft ||
            attrRes == R.attr.stbColorTextSubtle
    }

    /**
     * Scales a bitmap to fill its bounds while keeping the aspect ratio, trimming the overflow
     * equally from both sides.
     */
    private class CenterCropBitmapDrawable(private val bitmap: Bitmap) : Drawable() {
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private val src = Rect()

        // Picks the centered part of the bitmap that matches the bounds' aspect ratio
        override fun onBoundsChange(bounds: Rect) {
            val bitmapWidth = bitmap.width.toFloat()
            val bitmapHeight = bitmap.height.toFloat()
            // Zero-sized bounds or bitmap leave src as it was; draw retries while src is still
            // empty.
            if (bounds.width() <= 0 || bounds.height() <= 0 || bitmapWidth <= 0f || bitmapHeight <= 0f) return
            val targetRatio = bounds.width().toFloat() / bounds.height().toFloat()
            val bitmapRatio = bitmapWidth / bitmapHeight
            // When the bitmap is wider than the target, its width is cropped: a 1920x1080 bitmap
            // in 1000x1000 bounds (ratio 1) gives cropWidth 1080 and left 420, so src = (420, 0,
            // 1500, 1080).
            if (bitmapRatio > targetRatio) {
                val cropWidth = (bitmapHeight * targetRatio).toInt()
                val left = ((bitmapWidth - cropWidth) / 2f).toInt()
                src.set(left, 0, left + cropWidth, bitmapHeight.toInt())
            } else {
                // Otherwise the height is cropped: a 1000x1000 bitmap in 1920x1080 bounds (ratio
                // about 1.78) gives cropHeight 562 and top 219, so src = (0, 219, 1000, 781).
                val cropHeight = (bitmapWidth / targetRatio).toInt()
                val top = ((bitmapHeight - cropHeight) / 2f).toInt()
                src.set(0, top, bitmapWidth.toInt(), top + cropHeight)
            }
        }

        override fun draw(canvas: Canvas) {
            // src is still empty when onBoundsChange never ran or returned early, so the crop is
            // computed again from the current bounds.
            if (src.isEmpty) onBoundsChange(bounds)
            canvas.drawBitmap(bitmap, src, bounds, paint)
        }

        /**
         * Alpha and color filter are set on the paint that draw uses.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE

        /**
         * A value of -1 means no intrinsic size, so the drawable takes whatever bounds its view
         * gives it.
         */
        override fun getIntrinsicWidth(): Int = -1

        override fun getIntrinsicHeight(): Int = -1
    }
}
