/*
 * Draws and edits a layered picture on a SurfaceView: freehand strokes, text labels and pictures
 * are held as PaintGroup entries in objects, tagged by type (1 strokes, 2 text, 3 picture), and
 * each is shown only over a horizontal range start..end compared against objectCanvas.offsetX.
 * Touches go through touchListener, where play() gets the first chance to toggle playback.
 * Otherwise tapDown, tapMove and tapUp act according to mode: they select, move, scale, rotate or
 * delete currentObject, or build a stroke in lines that tapUp stores. Most edits end in draw(),
 * which locks the surface, paints everything and posts it, and then in objectCanvas?.draw(). Undo
 * and redo only move single strokes between objects and history, and undoOrRedo() tints the two
 * buttons to match.
 */
package com.taltelor.app.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.model.PaintGroup
import com.taltelor.app.model.PaintObject
import com.taltelor.app.model.Point
import com.taltelor.app.ui.PaintActivity

import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class PaintCanvas @JvmOverloads constructor(content: Context, attr: AttributeSet? = null) : SurfaceView(content, attr, 0), SurfaceHolder.Callback {

    /**
     * Current tool: 1 draws strokes, 2 edits text, 3 edits pictures. tapDown may switch it to 2 or
     * 3 when a touch lands on such an object, and downEvent only re-selects groups whose type
     * equals mode.
     */
    var mode: Int? = 1
    var paintActivity: PaintActivity? = null
    /**
     * Groups in insertion order; hit tests use lastOrNull, so later groups win a tap. The list
     * itself is replaced by concatenation or filtering, not mutated.
     */
    var objects: List<PaintGroup> = emptyList()
    /**
     * Screen rectangle the background bitmap is scaled into; setBitmap fills it after layout, and
     * addText uses its bottom for captions.
     */
    var bitmapRect = Rect()
    /**
     * While true, move and up events are ignored, a down event only reaches play(), and draw()
     * shows the pause icon.
     */
    var isPlay: Boolean = false
    /**
     * Selected group: it gets the frame and handles and receives colour changes for text; in
     * stroke mode, new strokes are appended to it instead of opening a new group.
     */
    var currentObject: PaintGroup? = null
    var objectCanvas: ObjectCanvas? = null

    private var surfaceHolder: SurfaceHolder? = null
    private var paint: Paint? = null
    private var color: Int = Color.BLACK
    private var bitmap: Bitmap? = null
    /**
     * Stroke groups removed by undo, one per stroke id, each holding its undone strokes in the
     * order they were undone; any new stroke clears the list.
     */
    private var history: List<PaintGroup> = emptyList()
    private var weight: Int = 5
    /**
     * Last touch position; tapMove moves objects by the delta from it.
     */
    private var tapPoint: Point = Point(0f, 0f)
    /**
     * Points of the stroke in progress, drawn live by draw(); tapUp hands them to a PaintObject
     * and assigns a new empty list.
     */
    private var lines: ArrayList<Point> = ArrayList()
    /**
     * Background colour for new labels; null means labels get no background rectangle.
     */
    private var bgColor: Int? = null

    /**
     * White outline with a black shadow, used for the selection frame of both text and pictures.
     */
    private val textBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var closeBitmap: Bitmap? = null
    private var resizeBitmap: Bitmap? = null
    private var editBitmap: Bitmap? = null
    private var playBitmap: Bitmap? = null
    private var pauseBitmap: Bitmap? = null

    /**
     * Sizes in pixels scaled by TaltelorApplication.dpi, used for icon sizes, text-size limits and
     * the play button area.
     */
    private val _16 = 16 * TaltelorApplication.dpi
    private val _24 = 24 * TaltelorApplication.dpi
    private val _32 = 32 * TaltelorApplication.dpi
    private val _100 = 100 * TaltelorApplication.dpi

    /**
     * Returns true for every event so the view keeps receiving the gesture. tapDown runs whenever
     * play() returns false.
     */
    private val touchListener = View.OnTouchListener { _, e ->
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!play(e)) {
                    tapDown(e)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isPlay) {
                    tapMove(e)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isPlay) {
                    tapUp(e)
                }
            }
        }
        true
    }

    /**
     * Builds the stroke and frame paints, registers for surface callbacks and touches, and loads
     * the handle icons before any drawing can need them.
     */
    init {
        createPaint()
        textBorderPaint.style = Paint.Style.STROKE
        textBorderPaint.strokeWidth = TaltelorApplication.dpi
        textBorderPaint.color = Color.WHITE
        textBorderPaint.setShadowLayer(TaltelorApplication.dpi, 0f, 0f, Color.BLACK)
        textBorderPaint.pathEffect = CornerPathEffect(8f)
        surfaceHolder = holder
        surfaceHolder?.addCallback(this)

        setOnTouchListener(touchListener)
        initBitmap(content)
    }

    private var isResize: Boolean = false
    private var undoImage: ImageView? = null
    private var redoImage: ImageView? = null

    /**
     * Dropping the selection makes the next stroke start a new group. There is no redraw here, so
     * an old selection frame stays visible until the next draw().
     */
    fun setMode(mode: Int) {
        this.mode = mode
        currentObject = null
    }

    /**
     * Takes effect from the next stroke only, since createPaint() reads weight on tapDown and
     * multiplies it by dpi there.
     */
    fun setWeight(weight: Int) {
        this.weight = weight
    }

    /**
     * Stores the colour for later strokes and labels. When a text group is selected, it also
     * recolours that group's paints at once; a selected stroke group keeps its colour.
     */
    fun setColor(color: Int) {
        this.color = color
        // 当前有选中物体，并且是文字
        currentObject?.apply {
            if (type == 2) {
                objects.forEach {
                    it.paint.color = color
                }
            }
        }
        draw()
    }

    /**
     * Same pattern for the label background: a selected text group gets one new fill paint shared
     * by all its objects, or loses it when color is null. The value is also kept for labels added
     * later.
     */
    fun setBgColor(color: Int?) {
        this.bgColor = color
        currentObject?.apply {
            if (type == 2) {
                if (color == null) {
                    objects.forEach {
                        it.bgPaint = null
                    }
                } else {
                    val p = Paint(Paint.ANTI_ALIAS_FLAG)
                    p.style = Paint.Style.FILL
                    p.color = color
                    p.pathEffect = CornerPathEffect(8f)

                    objects.forEach {
                        it.bgPaint = p
                    }
                }
            }
        }
        draw()
    }

    /**
     * tapDown calls this for each stroke, because tapUp hands the paint to the stored stroke and
     * then sets the field to null.
     */
    private fun createPaint() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint!!.color = this.color
        paint!!.strokeWidth = weight * TaltelorApplication.dpi
        paint!!.strokeCap = Paint.Cap.ROUND
        paint!!.style = Paint.Style.STROKE
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    /**
     * Until this runs, setNavView, editText and the button tints are skipped through null-safe
     * calls.
     */
    fun init(paintActivity: PaintActivity, undoImage: ImageView, redoImage: ImageView) {
        this.paintActivity = paintActivity
        this.undoImage = undoImage
        this.redoImage = redoImage
    }

    /**
     * Adds a centred label as a new, selected type 2 group and ignores blank or null text. start
     * and end are frame indices mapped into offset space, and the group is visible while -offsetX
     * lies between the results.
     */
    fun addText(s: String?, start: Int, end: Int, color: Int? = null, bottom: Boolean = false) {
        if (!s.isNullOrBlank()) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 2 * TaltelorApplication.dpi
            paint.textSize = _24
            paint.color = color ?: this.color
            paint.textAlign = Paint.Align.CENTER
            // bottom puts the baseline 12 dp above the background picture's lower edge; otherwise
            // the baseline sits at mid-height.
            val y = if (bottom) bitmapRect.bottom - 12 * TaltelorApplication.dpi else height / 2f
            // textAlign CENTER makes x the label's horizontal midpoint.
            val obj = PaintObject(s, width / 2f, y, paint)
            bgColor?.let {
                val p = Paint(Paint.ANTI_ALIAS_FLAG)
                p.style = Paint.Style.FILL
                p.color = it
                p.pathEffect = CornerPathEffect(8f)
                obj.bgPaint = p
            }
            val group = PaintGroup(2, obj)

            // Example: frameWidth 300, offsetX 600, start 0 and end 1 give -600 and -300. With no
            // objectCanvas, both become 0.
            group.start = (start * (objectCanvas?.frameWidth ?: 0) - (objectCanvas?.offsetX ?: 0))
            group.end = (end * (objectCanvas?.frameWidth ?: 0) - (objectCanvas?.offsetX ?: 0))

            // Appended last, so it wins later hit tests over older labels.
            objects = objects + group

            currentObject = group

            draw()

            objectCanvas?.draw()
        }
    }

    /**
     * When a text group is selected, its first object's text is replaced in place, and null
     * becomes an empty string. Otherwise a new label spanning frames 0 to 1 is added.
     */
    fun addText(s: String?) {
        currentObject?.let {
            if (it.type == 2) {
                it.objects.first().setText(s ?: "")
                draw()
                return
            }
        }
        addText(s, 0, 1)
    }

    /**
     * A null bitmap is ignored. The picture is passed the view centre as its position and covers
     * exactly the frame currently shown.
     */
    fun addPicture(bitmap: Bitmap?) {
        if (bitmap != null) {
            val obj = PaintObject(bitmap, width / 2f, height / 2f, Paint(Paint.ANTI_ALIAS_FLAG))
            val group = PaintGroup(3, obj)

            // 设置为完全显示在当前页的大小，start从整页开始，end为整页结束
            group.start = -(objectCanvas?.offsetX ?: 0)
            group.end = -(objectCanvas?.offsetX ?: 0) + (objectCanvas?.frameWidth ?: 0)

            objects = objects + group

            currentObject = group

            draw()

            objectCanvas?.draw()
        }
    }

    /**
     * Stores the background and fits it after layout, through post, so width and height are known.
     * The dpi-scaled size is shrunk to width minus 96 dp keeping its aspect ratio, then to height
     * minus 96 dp if still too tall, and centred. Example: dpi 2, view 1080×1920, bitmap 1000×500
     * becomes 2000×1000, then 888×444 with left 96.
     */
    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        post {
            var ls = 96 * TaltelorApplication.dpi
            var bw = bitmap.width * TaltelorApplication.dpi
            var bh = bitmap.height * TaltelorApplication.dpi

            if (bw > (width - ls) || bh > (height - ls)) {
                bh = bh * (width - ls) / bw
                bw = width - ls

                if (bh > (height - ls)) {
                    // Width shrinks by the same factor as height, keeping the aspect ratio.
                    bw *= (height - ls) / bh
                    bh = height - ls
                }
            }

            bitmapRect.left = ((width - bw) / 2).toInt()
            bitmapRect.right = ((width - bw) / 2 + bw).toInt()
            bitmapRect.top = ((height - bh) / 2).toInt()
            bitmapRect.bottom = ((height - bh) / 2 + bh).toInt()

            draw()
        }
    }

    /**
     * Repaints the whole surface each call: black fill, a grey bottom line, white backing and the
     * background picture, visible objects, the stroke in progress, then the play or pause icon
     * when objectCanvas holds more than one bitmap. It returns early when no canvas is obtained.
     */
    fun draw() {
        val canvas = surfaceHolder?.lockHardwareCanvas() ?: return
        canvas.drawColor(Color.BLACK)
        val p0 = Paint()
        p0.color = Color.GRAY
        p0.strokeWidth = 2 * TaltelorApplication.dpi
        canvas.drawLine(0f, height * 1f, width * 1f, height * 1f, p0)

        if (bitmap != null) {
            val p = Paint()
            p.style = Paint.Style.FILL
            p.color = Color.WHITE
            canvas.drawRect(bitmapRect, p)
            // A null source rect scales the whole bitmap into bitmapRect; the white rect shows
            // through transparent pixels.
            canvas.drawBitmap(bitmap!!, null, bitmapRect, null)
        }

        drawObjects(canvas)

        paint?.let {
            drawBezier(canvas, lines, it)
        }

        // The icon is 32 dp wide, centred near the bottom; the hit box in play() covers it with
        // extra margin.
        if ((objectCanvas?.bitmaps?.size ?: 0) > 1) {
            val x = width / 2f - _16
            val y = height - _16 - _24

            if (isPlay) {
                pauseBitmap?.let { canvas.drawBitmap(it, x, y, null) }
            } else {
                playBitmap?.let { canvas.drawBitmap(it, x, y, null) }
            }
        }

        surfaceHolder?.unlockCanvasAndPost(canvas)
    }

    /**
     * Draws the groups of frame i onto a given canvas and is not called within this class. A group
     * counts when i lies between ceil(start / frameWidth) and ceil(end / frameWidth), and
     * frameWidth falls back to 1. Example: start 0, end 300 and frameWidth 300 cover frames 0 and
     * 1.
     */
    fun drawObjects(i: Int, canvas: Canvas) {
        val frameWidth = (objectCanvas?.frameWidth ?: 1) * 1f
        val objects = objects.filter {
            ceil(it.start / frameWidth) <= i && i <= ceil(it.end / frameWidth)
        }

        // 遍历lines
        objects.filter { it.type == 1 }.forEach { gf ->
            gf.objects.forEach {
                drawLines(it, canvas)
            }
        }
        // 遍历文字
        objects.filter {
            it.type == 2
        }.forEach { gf ->
            gf.objects.forEach {
                drawTexts(it, canvas)
            }
        }
        // 遍历图片
        objects.filter {
            it.type == 3
        }.forEach { gf ->
            gf.objects.forEach {
                drawBitmaps(it, canvas)
            }
        }
    }

    /**
     * Returns a new, filtered copy scaled to the target pixel size. It shares its name with the
     * resizeBitmap icon field, and calls with arguments resolve to this function.
     */
    fun resizeBitmap(b: Bitmap, newWidth: Float, newHeight: Float): Bitmap {
        val width = b.width
        val height = b.height
        val scaleWidth = newWidth / width
        val scaleHeight = newHeight / height
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(b, 0, 0, width, height, matrix, true)
    }

    /**
     * Removes the newest stroke of the last stroke group and saves it to history. With several
     * strokes, only the last is dropped. With one stroke, the group is removed, leaving objects
     * without strokes if it was the only one. Stroke groups are re-added after the others, so list
     * order changes. Text and pictures are never undone here.
     */
    fun undo() {
        // Clearing the selection makes the next stroke open a new group.
        currentObject = null

        var l = objects.filter { it.type != 1 }
        val v = objects.filter { it.type == 1 }

        if (v.isNotEmpty()) {
            val lastPaintF = v.last()

            if (lastPaintF.objects.size > 1) {
                saveUndo(lastPaintF.objects.last(), lastPaintF.start, lastPaintF.end)
                lastPaintF.objects = lastPaintF.objects.dropLast(1)
                l = l + v
            } else if (v.size > 1) {
                // The isNotEmpty check skips saving for a group with no strokes, where first()
                // would throw.
                if (lastPaintF.objects.isNotEmpty()) saveUndo(lastPaintF.objects.first(), lastPaintF.start, lastPaintF.end)
                l = l + v.dropLast(1)
            } else {
                if (lastPaintF.objects.isNotEmpty()) saveUndo(lastPaintF.objects.first(), lastPaintF.start, lastPaintF.end)
            }

            objects = l
        }

        undoOrRedo()
        draw()

        objectCanvas?.draw()
    }

    /**
     * Pops the newest stroke from the last history group, dropping that group once it is empty.
     * The stroke is appended to the live stroke group with the same id, or to a new type 1 group
     * carrying the saved id and range. Stroke groups again end up after the others.
     */
    fun redo() {
        val l = objects.filter { it.type != 1 }
        var v = objects.filter { it.type == 1 }

        if (history.isNotEmpty()) {
            val his = history.last()
            val filter = v.filter {
                it.id == his.id
            }
            // Undo appended strokes newest first, so popping from the end restores strokes sharing
            // an id in their original order: undoing s3, s2, s1 and redoing thrice rebuilds s1,
            // s2, s3.
            val lastPaint = his.objects.last()

            his.objects = his.objects.dropLast(1)

            if (his.objects.isEmpty()) {
                history = history.dropLast(1)
            }

            if (filter.isNotEmpty()) {
                filter.first().addObject(lastPaint)
            } else {
                val gf = PaintGroup(1, null)
                gf.start = his.start
                gf.end = his.end
                gf.id = lastPaint.id
                gf.addObject(lastPaint)

                v = v + gf
            }
        }

        objects = l + v

        undoOrRedo()
        draw()

        objectCanvas?.draw()
    }

    /**
     * The first undone stroke with a new id opens a history group copying the range; later strokes
     * with that id join it.
     */
    private fun saveUndo(line: PaintObject, start: Int, end: Int) {
        val list = history.filter {
            it.id == line.id
        }

        if (list.isEmpty()) {
            val gf = PaintGroup(1, null)
            gf.start = start
            gf.end = end
            gf.id = line.id
            gf.addObject(line)
            history = history + gf
        } else {
            list.first().addObject(line)
        }
    }

    /**
     * Records the touch, then hit-tests groups visible at the current offset, newest first. A
     * label hit switches to mode 2 and a picture hit to mode 3, and the activity is told. The hit
     * group becomes currentObject before the mode's handler runs.
     */
    private fun tapDown(e: MotionEvent) {
        tapPoint.x = e.x
        tapPoint.y = e.y

        val o = objectCanvas?.offsetX ?: 0

        val choose = objects.filter {
            it.start + o <= 0 && it.end + o >= 0
        }.lastOrNull {
            val point = Point(e.x, e.y)

            if (it.type == 2) {
                val textObj = it.objects.first()
                val corners = computeCorners(createTextRect(textObj), textObj)

                if (isPointInPolygon(point, corners)) {
                    // In text mode, a label hit is not taken here, so downEvent first checks the
                    // handles of the label already selected and then does its own hit test.
                    if (mode != 2) {
                        mode = 2
                        paintActivity?.setNavView(2)
                        return@lastOrNull true
                    }
                }
            }
            if (it.type == 3) {
                val pictureObj = it.objects.first()
                val corners = computeCorners(createBitmapRect(pictureObj), pictureObj)

                if (isPointInPolygon(point, corners)) {
                    if (mode != 3) {
                        mode = 3
                        paintActivity?.setNavView(3)
                    }

                    return@lastOrNull true
                }
            }
            false
        }

        // A miss keeps the previous selection, so in stroke mode new strokes still join that
        // group.
        if (choose != null && currentObject != choose) {
            currentObject = choose
        }

        // Each stroke gets its own paint built from the current colour and weight.
        if (mode == 1) {
            createPaint()
            lines.add(Point(e.x, e.y))
        } else if (mode == 2) {
            downEvent(::createTextRect, e)
        } else if (mode == 3) {
            downEvent(::createBitmapRect, e)
        }

        draw()
        objectCanvas?.draw()
    }

    /**
     * Stroke mode appends a point. Text and picture modes move the selected group's first object,
     * or scale and rotate it when downEvent armed isResize.
     */
    private fun tapMove(e: MotionEvent) {
        if (mode == 1 && paint != null) {
            lines.add(Point(e.x, e.y))
        } else if (mode == 2) {
            currentObject?.objects?.first()?.let { obj ->
                moveEvent(createTextRect(obj), e, { f1, f2 ->
                    val size = obj.paint.textSize
                    // f1 is the box centre to corner distance and f2 the centre to finger
                    // distance; with dpi 1, values of 50 and 75 grow textSize 48 to 72.
                    val newSize: Float = f2 / f1 * size

                    // Sizes outside the open range are skipped, not clamped. The new size is
                    // remeasured so createTextRect stays correct.
                    if (newSize > _24 && newSize < _100) {
                        obj.paint.textSize = newSize
                        val metrics = obj.paint.fontMetrics
                        obj.width = obj.paint.measureText(obj.s)
                        obj.height = metrics.bottom - metrics.top
                        obj.descent = metrics.descent
                    }
                }, obj)
            }
        } else if (mode == 3) {
            currentObject?.objects?.first()?.let { obj ->
                moveEvent(createBitmapRect(obj), e, { f1, f2 ->
                    val newSize: Float = f2 / f1
                    // Scales around the centre: a factor of 1.5 on 100×60 gives 150×90 and shifts
                    // x by -25 and y by -15.
                    val width = obj.width * newSize
                    val height = obj.height * newSize

                    obj.x -= (width - obj.width) / 2
                    obj.y -= (height - obj.height) / 2
                    obj.width = width
                    obj.height = height
                }, obj)
            }
        }

        // Updated after the move so the next delta is relative to this event.
        tapPoint.x = e.x
        tapPoint.y = e.y

        draw()
        objectCanvas?.draw()
    }

    /**
     * Finishes a stroke only in stroke mode and only if tapDown started one. The last point is
     * added, the stroke opens a new group or joins the selected one, redo history is cleared, and
     * paint stays null until the next tapDown.
     */
    private fun tapUp(e: MotionEvent) {
        // 保存lines
        if (mode == 1 && paint != null && lines.isNotEmpty()) {
            lines.add(Point(e.x, e.y))

            if (currentObject == null) {
                val obj = PaintObject(lines, paint!!)
                val group = PaintGroup(1, obj)

                // 设置为完全显示在当前页的大小，start从整页开始，end为整页结束
                group.start = -(objectCanvas?.offsetX ?: 0)
                // Covers the current frame: offsetX 600 and frameWidth 300 give -600 to -300.
                group.end = -(objectCanvas?.offsetX ?: 0) + (objectCanvas?.frameWidth ?: 0)

                objects = objects + group
                currentObject = group
            } else {
                val obj = PaintObject(lines, paint!!)
                currentObject?.addObject(obj)
            }

            history = emptyList()
            undoOrRedo()
            lines = ArrayList()
            paint = null
            draw()

            objectCanvas?.draw()
        }
    }

    /**
     * Handles are squares 10 dp around the rotated corners from computeCorners. Index 0 (top-left)
     * deletes without saving to history, index 2 (bottom-right) arms resizing, and index 1
     * (top-right) opens the editor for labels. A tap on no handle re-selects among visible groups
     * of the current mode, and a miss clears the selection.
     */
    private fun downEvent(funRect: (obj: PaintObject) -> Rect, e: MotionEvent) {
        isResize = false

        var deleteChoose = false
        // Only the first object is used, so text and picture groups are treated as holding one
        // object.
        val o = currentObject?.objects?.first()
        var editChoose = false

        if (o != null) {
            val corners = computeCorners(funRect(o), o)
            val r = 10 * TaltelorApplication.dpi
            deleteChoose = (e.x >= corners[0].x - r && e.x < corners[0].x + r && e.y >= corners[0].y - r && e.y < corners[0].y + r)
            isResize = (e.x >= corners[2].x - r && e.x < corners[2].x + r && e.y >= corners[2].y - r && e.y < corners[2].y + r)
            // Only text has the edit handle.
            editChoose = currentObject?.type == 2 && (e.x >= corners[1].x - r && e.x < corners[1].x + r && e.y >= corners[1].y - r && e.y < corners[1].y + r)
        }

        if (deleteChoose) {
            objects = objects.filter {
                it != currentObject
            }
            currentObject = null
        } else if (editChoose) {
            paintActivity?.editText(currentObject?.objects?.first()?.s ?: "")
        } else if (!isResize) {
            val i = objectCanvas?.offsetX ?: 0
            val choose = objects.filter {
                it.start + i <= 0 && it.end + i >= 0
            }.filter {
                it.type == mode
            }.lastOrNull {
                val textObj = it.objects.first()
                val corners = computeCorners(funRect(textObj), textObj)

                isPointInPolygon(Point(e.x, e.y), corners)
            }

            currentObject = choose
        }
    }

    /**
     * For a resize, the corner and finger distances from the box centre go to funScale. The angle
     * from the bottom-right corner to the finger is taken with atan2(dx, dy), so 0 points down,
     * and stored as the total rotation. Example: corner at (50, 50) and finger at (50, -50)
     * relative to the centre give 45° - 135° = -90°. Otherwise the object moves by the finger's
     * delta.
     */
    private fun moveEvent(r: Rect, e: MotionEvent, funScale: (f1: Float, f2: Float) -> Unit, o: PaintObject) {
        if (isResize) {
            // 计算缩放
            val centerX = r.left + (r.right - r.left) / 2f
            val centerY = r.top + (r.bottom - r.top) / 2f

            val p0 = sqrt((r.left - centerX) * (r.left - centerX) + (r.top - centerY) * (r.top - centerY))
            val p1 = sqrt((e.x - centerX) * (e.x - centerX) + (e.y - centerY) * (e.y - centerY))

            funScale(p0, p1)

            // 计算角度，0是竖直向下
            var angle = atan2((r.right - centerX), (r.bottom - centerY)) -
                    atan2((e.x - centerX), (e.y - centerY))
            // Wraps into -180..180 degrees: 170° minus -170° gives 340°, which becomes -20°.
            if (angle > Math.PI) angle = (angle - 2 * Math.PI).toFloat()
            if (angle < -Math.PI) angle = (angle + 2 * Math.PI).toFloat()

            o.degrees = (angle * 180 / Math.PI).toFloat()
        } else {
            o.x += (e.x - tapPoint.x)
            o.y += (e.y - tapPoint.y)
        }
    }

    // 绘制lines、文字和图片
    private fun drawObjects(canvas: Canvas) {
        // A group is visible when start <= -offsetX <= end, the same test tapDown and downEvent
        // use. Strokes are drawn first, then text, then pictures, so pictures cover labels
        // whatever the list order.
        val o = objectCanvas?.offsetX ?: 0

        val objects = objects.filter { !(it.start > -o || it.end < -o) }

        // 遍历lines
        objects.filter { it.type == 1 }.forEach { gf ->
            gf.objects.forEach {
                drawLines(it, canvas)
            }
        }
        // 遍历文字
        objects.filter {
            it.type == 2
        }.forEach { gf ->
            gf.objects.forEach {
                drawTexts(it, canvas)
            }
        }
        // 遍历图片
        objects.filter {
            it.type == 3
        }.forEach { gf ->
            gf.objects.forEach {
                drawBitmaps(it, canvas)
            }
        }
    }

    /**
     * A stroke object may hold several point lists; each is smoothed separately with the object's
     * paint.
     */
    private fun drawLines(o: PaintObject, canvas: Canvas) {
        o.points.forEach { points ->
            drawBezier(canvas, points, o.paint)
        }
    }

    /**
     * Rotates the canvas about the box centre, then draws the background, or else a black copy
     * offset by 1 dpi when the text isn't black. Next come the frame and icons when selected, then
     * the text. The rotation is reversed by the inverse transforms.
     */
    private fun drawTexts(o: PaintObject, canvas: Canvas) {
        val rect = createTextRect(o)
        val centerX = rect.left + (rect.right - rect.left) / 2f
        val centerY = rect.top + (rect.bottom - rect.top) / 2f

        canvas.translate(centerX, centerY)
        canvas.rotate(o.degrees)
        canvas.translate(-centerX, -centerY)

        if (o.bgPaint != null) {
            canvas.drawRect(rect, o.bgPaint!!)
        } else if (o.paint.color != Color.BLACK) {
            // 描边
            val color = o.paint.color
            // The paint is restored afterwards because the same paint draws the visible text
            // below.
            o.paint.color = Color.BLACK
            canvas.drawText(o.s, o.x + TaltelorApplication.dpi, o.y + TaltelorApplication.dpi, o.paint)
            o.paint.color = color
        }

        // 绘制边框和按钮
        currentObject?.run {
            // Only the selected group's first object gets the frame; icon fields use !!, relying
            // on initBitmap having loaded them.
            val choose = objects.first()
            if (choose == o) {
                canvas.drawRect(rect, textBorderPaint)
                canvas.drawBitmap(closeBitmap!!, rect.left - 24f, rect.top - 24f, Paint())
                canvas.drawBitmap(resizeBitmap!!, rect.right - 24f, rect.bottom - 24f, Paint())

                // 如果是文字，要显示编辑按钮
                if (type == 2) {
                    canvas.drawBitmap(editBitmap!!, rect.right - 24f, rect.top - 24f, Paint())
                }
            }
        }

        // 绘制文字
        canvas.drawText(o.s, o.x, o.y, o.paint)

        // Applies the inverse transforms so the next object starts from an unrotated canvas.
        canvas.translate(centerX, centerY)
        canvas.rotate(-o.degrees)
        canvas.translate(-centerX, -centerY)
    }

    /**
     * Pictures use the same rotate, draw and unrotate pattern, and objects without a bitmap are
     * skipped. There is no edit icon, matching downEvent, where only text reacts to the top-right
     * handle.
     */
    private fun drawBitmaps(o: PaintObject, canvas: Canvas) {
        val b = o.b ?: return

        val rect = createBitmapRect(o)
        val centerX = rect.left + (rect.right - rect.left) / 2f
        val centerY = rect.top + (rect.bottom - rect.top) / 2f

        canvas.translate(centerX, centerY)
        canvas.rotate(o.degrees)
        canvas.translate(-centerX, -centerY)

        if (o.bgPaint != null) {
            canvas.drawRect(rect, o.bgPaint!!)
        }

        // 绘制边框和按钮
        currentObject?.run {
            val choose = objects.first()
            if (choose == o) {
                canvas.drawRect(rect, textBorderPaint)
                canvas.drawBitmap(closeBitmap!!, rect.left - 24f, rect.top - 24f, Paint())
                canvas.drawBitmap(resizeBitmap!!, rect.right - 24f, rect.bottom - 24f, Paint())
            }
        }

        canvas.drawBitmap(b, null, rect, o.paint)

        canvas.translate(centerX, centerY)
        canvas.rotate(-o.degrees)
        canvas.translate(-centerX, -centerY)
    }

    /**
     * Three or more points become chained quadratic curves, two points a straight segment, and
     * fewer draw nothing.
     */
    private fun drawBezier(canvas: Canvas, p: List<Point>, paint: Paint) {
        if (p.size > 2) {
            val first = p[0]
            val second = p[1]
            bezierPoint(canvas, first, second, 2, p, paint)
        } else if (p.size == 2) {
            canvas.drawLine(p[0].x, p[0].y, p[1].x, p[1].y, paint)
        }
    }

    /**
     * Curves from p1 through control p2 to the midpoint of p2 and the next point, then recurses
     * from that midpoint so segments join smoothly. For A, B, C, D it draws A to mid(B,C) via B,
     * then mid(B,C) to mid(C,D) via C, and stops there. There is one recursion level per point
     * after the second.
     */
    private fun bezierPoint(canvas: Canvas, p1: Point, p2: Point, i: Int, points: List<Point>, paint: Paint) {
        if (i < points.size) {
            val p3 = points[i]

            val mean = Point((p2.x + p3.x) / 2.0f, (p2.y + p3.y) / 2.0f)
            val linePath = Path()
            linePath.moveTo(p1.x, p1.y)
            linePath.quadTo(p2.x, p2.y, mean.x, mean.y)
            canvas.drawPath(linePath, paint)

            bezierPoint(canvas, mean, p3, i + 1, points, paint)
        }
    }

    /**
     * x is the label's centre and y its baseline. The box bottom is baseline plus descent, and the
     * top is that minus the full font height.
     */
    private fun createTextRect(o: PaintObject) = Rect(
            (o.x - o.width / 2f).toInt(),
            (o.y + o.descent - o.height).toInt(),
            (o.x + o.width / 2f).toInt(),
            (o.y + o.descent).toInt()
    )

    /**
     * Pictures keep x and y as their top-left corner, unlike text.
     */
    private fun createBitmapRect(o: PaintObject) = Rect(
        o.x.toInt(),
        o.y.toInt(),
        (o.x + o.width).toInt(),
        (o.y + o.height).toInt()
    )

    // 射线法判断点是否在多边形内部
    private fun isPointInPolygon(p: Point, poly: Array<Point>): Boolean {
        val px = p.x
        val py = p.y
        var flag = false
        var i = 0
        var l = poly.size
        var j = l - 1

        // Each edge runs from the previous vertex j to i, closing the polygon from last to first.
        // Example: square (0,0), (10,0), (10,10), (0,10) with point (5,5): two edges straddle y 5,
        // crossing at x 0 and 10, and only 10 toggles, so the point is inside.
        for(k in 0 until l) {
            i = k
            val sx = poly[i].x
            val sy = poly[i].y
            val tx = poly[j].x
            val ty = poly[j].y

            // 点与多边形顶点重合
            if ((sx == px && sy == py) || (tx == px && ty == py)) {
                return true
            }
            // 判断线段两端点是否在射线两侧
            if (sy < py && ty >= py || sy >= py && ty < py ) {
                // 线段上与射线 Y 坐标相同的点的 X 坐标
                val x = sx + (py - sy) * (tx - sx) / (ty - sy)
                // 点在多边形的边上
                if (x == px) {
                    return true
                }
                // 射线穿过多边形的边界
                if (x > px) {
                    flag = !flag
                }
            }
            j = i
        }

        // 射线穿过多边形边界的次数为奇数时点在多边形内
        return flag
    }

    /**
     * Rotates the corners about the centre the same way Canvas.rotate does on screen and returns
     * them clockwise from top-left, the order downEvent's handle indices rely on. Example: at 90°,
     * a corner offset (-10, -5) from the centre moves to (5, -10).
     */
    private fun computeCorners(r: Rect, o: PaintObject): Array<Point> {
        val centerX = r.left + (r.right - r.left) / 2f
        val centerY = r.top + (r.bottom - r.top) / 2f

        val radian = (o.degrees * Math.PI / 180).toFloat()

        val cos = cos(radian.toDouble()).toFloat()
        val sin = sin(radian.toDouble()).toFloat()

        val topLeft = Point(
            (r.left - centerX) * cos - (r.top - centerY) * sin + centerX,
            (r.top - centerY) * cos + (r.left - centerX) * sin + centerY
        )
        val topRight = Point(
            (r.right - centerX) * cos - (r.top - centerY) * sin + centerX,
            (r.top - centerY) * cos + (r.right - centerX) * sin + centerY
        )
        val bottomRight = Point(
            (r.right - centerX) * cos - (r.bottom - centerY) * sin + centerX,
            (r.bottom - centerY) * cos + (r.right - centerX) * sin + centerY
        )
        val bottomLeft = Point(
            (r.left - centerX) * cos - (r.bottom - centerY) * sin + centerX,
            (r.bottom - centerY) * cos + (r.left - centerX) * sin + centerY
        )

        return arrayOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    /**
     * Undo is shown enabled (white) while any stroke group exists, and redo while history is
     * non-empty; otherwise each gets the grey tint.
     */
    private fun undoOrRedo() {
        if (objects.any {
            it.type == 1
        }) {
            undoImage?.imageTintList = ColorStateList.valueOf(Color.WHITE)
        } else {
            undoImage?.imageTintList = ColorStateList.valueOf(Color.rgb(102, 102, 102))
        }

        if (history.isEmpty()) {
            redoImage?.imageTintList = ColorStateList.valueOf(Color.rgb(102, 102, 102))
        } else {
            redoImage?.imageTintList = ColorStateList.valueOf(Color.WHITE)
        }
    }

    /**
     * Acts only when objectCanvas holds more than one bitmap. A tap within 24 dp either side of
     * the centre and in the bottom 48 dp toggles isPlay: starting drops the selection and calls
     * objectCanvas.play(), and stopping redraws. It returns isPlay after any toggle.
     */
    private fun play(e: MotionEvent): Boolean {
        if ((objectCanvas?.bitmaps?.size ?: 0) > 1) {
            val x = _24
            if (RectF(width / 2 - x, height - _32 - _16, width / 2 + x, height * 1f).contains(e.x, e.y)) {
                isPlay = !isPlay

                if (isPlay) {
                    currentObject = null
                    objectCanvas?.play()
                } else {
                    draw()
                }
            }
        } else {
            return false
        }

        return isPlay
    }

    /**
     * Scales the close, move and edit icons to 16 dp and play and pause to 32 dp; a failed decode
     * throws at construction through !!.
     */
    private fun initBitmap(content: Context) {
        closeBitmap = BitmapFactory.decodeResource(content.resources, R.mipmap.close)
        closeBitmap = resizeBitmap(closeBitmap!!, _16, _16)
        resizeBitmap = BitmapFactory.decodeResource(content.resources, R.mipmap.move)
        resizeBitmap = resizeBitmap(resizeBitmap!!, _16, _16)
        editBitmap = BitmapFactory.decodeResource(content.resources, R.mipmap.edit)
        editBitmap = resizeBitmap(editBitmap!!, _16, _16)
        playBitmap = BitmapFactory.decodeResource(content.resources, R.mipmap.ic_play)
        playBitmap = resizeBitmap(playBitmap!!, _32, _32)
        pauseBitmap = BitmapFactory.decodeResource(content.resources, R.mipmap.ic_pause)
        pauseBitmap = resizeBitmap(pauseBitmap!!, _32, _32)
    }
}
