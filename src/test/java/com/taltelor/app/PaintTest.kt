/*
 * Robolectric tests that run the paint editor from start to finish. They open it from a preview or
 * a template, draw strokes, texts and stickers through simulated touches, and check frame ranges,
 * playback, export rules and the GIF that gets saved. Each test drives real activities through the
 * helpers it inherits from AppTest (launch, touch, idleUntil, nextStarted, signIn, server). It
 * waits on Fresco's disk cache before any click that makes the editor read an image. Private
 * editor state is read by reflection, by name: popupWindow, toolPicAdapter and the canvas geometry
 * methods used in PaintCanvasProbe. Renaming any of them breaks these tests.
 */
package com.taltelor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.LoginActivity
import com.taltelor.app.ui.MainActivity
import com.taltelor.app.ui.PaintActivity
import com.taltelor.app.ui.PreviewActivity
import com.taltelor.app.ui.fragment.MyFragment
import com.taltelor.app.ui.user.DesignActivity
import com.taltelor.app.ui.view.ObjectCanvas
import java.time.LocalDateTime
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/**
 * Fixes the screen at 400 by 900 dp, so the dp-based touch points below (such as the strip row at
 * 145 dp) land on the same views on every run.
 */
@Config(qualifiers = "w400dp-h900dp")
class PaintTest : AppTest() {

    /**
     * PaintActivity sets its bottom view's layout params on every global layout, which asks for
     * the next layout. A device lays out once a vsync; Robolectric runs frames at once, so without
     * a paced choreographer that becomes an endless loop.
     */
    @org.junit.Before
    fun paceFrames() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        // 16 ms is one 60 Hz vsync, so each layout pass that asks for another waits a frame
        // instead of running at once.
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
    }

    /** Opens the editor from PreviewActivity's edit button, once the preview has the image in Fresco's cache. */
    private fun openFromPreview(path: String, frames: Int): PaintActivity {
        // Fails the test at once if HttpClient builds no URL for the path. The same URL string is
        // the cache key checked below.
        val url = HttpClient.image(path)!!
        val preview = launch(PreviewActivity::class.java, "id" to 1, "url" to url, "width" to 60, "height" to 40)
        // The editor reads the image from Fresco's disk cache, so edit is only clicked once that
        // cache holds the URL. The last test case in the next test shows that an uncached image
        // closes the editor.
        idleUntil("cached") { Fresco.getImagePipelineFactory().mainFileCache.hasKey(SimpleCacheKey(url)) }
        // The click only records an intent under Robolectric; nextStarted() picks that intent up
        // to build the editor by hand.
        preview.view<View>(R.id.preview_button_edit).performClick()
        val paint = Robolectric.buildActivity(PaintActivity::class.java, nextStarted()).setup().get()
        // Waits until the strip holds one bitmap per frame (for example 4 for 1.gif) and the
        // canvas has placed the image with a non-zero width.
        idleUntil("frames") { strip(paint).bitmaps.size == frames && paint.paintCanvas!!.bitmapRect.width() > 0 }
        return paint
    }

    private fun strip(paint: PaintActivity) = paint.view<ObjectCanvas>(R.id.object_canvas)

    private fun popup(paint: PaintActivity): View {
        // The popup is a private field, read by reflection.
        val popup = PaintActivity::class.java.getDeclaredField("popupWindow").apply { isAccessible = true }.get(paint) as PopupWindow
        val content = popup.contentView
        // A PopupWindow's content is not laid out here, and a RecyclerView makes no item views
        // until it is, so this measure and layout (2000 px wide, at most 800 tall) is what gives
        // getChildAt anything to click.
        content.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
        content.layout(0, 0, 2000, content.measuredHeight)
        return content
    }

    /** Opens a palette, taps a colour, then closes the popup as a tap outside it does. */
    private fun pickColour(paint: PaintActivity, button: Int, index: Int) {
        paint.view<View>(button).performClick()
        ((popup(paint) as RecyclerView).getChildAt(index) as LinearLayout).getChildAt(0).performClick()
        paint.closeToolPicture()
    }

    /** Taps the close handle drawn at the object's first corner. */
    private fun tapCloseHandle(canvas: com.taltelor.app.ui.view.PaintCanvas, o: com.taltelor.app.model.PaintObject) {
        // The corners come from the canvas's own rect and corner methods, so the tap follows the
        // object's current position and size.
        val corner = PaintCanvasProbe.corners(canvas, o)[0]
        // Down and up at the same point make a tap with no drag.
        touch(canvas, corner.x to corner.y, corner.x to corner.y)
    }

    private fun tab(paint: PaintActivity, item: Int) {
        // Setting the selected id runs the same selection handling as a user tapping the tab.
        paint.view<BottomNavigationView>(R.id.toolbar_paint).selectedItemId = item
    }

    @Test
    fun animatedGifOpensAsFramesAndStillImageAlone() {
        val gif = openFromPreview("1.gif", 4)
        assertEquals(View.VISIBLE, strip(gif).visibility)
        // A non-null frame means each surface has posted at least one frame through SurfaceShadow.
        assertNotNull(Shadow.extract<SurfaceShadow>(gif.paintCanvas).frame)
        assertNotNull(Shadow.extract<SurfaceShadow>(strip(gif)).frame)

        // The tool row as drawn: undo and redo grey on a dark row, and the size swatch at size 5.
        val tools = gif.view<View>(R.id.layout_paint_edit).parent as View
        // The row is drawn offscreen so the test can check pixels as they would appear on screen.
        val shown = Bitmap.createBitmap(tools.width, tools.height, Bitmap.Config.ARGB_8888)
        tools.draw(Canvas(shown))
        val origin = IntArray(2).also { tools.getLocationInWindow(it) }
        fun centre(id: Int, dx: Int = 0): Int {
            val view = gif.view<View>(id)
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            // Window positions are turned into bitmap positions. For example, a view at window x
            // 120 with the row at 20 and a width of 40 is read at 120 - 20 + 20 = 120; dx then
            // shifts the reading to the right.
            return shown.getPixel(at[0] - origin[0] + view.width / 2 + dx, at[1] - origin[1] + view.height / 2)
        }
        // Grey (102, 102, 102) is what undo and redo show while there is nothing to undo or redo.
        assertEquals(Color.rgb(102, 102, 102), centre(R.id.linear_layout_brush_undo))
        assertEquals(Color.rgb(102, 102, 102), centre(R.id.linear_layout_brush_redo))
        assertEquals(Color.WHITE, centre(R.id.image_brush_size))
        // 8 px right of the swatch centre is already the row's background, so the size-5 dot is
        // less than 8 px in radius.
        assertEquals(shown.getPixel(0, 0), centre(R.id.image_brush_size, 8))
        // Pixel (0, 0) is the row's background, which must be dark (luminance under 0.1).
        assertTrue(Color.luminance(shown.getPixel(0, 0)) < 0.1f)
        tab(gif, R.id.navigation_text)
        listOf(R.id.layout_paint_text_add, R.id.paint_edit_btn, R.id.paint_edit_text)
            .forEach { assertEquals(Color.WHITE, gif.view<TextView>(it).currentTextColor) }

        val still = openFromPreview("4.png", 1)
        // A still image gives a single frame, and the strip is then hidden entirely.
        assertEquals(View.GONE, strip(still).visibility)

        // An image that never reached the cache closes the editor.
        val missing = Intent(app, PaintActivity::class.java).putExtra("url", HttpClient.image("9.gif"))
        // The intent carries only the URL. Because 9.gif was never fetched, the editor is already
        // finishing after setup().
        assertTrue(Robolectric.buildActivity(PaintActivity::class.java, missing).setup().get().isFinishing)
    }

    @Test
    fun templateTextsArePlacedInWhite() {
        val url = HttpClient.resource("/template/1.gif")
        val main = launch(MainActivity::class.java)
        main.view<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_menu_diy
        // As with the preview, the editor reads the template from the disk cache, so the click
        // waits for it.
        idleUntil("template cached") { Fresco.getImagePipelineFactory().mainFileCache.hasKey(SimpleCacheKey(url)) }
        val list = main.view<RecyclerView>(R.id.diy_recycler_view)
        // Clicks the second row's image.
        list.getChildAt(1).findViewById<View>(R.id.image_template).performClick()
        val paint = Robolectric.buildActivity(PaintActivity::class.java, nextStarted()).setup().get()
        idleUntil("texts") { paint.paintCanvas!!.objects.size == 2 }
        val canvas = paint.paintCanvas!!
        assertEquals(listOf("你好", "再见"), canvas.objects.map { it.objects.first().s })
        // Type 2 is what these text objects carry, and both come out in white whatever the
        // template gives.
        assertTrue(canvas.objects.all { it.type == 2 && it.objects.first().paint.color == Color.WHITE })
        val frame = strip(paint).frameWidth
        // Ranges are in strip pixels. The first text covers 0 to one frame width and the second
        // one frame width to two, so each starts on its own frame.
        assertEquals(listOf(0 to frame, frame to 2 * frame), canvas.objects.map { it.start to it.end })
        assertEquals(2, canvas.mode)
        // After placing the texts nothing is selected.
        assertNull(canvas.currentObject)
    }

    @Test
    fun brushDrawsWithChosenColourAndSizeAndUndoes() {
        val paint = openFromPreview("1.gif", 4)
        val canvas = paint.paintCanvas!!
        val undo = paint.view<ImageView>(R.id.linear_layout_brush_undo)
        val redo = paint.view<ImageView>(R.id.linear_layout_brush_redo)
        paint.view<View>(R.id.paint_edit_size).performClick()
        val sizes = popup(paint) as LinearLayout
        sizes.getChildAt(3).performClick()
        paint.closeToolPicture()
        // Index 2 of the brush palette is pure red. Index 2 of the background palette is white, so
        // the palettes differ.
        pickColour(paint, R.id.paint_edit_color, 2)

        // Down, move, up with three points makes exactly one stroke, of type 1.
        touch(canvas, 50f to 50f, 80f to 60f, 120f to 90f)
        val stroke = canvas.objects.single { it.type == 1 }.objects.single()
        assertEquals(Color.rgb(255, 0, 0), stroke.paint.color)
        assertEquals(11 * TaltelorApplication.dpi, stroke.paint.strokeWidth)
        // White tint marks an enabled button and grey a disabled one, so after one stroke only
        // undo is active.
        assertEquals(Color.WHITE, undo.imageTintList!!.defaultColor)
        assertEquals(Color.rgb(102, 102, 102), redo.imageTintList!!.defaultColor)

        undo.performClick()
        assertTrue(canvas.objects.none { it.type == 1 })
        // Undoing the only stroke flips the two tints.
        assertEquals(Color.rgb(102, 102, 102), undo.imageTintList!!.defaultColor)
        assertEquals(Color.WHITE, redo.imageTintList!!.defaultColor)
        redo.performClick()
        // Redo restores exactly one stroke, not a copy per step.
        assertEquals(1, canvas.objects.count { it.type == 1 })
    }

    @Test
    fun textIsAddedEditedMovedResizedAndDeleted() {
        val paint = openFromPreview("1.gif", 4)
        val canvas = paint.paintCanvas!!
        tab(paint, R.id.navigation_text)
        val input = paint.view<EditText>(R.id.paint_edit_text)
        paint.view<View>(R.id.layout_paint_text_add).performClick()
        input.setText("   ")
        // A text of blanks only adds no object.
        paint.view<View>(R.id.paint_edit_btn).performClick()
        assertTrue(canvas.objects.isEmpty())
        input.setText("早安")
        paint.view<View>(R.id.paint_edit_btn).performClick()
        val text = canvas.objects.single().objects.single()
        // Confirming adds the text and empties the input for the next one.
        assertEquals("早安" to "", text.s to input.text.toString())

        pickColour(paint, R.id.paint_font_color, 3)
        assertEquals(Color.rgb(233, 30, 99), text.paint.color)
        pickColour(paint, R.id.paint_bg_color, 2)
        // Index 2 of the background palette gives a white background paint; index 0 removes the
        // background paint entirely (null).
        assertEquals(Color.WHITE, text.bgPaint!!.color)
        pickColour(paint, R.id.paint_bg_color, 0)
        assertNull(text.bgPaint)

        input.setText("晚安")
        paint.view<View>(R.id.paint_edit_btn).performClick()
        // With the text still selected, confirming edits the same object rather than adding one.
        assertEquals("晚安", text.s)

        val (x, y) = text.x to text.y
        // Pressing 10 px above the baseline lands inside the text. The drag from (x, y - 10) to (x
        // + 30, y) is a shift of (30, 10), and the text moves by exactly that.
        touch(canvas, x to y - 10, x + 30 to y, x + 30 to y)
        assertEquals(x + 30 to y + 10, text.x to text.y)

        val size = text.paint.textSize
        // x is the text's horizontal centre, so half the width gives its right edge; the descent
        // below the baseline gives the bottom.
        val right = text.x + text.width / 2
        val bottom = text.y + text.descent
        // Dragging the bottom-right corner outward both enlarges the text and turns it.
        touch(canvas, right to bottom, right + 40 to bottom + 60, right + 40 to bottom + 60)
        assertTrue(text.paint.textSize > size)
        assertNotEquals(0f, text.degrees)

        // Clears the selection, then a tap on the text selects it again before its close handle is
        // tapped.
        canvas.currentObject = null
        touch(canvas, text.x to text.y - 5, text.x to text.y - 5)
        tapCloseHandle(canvas, text)
        assertTrue(canvas.objects.isEmpty())
    }

    @Test
    fun stickerFromTheListIsAddedMovedAndDeleted() {
        val paint = openFromPreview("1.gif", 4)
        val canvas = paint.paintCanvas!!
        tab(paint, R.id.navigation_image)
        // The sticker adapter is set only once the sticker list has loaded.
        idleUntil("stickers") { PaintActivity::class.java.getDeclaredField("toolPicAdapter").apply { isAccessible = true }.get(paint) != null }
        paint.view<View>(R.id.layout_paint_pic_add).performClick()
        val list = popup(paint).findViewById<RecyclerView>(R.id.tool_list_recycler)
        assertEquals(2, list.adapter!!.itemCount)
        val url = HttpClient.resource("/sticker/2.png")
        // Adding a sticker uses the cached picture, so the tap waits for /sticker/2.png, the
        // second row.
        idleUntil("sticker cached") { Fresco.getImagePipelineFactory().mainFileCache.hasKey(SimpleCacheKey(url)) }
        list.getChildAt(1).performClick()
        val sticker = canvas.objects.single { it.type == 3 }.objects.single()
        // Stickers are placed 64 dp wide.
        assertEquals(64 * TaltelorApplication.dpi, sticker.width)

        val (x, y) = sticker.x to sticker.y
        // The press at (x + 32, y + 32) is inside the sticker. The drag of (20, 10) moves it by
        // the same amount.
        touch(canvas, x + 32 to y + 32, x + 52 to y + 42, x + 52 to y + 42)
        assertEquals(x + 20 to y + 10, sticker.x to sticker.y)
        // A picture has no edit handle: its top-right corner opens no text editing.
        val input = paint.view<EditText>(R.id.paint_edit_text).apply { setText("你好") }
        // Corner 1 is where a text's edit handle sits; for a sticker, a tap there must leave the
        // input untouched.
        val edit = PaintCanvasProbe.corners(canvas, sticker)[1]
        touch(canvas, edit.x to edit.y, edit.x to edit.y)
        assertEquals("你好", input.text.toString())
        // A tap inside the sticker selects it before the close handle is tapped.
        touch(canvas, sticker.x + 32 to sticker.y + 32, sticker.x + 32 to sticker.y + 32)
        tapCloseHandle(canvas, sticker)
        assertTrue(canvas.objects.isEmpty())
    }

    @Test
    fun frameRangesDecideWhereObjectsShowAndPlayStepsFrames() {
        val paint = openFromPreview("1.gif", 4)
        val canvas = paint.paintCanvas!!
        val strip = strip(paint)
        // A new stroke gets the range 0 to one frame width.
        touch(canvas, 50f to 50f, 90f to 90f)
        val group = canvas.objects.single()
        val frame = strip.frameWidth
        assertEquals(0 to frame, group.start to group.end)
        val shown = { i: Int -> PaintCanvasProbe.drawsOnFrame(canvas, i) }
        // A range ending exactly at one frame width still covers frame 1, so frames 0 and 1 draw
        // the stroke.
        assertEquals(listOf(true, true, false, false), (0..3).map(shown))

        val dpi = TaltelorApplication.dpi
        val rowY = 145 * dpi
        // With offsetX at 0, strip x 0 sits at the strip's horizontal centre, so a range end maps
        // to end + width / 2 on screen.
        val endX = group.end + strip.width / 2f
        // A tap 40 dp right of the selected range's end on its row stretches the end to the last
        // frame, framesWidth.
        touch(strip, endX + 40 * dpi to rowY, endX + 40 * dpi to rowY)
        assertEquals(strip.framesWidth, group.end)
        assertEquals(listOf(true, true, true, true), (0..3).map(shown))
        // With another range selected, a tap beside this row's end leaves it alone.
        canvas.currentObject = null
        touch(canvas, 60f to 60f, 100f to 100f)
        assertNotEquals(group, canvas.currentObject)
        // offsetX is added because the strip may have scrolled since the first tap.
        val end = group.end + strip.offsetX + strip.width / 2f
        touch(strip, end + 40 * dpi to rowY, end + 40 * dpi to rowY)
        assertEquals(strip.framesWidth, group.end)

        // The play control is hit at the canvas's bottom centre, 20 dp above the edge; the same
        // tap toggles playback on and off.
        val play = canvas.width / 2f to canvas.height - 20 * dpi
        touch(canvas, play, play)
        assertTrue(canvas.isPlay)
        val offset = strip.offsetX
        // While playing, the strip steps through frames, which shows as a change in offsetX.
        idleUntil("playing") { strip.offsetX != offset }
        touch(canvas, play, play)
        assertFalse(canvas.isPlay)

        // Let go a few pixels past the last frame, the strip settles back on it.
        Thread.sleep(100)
        strip.offsetX = 0
        val y = 80 * dpi
        // Dragging left by framesWidth + 5 overshoots the last frame by 5 px; the strip then eases
        // back to -framesWidth.
        touch(strip, 300f to y, 300f - strip.framesWidth - 5 to y, 300f - strip.framesWidth - 5 to y)
        idleUntil("settled") { strip.offsetX == -strip.framesWidth }
    }

    @Test
    fun exportNeedsLoginThenVip() {
        val paint = openFromPreview("1.gif", 4)
        // A throwaway View stands as the click source.
        paint.clickSave(View(paint))
        // Without a session, saving starts LoginActivity.
        idleUntil("login") { nextStarted()?.component?.className == LoginActivity::class.java.name }

        signIn()
        paint.clickSave(View(paint))
        idleUntil("vip dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.text_vip_title) != null }
        // A signed-in user with no VIP expiry gets the VIP dialog, and nothing is uploaded.
        assertTrue(server.account("demo").designs.isEmpty())
    }

    @Test
    fun vipSavesTheDrawnGifToDesignsAndShares() {
        signIn()
        // An expiry 30 days ahead makes the account VIP.
        server.setExpire("demo", LocalDateTime.now().plusDays(30))
        val paint = openFromPreview("1.gif", 4)
        val canvas = paint.paintCanvas!!
        pickColour(paint, R.id.paint_edit_color, 2)
        val rect = canvas.bitmapRect
        // A horizontal red stroke across the image's middle row, 5 px inside each side, so every
        // row-middle scan below can find it.
        touch(canvas, rect.left + 5f to rect.centerY().toFloat(), rect.right - 5f to rect.centerY().toFloat())
        paint.clickSave(View(paint))
        idleUntil("saved") { server.account("demo").designs.isNotEmpty() }
        // The toast comes only after the upload has been stored.
        idleUntil("toast") { toast() == "已保存到涂鸦收藏夹" }

        val gif = server.file(server.account("demo").designs.values.single())!!
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(gif.inputStream())
        assertEquals(4, reader.getNumImages(true))
        val red = { i: Int ->
            reader.read(i).let { image -> (0 until image.width).any { x -> image.getRGB(x, image.height / 2).let { c -> (c shr 16 and 255) > 200 && (c shr 8 and 255) < 60 && (c and 255) < 60 } } }
        }
        // The stroke's default range covers frames 0 and 1 only, as in the frame-range test, and
        // the export keeps that.
        assertEquals(listOf(true, true, false, false), (0..3).map(red))
        // The export uses the image's on-screen width, bitmapRect, not the source GIF's.
        assertEquals(rect.width(), reader.getWidth(0))

        paint.clickDone(View(paint))
        var share: Intent? = null
        // Keeps the last started intent, since each nextStarted() call takes one.
        idleUntil("share") { share = nextStarted(); share?.action == Intent.ACTION_CHOOSER }
        val uri = share!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream must open and begin with the GIF89a signature.
        assertTrue(app.contentResolver.openInputStream(uri)!!.readBytes().copyOf(6).contentEquals("GIF89a".toByteArray()))
    }

    @Test
    fun myDesignsListSharesAndDeletes() {
        signIn()
        val main = launch(MainActivity::class.java)
        main.view<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_menu_my
        // Waits until the My tab is showing, which needs the signed-in session.
        idleUntil("my") { main.supportFragmentManager.fragments.any { it is MyFragment } }
        server.account("demo").designs[7] = "/images/2.gif"
        // Designs are put straight into the account. The list keeps insertion order, so row 0 is
        // id 7 and row 1 is id 8 (/images/3.gif).
        server.account("demo").designs[8] = "/images/3.gif"
        val designs = launch(DesignActivity::class.java)
        val grid = designs.view<RecyclerView>(R.id.recycler_view_my_design)
        idleUntil("designs") { grid.childCount == 2 }
        val url = HttpClient.resource("/images/3.gif")
        // Waits for row 1's image, the one clicked below.
        idleUntil("cached") { Fresco.getImagePipelineFactory().mainFileCache.hasKey(SimpleCacheKey(url)) }

        grid.getChildAt(1).findViewById<View>(R.id.image_template).performClick()
        BottomSheetProbe.choose(R.id.design_share_button)
        assertEquals(Intent.ACTION_CHOOSER, nextStarted()!!.action)

        grid.getChildAt(1).findViewById<View>(R.id.image_template).performClick()
        BottomSheetProbe.choose(R.id.design_delete_button)
        // Deleting asks for confirmation first.
        dialogView().findViewById<View>(R.id.layout_normal_dialog_ok).performClick()
        idleUntil("deleted") { grid.adapter!!.itemCount == 1 && toast() == "删除成功" }
        // Only id 7 is left after deleting row 1.
        assertEquals(setOf(7), server.account("demo").designs.keys)

        // A list answered without a body shows none.
        server.answerNext("/graffiti", 200, "")
        val before = server.requests("/graffiti")
        val none = launch(DesignActivity::class.java)
        // Waits until the list request made by this launch has been answered.
        afterRequests("/graffiti", before + 1)
        assertEquals(0, none.view<RecyclerView>(R.id.recycler_view_my_design).adapter!!.itemCount)
    }
}

/** Reaches the editor's own geometry and drawing, as its touch handling and export use them. */
object PaintCanvasProbe {
    /**
     * Objects with no b are measured as text and the others as pictures. Both are private methods
     * of the canvas, looked up by name and by the object's class. Index 0 of the result is the
     * close handle, as tapCloseHandle uses it.
     */
    fun corners(canvas: com.taltelor.app.ui.view.PaintCanvas, o: com.taltelor.app.model.PaintObject): Array<com.taltelor.app.model.Point> {
        val type = com.taltelor.app.ui.view.PaintCanvas::class.java
        val rect = type.getDeclaredMethod(if (o.b == null) "createTextRect" else "createBitmapRect", o.javaClass)
            .apply { isAccessible = true }.invoke(canvas, o) as android.graphics.Rect
        @Suppress("UNCHECKED_CAST")
        return type.getDeclaredMethod("computeCorners", android.graphics.Rect::class.java, o.javaClass)
            .apply { isAccessible = true }.invoke(canvas, rect, o) as Array<com.taltelor.app.model.Point>
    }

    /** Whether drawObjects puts anything on frame i. */
    fun drawsOnFrame(canvas: com.taltelor.app.ui.view.PaintCanvas, i: Int): Boolean {
        // A new ARGB_8888 bitmap starts fully transparent, every pixel 0.
        val bitmap = android.graphics.Bitmap.createBitmap(canvas.width, canvas.height, android.graphics.Bitmap.Config.ARGB_8888)
        canvas.drawObjects(i, android.graphics.Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Any non-zero pixel means frame i drew something. An object drawn fully transparent would
        // not count.
        return pixels.any { it != 0 }
    }
}

/** Taps an item of the bottom sheet that is showing. */
object BottomSheetProbe {
    fun choose(id: Int) {
        // The sheet is taken to be the latest dialog. If no dialog was shown, the calls below
        // fail.
        val dialog = ShadowDialog.getLatestDialog()
        val list = find(dialog.window!!.decorView)!!
        // Items are MenuItems. first throws if no item has this id.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).itemId == id }
        // performItemClick runs the list's item-click listener as a tap on that row would.
        list.performItemClick(list, position, list.adapter.getItemId(position))
    }

    /**
     * Depth-first in child order, giving the first list found.
     */
    private fun find(view: View): android.widget.AbsListView? = when (view) {
        is android.widget.AbsListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
