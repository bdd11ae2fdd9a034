/*
 * Draws a swatch: a filled circle centred in the view, a quartered gray-and-white disc when
 * transparent, and an orange rounded border when checked. Each setter stores its value and calls
 * invalidate so onDraw repaints with the new state.
 */
package com.taltelor.app.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R

import kotlin.math.min

class ImageViewPlus : AppCompatImageView {
    private val paintBitmap: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintBorder: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintArc: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cornerRadius: Float = 3 * TaltelorApplication.dpi
    private var checked = false
    private var diam = 24
    private var transparent = false

    /**
     * The default of 24 is replaced only when the diam attribute is present. Its value is used in
     * raw pixels, unlike the dpi-scaled border and corners.
     */
    @JvmOverloads
    constructor(c: Context, attrs: AttributeSet? = null, d: Int = 0) : super(c, attrs, d) {
        val mTypedArray: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.imageViewPlus, 0, 0)
        val idx = mTypedArray.indexCount
        for (i in 0 until idx) {
            if (mTypedArray.getIndex(i) == R.styleable.imageViewPlus_diam) {
                diam = mTypedArray.getInt(i, 0)
            }
        }
        mTypedArray.recycle()
        paintBitmap.color = Color.WHITE
        paintBorder.style = Paint.Style.STROKE
        paintBorder.strokeWidth = 2 * TaltelorApplication.dpi
        paintBorder.color = Color.rgb(255, 152, 0)
        paintArc.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        // diam acts as a radius clamped to the view's width and height. For example, a 100×60 view
        // with diam 80 draws a radius of 60.
        val diam = width.coerceAtMost(this.diam).coerceAtMost(height).toFloat()
        val circleCenterX = width / 2.0f
        val circleCenterY = height / 2.0f
        if (checked) {
            // The border square's side equals the shorter view dimension.
            val rectR = min(width, height) / 2.0f
            canvas.drawRoundRect(
                circleCenterX - rectR, circleCenterY - rectR, circleCenterX + rectR,
                circleCenterY + rectR, cornerRadius, cornerRadius, paintBorder)
        }
        if (transparent) {
            paintArc.color = Color.GRAY
            canvas.drawArc(circleCenterX - diam, circleCenterY - diam, circleCenterX + diam, circleCenterY + diam, 0.0f, 360f, true, paintArc)
            paintArc.color = Color.WHITE
            // Arc angles run clockwise from the right, so the 0–90° and 180–270° quarters turn
            // white and leave two opposite gray quarters.
            canvas.drawArc(circleCenterX - diam, circleCenterY - diam, circleCenterX + diam, circleCenterY + diam, 0.0f, 90f, true, paintArc)
            canvas.drawArc(circleCenterX - diam, circleCenterY - diam, circleCenterX + diam, circleCenterY + diam, 180.0f, 90f, true, paintArc)
        } else if (paintBitmap.color == Color.BLACK) {
            // Black gets a white disc with a black disc 2 dp smaller on top, leaving a visible
            // ring. The colour is restored to BLACK so the next draw takes this branch again.
            paintBitmap.color = Color.WHITE
            canvas.drawCircle(circleCenterX, circleCenterY, diam, paintBitmap)
            paintBitmap.color = Color.BLACK
            canvas.drawCircle(circleCenterX, circleCenterY, diam - 2 * TaltelorApplication.dpi, paintBitmap)
        } else {
            canvas.drawCircle(circleCenterX, circleCenterY, diam, paintBitmap)
        }
    }

    fun setTransparent(transparent: Boolean) {
        this.transparent = transparent
        invalidate()
    }

    fun setColor(color: Int) {
        paintBitmap.color = color
        invalidate()
    }

    fun checked(checked: Boolean) {
        this.checked = checked
        invalidate()
    }

    fun setDiam(diam: Int) {
        this.diam = diam
        invalidate()
    }
}
