package org.renlero.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

object PhotoUtils {
    /**
     * The longer side of the photo sent over BLE, in pixels.
     */
    private const val BLE_PHOTO_MAX_DIM = 240

    /**
     * The contact photo at [photoUri] as a small JPEG for the BLE card, or null when it can't be read.
     */
    fun createBLEPhoto(context: Context, photoUri: String): ByteArray? = try {
        context.contentResolver.openInputStream(Uri.parse(photoUri))?.use { stream ->
            BitmapFactory.decodeStream(stream)?.let { original ->
                val scale = minOf(1f, BLE_PHOTO_MAX_DIM.toFloat() / maxOf(original.width, original.height))
                val scaled = Bitmap.createScaledBitmap(original, (original.width * scale).toInt().coerceAtLeast(1), (original.height * scale).toInt().coerceAtLeast(1), true)
                ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
            }
        }
    } catch (e: Exception) {
        null
    }
}
