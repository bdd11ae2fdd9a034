/*
 * Draws a scrollable timeline: a row of thumbnail frames with a centre indicator line, and below
 * it the start/end ranges of `paintCanvas`'s objects. Touches go from the listener to tapDown,
 * tapMove and tapUp. These change `offsetX`/`offsetY` and the current object's `start`/`end`, then
 * call draw(). draw() paints everything into `bufferBitmap` and copies it to the surface in one
 * post. Background threads in play, inertiaMove, moveToLeft, moveToRight and moveEdge share
 * `offsetX`, `isTap` and `isEdge` with the touch handlers and also call draw(). surfaceCreated
 * must run before draw() can paint anything, and setThumbnails needs a non-empty list.
 */
package com.taltelor.app.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.VelocityTracker
import android.view.View
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.model.PaintGroup
import com.taltelor.app.model.Point
import kotlin.concurrent.thread

class ObjectCanvas(content: Context, attr: AttributeSet?) : SurfaceView(content, attr), SurfaceHolder.Callback {
    constructor(content: Context) : this(content, null)
    /**
     * Pixel sizes derived from dp multiples, used for text, grips, handles and hit areas.
     */
    private val _2 = 2 * TaltelorApplication.dpi
    private val _8 = 8 * TaltelorApplication.dpi
    private val _10 = 10 * TaltelorApplication.dpi
    private val _12 = 12 * TaltelorApplication.dpi
    private val _24 = 24 * TaltelorApplication.dpi


    private var content: Context? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var bufferBitmap: Bitmap? = null
    /**
     * Every frame is composed here first, so the surface is locked only for a single bitmap copy.
     */
    private var bufferCanvas: Canvas? = null                    // 缓冲bitmap
    var bitmaps = emptyList<Bitmap>()                           // 缩略图头像数组
    /**
     * Set by setThumbnails. It is also the minimum length a range may shrink to and the step
     * play() advances by.
     */
    var frameWidth: Int = 0                                     // 缩略图宽度
    /**
     * Strip length in strip pixels; range ends are clamped to it and `offsetX` springs back to no
     * less than its negative.
     */
    var framesWidth = 0                                         // 缩略图总宽
    /**
     * Background animations poll this and stop as soon as a finger goes down.
     */
    internal var isTap = false                                      // 手指是否触碰屏幕
    internal var isLeftTap = false                                 // 当前是否触碰起始边框
    internal var isRightTap = false                                 // 当前是否触碰终止边框
    /**
     * tapMove allows scrolling up only while this bottom lies below the view's height.
     */
    private var rangeHeight = 0                                     // 最后绘制的边框底部位置，用来限制向上滑动
    private val tapPoint = Point(0f, 0f)      // 手指按下的点
    /**
     * Reset to -1 on every press and filled only when the press hits no range; tapUp reads it to
     * detect a tap on empty space.
     */
    private val firstTapPoint = Point(0f, 0f) // 第一次按下的点
    /**
     * Strip position p is drawn at x = p + offsetX + width/2, so 0 puts the strip start on the
     * centre line and -framesWidth puts the strip end there.
     */
    var offsetX = 0             // 时间轴横方向偏移量
    /**
     * tapMove keeps this at or below 0.
     */
    var offsetY = 0             // 时间轴竖方向偏移量
    var paintCanvas: PaintCanvas? = null
    private var velocityTracker: VelocityTracker? = null     // 手指滑动速率跟踪
    private var arrowBitmap: Bitmap? = null
    /**
     * True while a moveEdge thread runs; it prevents a second thread and clearing it ends the
     * loop.
     */
    internal var isEdge = false                                     // 当前框是否在边缘

    /**
     * Touches are ignored during playback; returning true keeps the whole gesture coming to this
     * view.
     */
    private val touchListener = View.OnTouchListener { _, event ->
        if (paintCanvas?.isPlay != true) {
            val ev = MotionEvent.obtain(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> tapDown(ev)
                MotionEvent.ACTION_MOVE -> tapMove(ev)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> tapUp(ev)
            }
        }
        true
    }

    init {
        this.content = content
        surfaceHolder = holder
        // Registering the callback is what makes surfaceCreated allocate the buffer that draw()
        // relies on.
        surfaceHolder?.addCallback(this)
        setOnTouchListener(touchListener)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The buffer takes the view size at creation; surfaceChanged does not reallocate it.
        bufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bufferCanvas = Canvas(bufferBitmap!!)
        content?.also {
            arrowBitmap = BitmapFactory.decodeResource(it.resources, R.mipmap.double_arrow)
            // Scaled to 24dp square by `paintCanvas`; if `paintCanvas` is still null the arrow
            // becomes null and the handles are drawn without it.
            arrowBitmap = paintCanvas?.resizeBitmap(arrowBitmap!!, _24, _24)
        }
        draw()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    fun setThumbnails(bitmaps: List<Bitmap>) {
        this.bitmaps = bitmaps
        // Aspect ratio times 80dp, halved because drawImage shows only the middle half of each
        // bitmap. For example, 400x300 bitmaps at dpi 2 give 400/300 * 160 / 2 = 106.
        frameWidth = (bitmaps[0].width.toFloat() / bitmaps[0].height * (80 * TaltelorApplication.dpi) / 2).toInt()
        framesWidth = frameWidth * bitmaps.size
        draw()
    }

    fun draw() {
        // Returns quietly when the surface cannot be locked. Otherwise bufferCanvas must already
        // exist.
        val c = surfaceHolder?.lockCanvas() ?: return
        Log.d(ObjectCanvas::class.java.simpleName, bitmaps.size.toString())

        val cachedCanvas = bufferCanvas!!
        cachedCanvas.drawColor(Color.BLACK)

        val textPaint = Paint()
        textPaint.color = Color.GRAY
        textPaint.textSize = _12
        cachedCanvas.drawText("GIF动画帧：", _8, 16 * TaltelorApplication.dpi, textPaint)

        // Ranges are drawn before the black band from 20dp to 128dp, so any range scrolled up into
        // the thumbnail area is painted over.
        drawRanges(cachedCanvas)
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        cachedCanvas.drawRect(0f, 20 * TaltelorApplication.dpi, width.toFloat(), 128 * TaltelorApplication.dpi, paint)
        // White is the backing for each thumbnail and, later, the colour of the indicator line.
        paint.color = Color.WHITE
        // 绘制移动的图片和上面的小数字
        for (i in bitmaps.indices) {
            drawImage(i, cachedCanvas, paint, textPaint)
        }
        // 绘制时间轴上的指示线
        paint.strokeWidth = 3 * TaltelorApplication.dpi
        // The frame under this centre line is the one drawImage hands to `paintCanvas`.
        cachedCanvas.drawLine(width / 2f, 38 * TaltelorApplication.dpi, width / 2f, height - 18 * TaltelorApplication.dpi, paint)

        c.drawBitmap(bufferBitmap!!, null, Rect(0, 0, width, height), null)
        surfaceHolder?.unlockCanvasAndPost(c)
    }

    fun play() {
        // Runs until `paintCanvas.isPlay` turns false, redrawing the preview and timeline on each
        // step.
        thread {
            while (paintCanvas?.isPlay == true) {
                // Playback advances one frame every 40 ms and wraps to frame 0 after the last
                // frame.
                offsetX -= frameWidth
                // With frameWidth 100 and 5 frames, framesWidth is 500, so -400 becomes -500 and
                // wraps to 0.
                if (offsetX <= -framesWidth)
                    offsetX = 0
                // 时间轴移动并通知预览移动
                paintCanvas?.draw()
                draw()
                Thread.sleep(40)
            }
        }
    }

    private fun tapDown(e: MotionEvent) {
        isTap = true
        tapPoint.x = e.x
        tapPoint.y = e.y
        firstTapPoint.x = -1f
        firstTapPoint.y = -1f

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        } else
            velocityTracker!!.clear()
        velocityTracker!!.addMovement(e)

        // A local that shadows the field: it records only whether this press hit a range, while
        // the field stays true until tapUp.
        var isTap = false
        val mode = paintCanvas?.mode
        // Each object of another type takes a 6dp hint row above the current type's rows; the y
        // formulas match drawRange.
        val hintSize = paintCanvas?.objects?.filter { it.type != mode }?.size ?: 0
        paintCanvas?.objects?.filter{ it.type == mode }?.forEachIndexed { i, g ->
            val startX = g.start + offsetX + width / 2f
            // Row i starts at 130dp + 6dp per hint + 35dp per row (30 tall, 5 gap). For example,
            // i=1 with 2 hints gives 177dp.
            val startY = (i * 30 + hintSize * 6 + i * 5 + 130) * TaltelorApplication.dpi + offsetY
            val endX = g.end + offsetX + width / 2f
            val endY = ((i + 1) * 30 + hintSize * 6 + i * 5 + 130) * TaltelorApplication.dpi + offsetY
            if (paintCanvas?.currentObject == g) {
                // Only the selected range has handles: one right of the range end and one left of
                // its start.
                val endHandleRectF = RectF(endX + 28f * TaltelorApplication.dpi, startY, endX + 52f * TaltelorApplication.dpi, endY)     // 右缩放区域
                val startHandleRectF = RectF(startX - 52f * TaltelorApplication.dpi, startY, startX - 28f * TaltelorApplication.dpi, endY)
                if (endHandleRectF.contains(e.x, e.y)) {
                    isTap = true
                    // The end handle toggles: an end already at the strip end collapses to one
                    // frame, any other end jumps to the strip end.
                    if (Math.abs(framesWidth - g.end) < TaltelorApplication.dpi)
                        g.end = g.start + frameWidth
                    else
                        g.end = framesWidth
                    paintCanvas?.currentObject = g
                } else if (startHandleRectF.contains(e.x, e.y)) {
                    isTap = true
                    // The start handle toggles the same way: a start above 0 jumps to 0, a start
                    // at 0 collapses to one frame before the end.
                    if (g.start > 0)
                        g.start = 0
                    else
                        g.start = g.end - frameWidth
                    paintCanvas?.currentObject = g
                }
            }
            // The hit box reaches 24dp past each side. Touches in its outer 24dp on the left or
            // right grab that edge, since the grips sit 12dp out.
            if (RectF(startX - _24, startY, endX + _24, endY).contains(e.x, e.y)) {
                paintCanvas?.currentObject = g
                isLeftTap = Math.abs(startX - _12 - tapPoint.x) < _12
                isRightTap = Math.abs(endX + _12 - tapPoint.x) < _12
                isTap = true
            }
        }
        // A press that hit nothing is remembered so tapUp can treat a short tap as deselection.
        if (!isTap) {
            firstTapPoint.x = e.x
            firstTapPoint.y = e.y
        }
    }

    private fun tapMove(e: MotionEvent) {
        // Dragging a grip within 24dp of either view side hands over to auto-scroll, and tapPoint
        // is left unchanged.
        if ((isLeftTap || isRightTap) && (e.x < _24 || e.x > width - _24)) {
            moveEdge(e.x)
            return
        } else if (isLeftTap) {
            paintCanvas?.currentObject?.also {
                val deltaX = (e.x - tapPoint.x).toInt()
                // A step that would shorten the range to one frame or push start below 0 is
                // dropped. tapPoint still advances, so that delta is lost.
                if (it.end - it.start - deltaX > frameWidth && (it.start + deltaX) >= 0)
                    it.start += deltaX
            }
        } else if (isRightTap) {
            paintCanvas?.currentObject?.also {
                val deltaX = (e.x - tapPoint.x).toInt()
                if (it.end + deltaX - it.start > frameWidth && (it.end + deltaX) <= framesWidth)
                    it.end += deltaX
            }
        } else {
            // Rubber band past the strip start: the step is reduced by offsetX/10dp, floored at 0.
            // At dpi 1, offsetX 50 and an 8px drag give 8 - 5 = 3.
            if (offsetX > 0 && e.x > tapPoint.x)
                offsetX += ((e.x - tapPoint.x) - offsetX / _10).let { if (it < 0) 0 else it }.toInt()
            else if (offsetX < -framesWidth && e.x < tapPoint.x)
                // The same resistance past the strip end, using the negative overshoot framesWidth
                // + offsetX.
                offsetX -= ((tapPoint.x - e.x) + (framesWidth + offsetX) / _10).let { if (it < 0) 0 else it }.toInt()
            else
                offsetX = (offsetX + (e.x - tapPoint.x)).toInt()
            // Scrolling up is only allowed while rows extend below the view; scrolling down is
            // clamped at the top.
            if (e.y < tapPoint.y) {
                if (height < rangeHeight)
                    offsetY = (offsetY + (e.y - tapPoint.y)).toInt()
            } else {
                offsetY = (offsetY + (e.y - tapPoint.y)).toInt()
                if (offsetY > 0)
                    offsetY = 0
            }
            // Only scroll moves feed the tracker, so tapUp flings only after a plain scroll.
            velocityTracker?.addMovement(e)
            // Redraws the preview, whose bitmap drawImage updates from the frame under the centre
            // line.
            paintCanvas?.draw()
        }
        tapPoint.x = e.x
        tapPoint.y = e.y
        draw()
    }

    private fun tapUp(e: MotionEvent) {
        // Cleared first so the spring-back or fling threads started below are not stopped at once.
        isTap = false
        val moved = reposition()
        // If no spring-back was needed, the strip flings with the horizontal velocity in pixels
        // per second.
        if (!moved) {
            velocityTracker?.also {
                it.computeCurrentVelocity(1000)
                inertiaMove(it.xVelocity.toInt())
            }
        }
        // Deselects only when the press hit no range and the finger moved less than 2dp; the -1
        // from tapDown fails the > 0 check.
        if (firstTapPoint.x > 0 && firstTapPoint.y > 0 && paintCanvas != null && paintCanvas!!.currentObject != null &&
                Math.abs(firstTapPoint.x - e.x) < _2 && Math.abs(firstTapPoint.y - e.y) < _2)
            paintCanvas!!.currentObject = null

        velocityTracker?.recycle()
        velocityTracker = null
        isLeftTap = false
        isRightTap = false
        // Clearing isEdge also ends any running moveEdge loop.
        isEdge = false
    }

    /**
     * 绘制图片
     * @param i 角标
     * @param c Canvas
     * @param paint 画笔
     * @param textPaint 文字画笔
     */
    private fun drawImage(i: Int, c: Canvas, paint: Paint, textPaint: Paint) {
        val bitmap = bitmaps[i]
        // Frame i starts i frame widths right of the view centre, so at offsetX 0 frame 0 begins
        // on the centre line.
        val offsetWidth = i * frameWidth + (width / 2f).toInt()       // 左移i个缩略图像
        val x = offsetWidth + offsetX

        // Only frames at least partly inside the view are drawn.
        if (x > -frameWidth && x <= width) {
            // The middle half of the source bitmap, matching the halved frameWidth.
            val src = Rect(bitmap.width / 4, 0, bitmap.width / 4 + bitmap.width / 2, bitmap.height)
            val dst = Rect(x, (40 * TaltelorApplication.dpi).toInt(), x + frameWidth, (120 * TaltelorApplication.dpi).toInt())
            val numLength = textPaint.measureText(i.toString())
            c.drawRect(dst, paint)
            c.drawBitmap(bitmaps[i], src, dst, null)
            c.drawText(i.toString(), x + (frameWidth - numLength) / 2f, 35 * TaltelorApplication.dpi, textPaint)
        }
        // 获取当前绘制的画面图片
        if (width / 2 in x until (x + frameWidth))
            paintCanvas?.setBitmap(bitmaps[i])
    }

    private fun drawRanges(c: Canvas) {
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.strokeWidth = _2
        val mode = paintCanvas?.mode
        val hintSize = paintCanvas?.objects?.filter { it.type != mode }?.size ?: 0
        // Other types are drawn first as thin hint lines. The current type's ranges follow as rows
        // below them, each list indexed from 0.
        paintCanvas?.objects?.filter{ it.type != mode }?.forEachIndexed { i, g ->
            drawHintRange(g, i, paint, c)
        }
        paintCanvas?.objects?.filter { it.type == mode }?.forEachIndexed { i, g ->
            drawRange(hintSize, g, i, paint, c)
        }
    }

    private fun drawHintRange(g: PaintGroup, i: Int, paint: Paint, c: Canvas) {
        val startX = g.start + offsetX + width / 2f
        // Hint row i sits at 130dp + 6dp * i.
        val startY = (i * 6 + 130) * TaltelorApplication.dpi + offsetY
        val endX = g.end + offsetX + width / 2f
        if (g.type == 1)
            paint.color = Color.rgb(0, 197, 205)
        if (g.type == 2)
            paint.color = Color.rgb(255, 152, 0)
        if (g.type == 3)
            paint.color = Color.rgb(219, 112, 147)
        c.drawLine(startX, startY, endX, startY, paint)
    }

    private fun drawRange(hintSize: Int, g: PaintGroup, i: Int, paint: Paint, c: Canvas) {
        val startX = g.start + offsetX + width / 2f
        val startY = (i * 30 + hintSize * 6 + i * 5 + 130) * TaltelorApplication.dpi + offsetY
        // Rows whose top scrolled above 80dp are skipped and do not update rangeHeight.
        if (startY < 80 * TaltelorApplication.dpi)
            return
        val endX = g.end + offsetX + width / 2f
        val endY = ((i + 1) * 30 + hintSize * 6 + i * 5 + 130) * TaltelorApplication.dpi + offsetY
        // Rows are drawn in order, so this ends as the bottom of the last row drawn.
        rangeHeight = endY.toInt()
        if (g == paintCanvas?.currentObject) {
            paint.color = Color.WHITE
            // The white box matches the 24dp-wider hit area that tapDown uses.
            c.drawRoundRect(RectF(startX - _24, startY, endX + _24, endY), _2, _2, paint)   // 选中框
            c.drawRoundRect(RectF(startX - 28 * TaltelorApplication.dpi, startY, startX - 52 * TaltelorApplication.dpi, endY), _2, _2, paint)   // 左边伸缩大小
            if (arrowBitmap != null)
                c.drawBitmap(arrowBitmap!!, startX - 52 * TaltelorApplication.dpi, startY + 3 * TaltelorApplication.dpi, Paint())
            c.drawRoundRect(RectF(endX + 28 * TaltelorApplication.dpi, startY, endX + 52 * TaltelorApplication.dpi, endY), _2, _2, paint)   // 右边伸缩大小
            if (arrowBitmap != null)
                c.drawBitmap(arrowBitmap!!, endX + 28 * TaltelorApplication.dpi, startY + 3 * TaltelorApplication.dpi, Paint())
            if (g.type == 1)
                paint.color = Color.rgb(0, 197, 205)
            else if (g.type == 2)
                paint.color = Color.rgb(255, 152, 0)
            else
                paint.color = Color.rgb(219, 112, 147)
            // The type colour fills the range inset 2dp top and bottom inside the white box.
            c.drawRect(RectF(startX, startY + _2, endX, endY - _2), paint)
            paint.color = Color.LTGRAY
            paint.strokeWidth = _2
            c.drawLine(startX - _12, startY + _8, startX - _12, endY - _8, paint)
            c.drawLine(endX + _12, startY + _8, endX + _12, endY - _8, paint)
        } else {
            if (g.type == 1)
                paint.color = Color.rgb(0, 197, 205)
            else if (g.type == 2)
                paint.color = Color.rgb(255, 152, 0)
            else
                paint.color = Color.rgb(219, 112, 147)
            c.drawRoundRect(RectF(startX, startY, endX, endY), _2, _2, paint)
        }
    }

    /**
     * 惯性移动动画
     * @param pixelsPerSecond 像素/秒
     */
    private fun inertiaMove(pixelsPerSecond: Int) {
        thread {
            // With 3000 px/s at dpi 2 the budget is 500. Each step moves a tenth of what remains:
            // 50, 45, 40, and so on.
            var amountOffset = (pixelsPerSecond / TaltelorApplication.dpi / 3).toInt()
            kotlin.run breaker@ {
                // The fling stops when the budget drops under 10, when a finger touches, or when
                // the strip overshoots half the view; then reposition springs it back.
                while (!isTap) {
                    val step = amountOffset / 10
                    amountOffset -= step
                    offsetX += step
                    draw()
                    if (Math.abs(amountOffset) < 10)
                        return@breaker
                    if (offsetX > width / 2)
                        return@breaker
                    if (offsetX + framesWidth < -width / 2)
                        return@breaker
                }
            }
            reposition()
        }
    }

    /**
     * 把框架移回时间轴内
     * @return 是否被移动
     */
    private fun reposition(): Boolean {
        // Returns true when a spring-back thread was started, which tapUp uses to skip the fling.
        return when {
            offsetX > 0 -> { moveToLeft(); true }
            offsetX < -framesWidth -> { moveToRight(); true }
            else -> false
        }
    }

    private fun moveToLeft() {
        thread {
            while (offsetX > 0 && !isTap) {
                // Eases towards 0 by a tenth per step, and ceil keeps each step at least 1px. For
                // example 25 becomes 22, then 19.
                offsetX -= Math.ceil((offsetX / 10.0)).toInt()
                draw()
                if (offsetX < 0) {
                    offsetX = 0
                    return@thread
                }
            }
        }
    }

    private fun moveToRight() {
        thread {
            while (offsetX < -framesWidth && !isTap) {
                // The overshoot is negative, and rounding down always moves at least 1 px. For
                // example, offsetX -1025 with framesWidth 1000 gives floor(-2.5) = -3, so offsetX
                // becomes -1022.
                offsetX -= Math.floor(((offsetX + framesWidth.toDouble()) / 10.0)).toInt()
                draw()
                // Clamps to the exact bound once the easing passes it.
                if (offsetX > -framesWidth) {
                    offsetX = -framesWidth
                    return@thread
                }
            }
        }
    }

    /**
     * 移动到边缘时时间轴的移动
     * @param length 点所在的长度，根据此判断时间轴移动方向，左移右移或停止
     */
    private fun moveEdge(length: Float) {
        // Only one auto-scroll thread runs at a time.
        if (isEdge)
            return
        isEdge = true
        thread {
            // A finger within half a frame width of the left side scrolls the strip right, and one
            // near the right side scrolls it left. Between 24dp and that point the direction is 0
            // and the loop never runs.
            var direction = when {
                length < frameWidth / 2 -> 1
                length > width - frameWidth / 2 -> -1
                else -> {
                    isEdge = false
                    0
                }
            }

            // Speed starts at 5dp per step and grows by 1dp per step up to 20dp.
            var i = 5
            while (isEdge) {
                val offset = (direction * i * TaltelorApplication.dpi).toInt()
                offsetX += offset
                paintCanvas?.currentObject?.also {
                    if (isLeftTap) {
                        // The strip moves under a still finger, so the held edge moves the
                        // opposite way in strip coordinates. It stops at the strip bounds or at
                        // one frame of length.
                        it.start -= offset
                        if (it.start < 0) {
                            it.start = 0
                            isEdge = false
                        }
                        if (it.end - it.start < frameWidth) {
                            it.start = it.end - frameWidth
                            isEdge = false
                        }
                    }
                    if (isRightTap) {
                        it.end -= offset
                        if (it.end > framesWidth) {
                            it.end = framesWidth
                            isEdge = false
                        }
                        if (it.end - it.start < frameWidth) {
                            it.end = it.start + frameWidth
                            isEdge = false
                        }
                    }
                }
                // offsetX >= -width/2 means the strip start has reached the view's left side.
                if (offsetX >= -width / 2) {
                    isEdge = false
                }
                // This means the strip end has reached the view's right side.
                if (offsetX <= -framesWidth + width / 2) {
                    isEdge = false
                }
                draw()
                i++
                if (i > 20)
                    i = 20
            }
        }
    }
}
