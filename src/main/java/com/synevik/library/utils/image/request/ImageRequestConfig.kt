/*
 * A Coil transformation that shrinks oversized bitmaps before they are shown; the requested size
 * plays no part.
 */
package com.synevik.library.utils.image.request

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Caps the longer side of a loaded bitmap at 2048 px, keeping its aspect ratio, so that a huge
 * image does not exhaust memory; smaller bitmaps pass unchanged.
 */
class ImageRequestConfig : Transformation {

    /**
     * The key names the class and the cap, so cached results made under a different cap are not
     * mixed in.
     */
    override val cacheKey: String = "${ImageRequestConfig::class.java.name}-$MAX_SIDE"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val longer = max(input.width, input.height)
        if (longer <= MAX_SIDE) return input
        // Example: a 4096 by 1000 bitmap gets scale 0.5 and becomes 2048 by 500. coerceAtLeast(1)
        // keeps a very thin side from rounding to 0.
        val scale = MAX_SIDE.toFloat() / longer
        return Bitmap.createScaledBitmap(
            input,
            (input.width * scale).roundToInt().coerceAtLeast(1),
            (input.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
    }

    private companion object {
        const val MAX_SIDE = 2048
    }
}
