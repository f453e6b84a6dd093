package com.evnenix.tv

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnenix.tv.data.AppFontFamilyStorage
import com.evnenix.tv.data.AppFontSizeStorage
import com.evnenix.tv.model.AppFontFamilyMode

/**
 * Applies the app-wide UI font scale and font family across views. Each text view's original
 * size is remembered in a tag so repeated passes scale from the base size, not the scaled one.
 */
object AppFontScaleHelper {

    /** Marks a view/subtree whose text size must never be rewritten by the app-wide font scaler. */
    const val OWN_LOOK_TAG = "classic-tv-own-look"

    private const val TAG_BASE_TEXT_SIZE_PX = R.id.tag_app_font_base_text_size_px

    /**
     * The cache holds typefaces for one mode only, keyed by style; a mode change empties it.
     */
    private var typefaceMode: AppFontFamilyMode? = null
    private val typefaces = HashMap<Int, Typeface>()

    fun currentScaleMultiplier(context: Context): Float = AppFontSizeStorage.load(context).scaleMultiplier

    /** Walk [view] and scale every [TextView] in the subtree. */
    fun applyToViewTree(view: View?) {
        if (view == null) return
        val multiplier = currentScaleMultiplier(view.context)
        applyToViewTree(view, multiplier, AppFontFamilyStorage.load(view.context))
    }

    private fun typefaceFor(context: Context, mode: AppFontFamilyMode, style: Int): Typeface {
        if (mode != typefaceMode) { typefaces.clear(); typefaceMode = mode }
        return typefaces.getOrPut(style) { mode.createTypeface(context.applicationContext, style) }
    }

    /**
     * Sets a text view's base size to [baseSp] sp (at scale 1.0) and applies the current app
     * font multiplier.
     */
    fun setScaledTextSizeSp(textView: TextView, baseSp: Float) {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, baseSp, textView.resources.displayMetrics,
        )
        // The unscaled size is stored so later tree passes multiply from it instead of an already
        // scaled size.
        textView.setTag(TAG_BASE_TEXT_SIZE_PX, px)
        // 16 sp at a scale density of 2.0 is 32 px; a multiplier of 1.25 gives 40 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px * currentScaleMultiplier(textView.context))
    }

    private fun applyToViewTree(
        view: View,
        multiplier: Float,
        font: AppFontFamilyMode,
    ) {
        // Compares the plain tag; a match skips this view and its whole subtree.
        if (view.tag == OWN_LOOK_TAG) return
        if (view is TextView) applyToTextView(view, multiplier, font)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) applyToViewTree(view.getChildAt(i), multiplier, font)
        }
    }

    private fun applyToTextView(tv: TextView, multiplier: Float, font: AppFontFamilyMode) {
        // On the first pass the current size becomes the base. Base 20 px at multiplier 1.2 gives
        // 24 px, and a later pass at 1.5 gives 30 px rather than 36 px.
        val basePx = (tv.getTag(TAG_BASE_TEXT_SIZE_PX) as? Number)?.toFloat()
            ?: tv.textSize.also { tv.setTag(TAG_BASE_TEXT_SIZE_PX, it) }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, basePx * multiplier)
        // Keeps the view's bold/italic style while swapping the family.
        val style = tv.typeface?.style ?: Typeface.NORMAL
        tv.typeface = typefaceFor(tv.context, font, style)
    }
}
