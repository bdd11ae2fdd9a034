/*
 * Collects settings, then streams frames. start stores the stream, and setRepeat and setDelay
 * store values. The first addFrame builds the GifEncoder with that frame's size and the current
 * repeat, and finish ends the GIF and closes the stream.
 */
package com.taltelor.app.service.tool.gifencoder

import android.graphics.Bitmap
import com.squareup.gifencoder.GifEncoder
import com.squareup.gifencoder.ImageOptions
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * Writes an animated GIF of the frames it is given, through com.squareup:gifencoder. The GIF takes
 * the size of the first frame; setRepeat(0) loops for ever.
 */
class AnimatedGifEncoder {
    private var out: OutputStream? = null
    private var encoder: GifEncoder? = null
    private var repeat = 0
    private var delay = 0L

    fun start(os: OutputStream) {
        out = os
    }

    fun setRepeat(iterations: Int) {
        repeat = iterations
    }

    fun setDelay(ms: Int) {
        delay = ms.toLong()
    }

    fun addFrame(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        // start must come first, or out!! throws; a repeat changed after the first frame no longer
        // applies.
        val gif = encoder ?: GifEncoder(out!!, width, height, repeat).also { encoder = it }
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        gif.addImage(pixels, width, ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS))
    }

    fun finish() {
        encoder?.finishEncoding()
        out?.close()
    }
}
