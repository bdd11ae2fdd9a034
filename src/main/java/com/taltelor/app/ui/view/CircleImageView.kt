/*
 * Draws a filled pale circle over a view's normal image content and then, for bitmap drawables
 * only, a bitmap scaled to a square 24 times TaltelorApplication.dpi pixels on a side, centred in
 * the view. For example, with a dpi of 3 the image is drawn at 72 by 72 pixels.
 */
package com.taltelor.app.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.taltelor.app.TaltelorApplication

class CircleImageView : AppCompatImageView {

    private val paint: Paint = Paint()

    constructor(c: Context) : this(c, null)

    constructor(c: Context, attrs: AttributeSet?) : this(c, attrs, 0)

    constructor(c: Context, attrs: AttributeSet?, d: Int) : super(c, attrs, d) {
        paint.apply {
            style = Paint.Style.FILL
            color = Color.rgb(255, 237, 233)
        }
    }

    /**
     * The circle is drawn after super.onDraw, so it covers the normal image drawing. Its radius is
     * half the width, so a view taller or wider than it is square does not get a circle that fits
     * both sides.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(
            width.toFloat() / 2,
            height / 2f, width / 2f, paint
        )
        val drawable = drawable
        if (drawable is BitmapDrawable) {
            // A new scaled bitmap is made on every draw, whatever the drawable's own size.
            val bitmap = Bitmap.createScaledBitmap(
                drawable.bitmap,
                (TaltelorApplication.dpi * 24).toInt(),
                (TaltelorApplication.dpi * 24).toInt(),
                true
            )
            canvas.drawBitmap(
                bitmap,
                ((width - bitmap.width) / 2).toFloat(),
                ((height - bitmap.height) / 2).toFloat(),
                null
            )
        }
    }
}
