package com.evnenix.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** QR codes for links the viewer opens on a phone (pairing, activation, support). */
object QrCodeBitmapGenerator {
    /** Side used when the target view has not been measured yet. */
    private const val FALLBACK_SIDE_DP = 200

    /**
     * A square black-on-white QR bitmap of [text], [sizePx] on each side, with a one-module quiet
     * zone. Throws when the text cannot be encoded (too long, or a size of 0).
     */
    fun generate(text: String, sizePx: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        )
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height) { i ->
            if (matrix.get(i % width, i / width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Encodes off the main thread and sets the code on [target]; a failure leaves it as it was. */
    fun into(target: ImageView, text: String, scope: CoroutineScope): Job = scope.launch {
        val side = target.width.takeIf { it > 0 }
            ?: target.layoutParams?.width?.takeIf { it > 0 }
            ?: (FALLBACK_SIDE_DP * target.resources.displayMetrics.density).toInt()
        val bitmap = withContext(Dispatchers.Default) { runCatching { generate(text, side) } }
        bitmap.onSuccess { target.setImageBitmap(it) }
            .onFailure { AppLogging.w("EvneNix", "qr_render_failed chars=${text.length}", it) }
    }
}
