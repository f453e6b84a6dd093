/*
 * Draws its image scaled to the content height and pinned to the right edge, so any extra width is
 * cropped on the left. The scale type is forced to MATRIX at construction and on every later
 * change. The matrix is rebuilt after each frame change and after each new image, so it tracks
 * both size and content.
 */
package com.evnenix.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class RightAlignedCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    init {
        super.setScaleType(ScaleType.MATRIX)
    }

    override fun setScaleType(scaleType: ScaleType) {
        if (scaleType != ScaleType.MATRIX) {
            super.setScaleType(ScaleType.MATRIX)
        } else {
            super.setScaleType(scaleType)
        }
    }

    override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        // The matrix is computed after super stores the new bounds, because width and height are
        // read from them.
        val changed = super.setFrame(left, top, right, bottom)
        applyRightAlignedCrop()
        return changed
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        applyRightAlignedCrop()
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        super.setImageBitmap(bitmap)
        applyRightAlignedCrop()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        applyRightAlignedCrop()
    }

    // Scales the image to the view height and aligns its right edge with the
    // right edge of the content area, cropping on the left.
    private fun applyRightAlignedCrop() {
        val drawable = drawable ?: return
        val viewWidth = width - paddingLeft - paddingRight
        val viewHeight = height - paddingTop - paddingBottom
        val drawableWidth = drawable.intrinsicWidth
        val drawableHeight = drawable.intrinsicHeight
        // Before layout, or with a drawable that has no intrinsic size, the previous matrix stays
        // in place.
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) return

        val scale = viewHeight.toFloat() / drawableHeight.toFloat()
        val matrix = Matrix().apply {
            setScale(scale, scale)
            // Example: content 400 wide and 300 high with a 200x100 image gives scale 3 and a
            // width of 600. The x offset is then 400 - 600 + paddingLeft, which crops 200 pixels
            // on the left.
            postTranslate(
                viewWidth - drawableWidth * scale + paddingLeft,
                paddingTop.toFloat()
            )
        }
        imageMatrix = matrix
    }
}
