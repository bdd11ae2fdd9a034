/*
 * Holds one drawable item, which may be a bitmap, a text string or lists of points, along with its
 * position, paint and measured size; setText takes the size from the paint's metrics.
 */
package com.taltelor.app.model

import android.graphics.Bitmap
import android.graphics.Paint
import com.taltelor.app.TaltelorApplication

class PaintObject {
    var id = ""
    var bgPaint: Paint? = null
    var paint: Paint
    var s = ""
    var x = 0f
    var y = 0f
    var width = 0f
    var height = 0f
    var descent = 0f
    var b: Bitmap? = null
    val points = ArrayList<List<Point>>()
    var degrees = 0f

    /**
     * Bitmap pixel sizes are scaled by TaltelorApplication.dpi, so width and height are in drawing
     * units.
     */
    constructor(b: Bitmap, x: Float, y: Float, paint: Paint) {
        this.b = b
        this.x = x
        this.y = y
        this.paint = paint
        width = b.width * TaltelorApplication.dpi
        height = b.height * TaltelorApplication.dpi
    }

    constructor(s: String, x: Float, y: Float, paint: Paint) {
        this.x = x
        this.y = y
        this.paint = paint
        // Paint must be assigned before setText, because setText reads it to measure the string.
        setText(s)
    }

    constructor(points: List<Point>, paint: Paint) {
        this.points.add(points)
        this.paint = paint
    }

    fun setText(s: String) {
        this.s = s
        val fm = paint.fontMetrics
        width = paint.measureText(s)
        // Height is font bottom minus top, so it covers the whole line box rather than the glyphs
        // alone; descent is stored separately.
        height = fm.bottom - fm.top
        descent = fm.descent
    }
}
