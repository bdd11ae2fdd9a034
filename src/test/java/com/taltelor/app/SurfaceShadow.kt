/*
 * Shadow for every SurfaceView in these tests. The host's callbacks go into one Holder obtained
 * through getHolder. After the first layout with a non-zero size, they hear that the surface was
 * created and changed. After that, each lockCanvas and unlockCanvasAndPost pair leaves the posted
 * bitmap in frame, where tests read it through Shadow.extract.
 */
package com.taltelor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewTreeObserver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Robolectric's SurfaceView never creates its surface and hands out no canvas. This shadow gives
 * the host what a real surface does: the surface is created (and its callbacks told) once the view
 * is laid out, each lock hands out a canvas over a bitmap of the view's size, and posting keeps
 * that bitmap as the frame the surface shows.
 */
@Implements(SurfaceView::class)
class SurfaceShadow : ShadowSurfaceView() {
    /**
     * The SurfaceView this shadow stands behind.
     */
    @RealObject
    private lateinit var view: SurfaceView
    /**
     * getHolder always returns this one instance, so callbacks a host adds are kept.
     */
    private val surface = Holder()

    /** The last frame posted to the surface. */
    var frame: Bitmap? = null

    @Implementation
    override fun getHolder(): SurfaceHolder = surface

    @Implementation
    override fun onAttachedToWindow() {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layouts at zero size are skipped, so surfaceChanged never reports 0 and
                // lockCanvas never asks Bitmap.createBitmap for a zero-size bitmap, which it
                // rejects.
                if (view.width <= 0 || view.height <= 0) return
                // Removed at once, so the surface is created only once.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                surface.created = true
                // Iterates over a copy, so a callback that removes itself during the call does not
                // break the loop.
                surface.callbacks.toList().forEach {
                    it.surfaceCreated(surface)
                    it.surfaceChanged(surface, PixelFormat.RGBA_8888, view.width, view.height)
                }
            }
        })
    }

    inner class Holder : SurfaceHolder {
        val callbacks = LinkedHashSet<SurfaceHolder.Callback>()
        var created = false
        private var locked: Bitmap? = null

        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks.add(callback) }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks.remove(callback) }
        override fun isCreating() = false
        override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        override fun lockCanvas(): Canvas? = lockCanvas(null)
        override fun lockHardwareCanvas(): Canvas? = lockCanvas(null)

        override fun lockCanvas(dirty: Rect?): Canvas? {
            // Before creation there is no canvas, just as a real holder gives null before its
            // surface exists.
            if (!created) return null
            // Each lock starts from a new blank bitmap; nothing drawn in an earlier frame carries
            // over.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            locked = bitmap
            return Canvas(bitmap)
        }

        override fun unlockCanvasAndPost(canvas: Canvas) {
            // Posts the bitmap of the last lock; the canvas passed in is ignored.
            frame = locked
        }

        override fun getSurfaceFrame() = Rect(0, 0, view.width, view.height)
        override fun getSurface() = throw UnsupportedOperationException("no native surface under Robolectric")
    }
}
