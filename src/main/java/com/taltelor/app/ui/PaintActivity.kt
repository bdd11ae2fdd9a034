/*
 * Opens an image from a cached URL, decodes it into one or more frames on a worker thread, and
 * hands them to the two linked canvas views. The user then draws, adds text and adds stickers, and
 * the result is exported as a GIF to upload or share. Worker threads and HTTP callbacks never
 * touch views directly: they post integer-coded Messages to `handler` on the main looper.
 * `onCreate` must load the decoder before `loadImage` reads it. Export runs in this order: the
 * expiry check in `createFile(flag)`, then `doneCheck`, then `done` on a thread, then the frame
 * renderer `createFile(PaintCanvas)`. The color, brush-size and sticker pickers all share one
 * `popupWindow`.
 */
package com.taltelor.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.adapter.ColorAdapter
import com.taltelor.app.adapter.ToolPicAdapter
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.StorageUtil
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.GifHeaderParser
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.taltelor.app.service.tool.gifencoder.AnimatedGifEncoder
import com.taltelor.app.ui.view.CustomDialog
import com.taltelor.app.ui.view.ImageViewPlus
import com.taltelor.app.ui.view.ObjectCanvas
import com.taltelor.app.ui.view.PaintCanvas
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.function.Consumer

import kotlin.concurrent.thread

class PaintActivity : AppCompatActivity() {
    /**
     * Created on the first `loading()` call and reused afterwards. It is dismissed by messages 2
     * and 8 and in `onDestroy`.
     */
    private var waitDialog: AlertDialog? = null
    /**
     * The first visible-frame height seen by `globalLayoutListener`. 0 means it has not been
     * measured yet.
     */
    private var windowHeight: Int = 0

    private var colorAdapter: ColorAdapter? = null
    private var toolPicAdapter: ToolPicAdapter? = null
    private var navView: BottomNavigationView? = null
    var paintCanvas: PaintCanvas? = null
    private var objectCanvas: ObjectCanvas? = null
    /**
     * The single frame delay given to the encoder for every exported frame. It stays 16 unless
     * `loadImage` replaces it with the delay of frame 0.
     */
    private var delay = 16

    /**
     * Shared by every picker. Each opening replaces `contentView`, so only one picker can be
     * visible at a time.
     */
    private val popupWindow = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT)

    // 每帧都分配新的位图和数组
    private val decoder = StandardGifDecoder(object : GifDecoder.BitmapProvider {
        // `obtain` always allocates and the `release` methods do nothing. So a frame bitmap handed
        // out by the decoder is never returned to a pool, and it can be kept in the list
        // `loadImage` builds.
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap =
            Bitmap.createBitmap(width, height, config)

        override fun release(bitmap: Bitmap) {}

        override fun obtainByteArray(size: Int): ByteArray = ByteArray(size)

        override fun release(bytes: ByteArray) {}

        override fun obtainIntArray(size: Int): IntArray = IntArray(size)

        override fun release(array: IntArray) {}
    })
    /**
     * Per-frame delays in decode order, with one entry for each frame that decoded to a non-null
     * bitmap.
     */
    private var delays: ArrayList<Int> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paint)
        paintCanvas = findViewById(R.id.paint_canvas)
        objectCanvas = findViewById(R.id.object_canvas)
        colorAdapter = ColorAdapter(paintCanvas, false, colorCallback)

        // The `url` extra is required; `!!` throws if it is absent.
        val url = intent.getStringExtra("url")!!
        try {
            // An image missing from the cache or unreadable closes the editor.
            val file = StorageUtil.getTempFileByFresco(url, this)
            val bytes = Files.readAllBytes(Paths.get(file.toURI()))

            val parser = GifHeaderParser()
            parser.setData(bytes)
            val header = parser.parseHeader()
            decoder.setData(header, bytes)
            // A still image or a one-frame GIF has `frameCount` 1, so `objectCanvas` is hidden.
            if (decoder.frameCount <= 1) objectCanvas?.visibility = View.GONE
        } catch (e: Exception) {
            Log.d("bitmaps", e.message.toString()); finish()
            return
        }

        // The two canvases hold references to each other. They are linked before the init calls so
        // later calls can reach either one.
        paintCanvas?.objectCanvas = objectCanvas
        objectCanvas?.paintCanvas = paintCanvas
        initEdit()
        initText()
        initPic()
        navView = findViewById(R.id.toolbar_paint)
        navigationItemSelectedListener(navView)
        // Registered here and removed in `onDestroy`, so the listener does not outlive the
        // activity.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        loadImage()
    }

    override fun onResume() {
        super.onResume()
        // Code 9 redraws both canvases each time the activity resumes.
        val message = Message()
        message.what = 9
        handler.sendMessage(message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops playback and dismisses the popup and dialog that are tied to this window.
        paintCanvas?.isPlay = false
        closeToolPicture()
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        waitDialog?.dismiss()
    }

    fun closeToolPicture() {
        popupWindow.dismiss()
    }

    /**
     * Flag 6 travels through the expiry check to `done`, which shares the exported file.
     */
    fun clickDone(v: View) {
        createFile(6)
    }

    /**
     * Flag 7 travels through the same path to `done`, which uploads the exported file.
     */
    fun clickSave(v: View) {
        createFile(7)
    }

    fun clickBack(v: View) {
        finish()
    }

    /**
     * Mode 2 selects the text tab and any other mode selects the image tab. Setting
     * `selectedItemId` runs the navigation listener, which switches the canvas mode and the
     * panels.
     */
    fun setNavView(mode: Int) {
        navView?.selectedItemId = if (mode == 2) R.id.navigation_text else R.id.navigation_image
    }

    /**
     * Puts existing text into the field and opens the keyboard so the user can edit it.
     */
    fun editText(s: String) {
        val editText: EditText = findViewById(R.id.paint_edit_text)
        editText.setText(s)
        editText.requestFocus()
        val manager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(editText, 0)
    }

    /**
     * Stops playback, then asks the server about the user's expiry using the token cookie. On
     * success it posts `flag` with the response body as a JSON string, or "{}" when there is no
     * body. On failure it posts -2, which opens the login screen.
     */
    private fun createFile(flag: Int) {
        paintCanvas?.isPlay = false
        val user = TaltelorApplication.user
        HttpClient.addCookie("_bj", user?.token)
            .get("/user/expire", null, {
                val message = Message()

                if(it.success) {
                    message.what = flag
                    message.obj = it.data?.toString(Charsets.UTF_8) ?: "{}"
                } else {
                    message.what = -2
                }

                handler.sendMessage(message)
            })
    }

    /**
     * Builds the loading dialog once and shows the same instance on later calls.
     */
    private fun loading() {
        if (waitDialog == null) {
            waitDialog = CustomDialog.loading(this, "loading-bouncing.json")
                .create()
            waitDialog!!.setCanceledOnTouchOutside(false)
        }
        waitDialog!!.show()
    }

    /**
     * Renders every frame into a bitmap the size of the view: white background, frame scaled into
     * `bitmapRect`, then the objects for that frame index. It then crops to `bitmapRect`. For
     * example, a 1080x1920 view with `bitmapRect` (0,420,1080,1500) gives 1080x1080 GIF frames. If
     * `objectCanvas` or its bitmaps are null, no frames are added.
     */
    private fun createFile(p: PaintCanvas): File {
        val rectF = p.bitmapRect
        val left = rectF.left
        val top = rectF.top
        val width = rectF.right - rectF.left
        val height = rectF.bottom - rectF.top

        val bitmap = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val file: File = StorageUtil.getTempFile(this)
        val gifEncoder = AnimatedGifEncoder()

        gifEncoder.start(FileOutputStream(file))
        gifEncoder.setRepeat(0)
        gifEncoder.setDelay(delay)

        objectCanvas?.bitmaps?.forEachIndexed { i, it ->
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(it, null, p.bitmapRect, Paint())
            p.drawObjects(i, canvas)
            gifEncoder.addFrame(Bitmap.createBitmap(bitmap, left, top, width, height))
        }

        gifEncoder.finish()

        return file

    }

    /**
     * Runs on a worker thread. An animated GIF is decoded frame by frame; anything else is read
     * again from the cache and decoded as a single bitmap. Either way, the list is posted as code
     * 0.
     */
    private fun loadImage() {

        thread {
            var bitmaps = arrayListOf<Bitmap>()

            // 状态 0 表示解码成功
            if (decoder.status == GifDecoder.STATUS_OK && decoder.frameCount > 1) {
                delay = decoder.getDelay(0)
                // After a reset, `advance` moves to frame 0 first. So with 3 frames, the loop
                // reads frames 0, 1 and 2 in order.
                decoder.resetFrameIndex()
                for (i in 0 until (decoder.frameCount)) {
                    decoder.advance()
                    val nextFrame = decoder.nextFrame
                    // Null frames are skipped, so `bitmaps` and `delays` can be shorter than
                    // `frameCount`.
                    if (nextFrame != null) {
                        delays.add(decoder.getDelay(i))
                        bitmaps.add(nextFrame)
                    }
                }
            } else {
                val url = intent.getStringExtra("url")!!
                val file = StorageUtil.getTempFileByFresco(url, this)
                val bytes = Files.readAllBytes(Paths.get(file.toURI()))
                bitmaps.add(BitmapFactory.decodeStream(ByteArrayInputStream(bytes))!!)
            }

            val message = Message()
            message.what = 0
            message.obj = bitmaps
            handler.sendMessage(message)
        }

    }

    private fun initEdit() {
        // 选择颜色
        val editColor: View = findViewById(R.id.paint_edit_color)
        editColor.setOnClickListener {
            val recyclerView = RecyclerView(this)
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = colorAdapter
            recyclerView.setBackgroundColor(Color.BLACK)
            popupWindow.contentView = recyclerView
            popupWindow.isOutsideTouchable = true
            // The negative offset of twice the anchor's height lifts the popup above the anchor.
            // For example, a 48px anchor gives a y offset of -96.
            popupWindow.showAsDropDown(editColor, 0, -editColor.height * 2)
        }

        // 撤销、重做
        val brushUndo: ImageView = findViewById(R.id.linear_layout_brush_undo)
        brushUndo.setOnClickListener {
            paintCanvas?.undo()
        }
        val brushRedo: ImageView = findViewById(R.id.linear_layout_brush_redo)
        brushRedo.setOnClickListener {
            paintCanvas?.redo()
        }
        // Gives the canvas the undo and redo views.
        paintCanvas?.init(this, brushUndo, brushRedo)

        // 选择笔刷尺寸
        val view = LayoutInflater.from(this).inflate(R.layout.component_brush_size, null)
        val editSize: View = findViewById(R.id.paint_edit_size)
        editSize.setOnClickListener {
            popupWindow.contentView = view
            popupWindow.isOutsideTouchable = true
            popupWindow.showAsDropDown(editSize, 0, -editSize.height * 2)
        }

        val brushSizeLayout: LinearLayout = view.findViewById(R.id.linear_layout_brush_sizes)
        val ivList: ArrayList<ImageViewPlus> = arrayListOf()

        val ivSize = findViewById<ImageViewPlus>(R.id.image_brush_size)
        for (i in 0 until (brushSizeLayout.childCount)) {
            // Diameters grow by 3 per child: children 0 to 3 give 2, 5, 8 and 11.
            val diam = (i * 3) + 2
            val child = brushSizeLayout.getChildAt(i) as ImageViewPlus
            child.setDiam(diam)

            ivList.add(child)

            // Applies the size to the canvas and the preview icon, then unchecks every option and
            // checks only this one.
            child.setOnClickListener {
                paintCanvas?.setWeight(diam)
                ivSize.setDiam(diam)

                for (j in 0 until ivList.size) {
                    ivList[j].checked(false)
                }

                child.checked(true)
            }
        }

        // The default weight 5 is the diameter of child 1, so child 1 starts checked. The layout
        // needs at least two children.
        paintCanvas?.setWeight(5)
        ivList[1].checked(true)
        findViewById<ImageViewPlus>(R.id.image_brush_color).setColor(Color.BLACK)

    }

    private fun initText() {
        val editText: EditText = findViewById(R.id.paint_edit_text)

        // 点击空白，取消编辑
        val bottom = findViewById<View>(R.id.paint_bottom)
        bottom.setOnClickListener {
            hideInput(editText)
        }

        val add: View = findViewById(R.id.layout_paint_text_add)
        add.setOnClickListener {
            // Clearing the current object makes the next submitted text a new object rather than
            // an edit.
            paintCanvas?.currentObject = null
            paintCanvas?.draw()
            editText.requestFocus()
            val manager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            manager.showSoftInput(editText, 0)
        }

        // 设置字体颜色
        val fontColor: View = findViewById(R.id.paint_font_color)
        fontColor.setOnClickListener {
            val recyclerView = RecyclerView(this)
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = colorAdapter
            recyclerView.setBackgroundColor(Color.BLACK)
            popupWindow.contentView = recyclerView
            popupWindow.isOutsideTouchable = true
            popupWindow.showAsDropDown(fontColor, 0, -fontColor.height * 2)
        }

        // 设置背景颜色
        val bgColor: View = findViewById(R.id.paint_bg_color)
        // This adapter is built with flag `true` and reports to `bgCallback`. The brush and font
        // pickers share `colorAdapter`.
        val bgAdapter = ColorAdapter(paintCanvas, true, bgCallback)
        bgColor.setOnClickListener {
            val recyclerView = RecyclerView(this)
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = bgAdapter
            recyclerView.setBackgroundColor(Color.BLACK)
            popupWindow.contentView = recyclerView
            popupWindow.isOutsideTouchable = true
            popupWindow.showAsDropDown(bgColor, 0, -bgColor.height * 2)
        }

        editText.setOnEditorActionListener(TextView.OnEditorActionListener { view, actionId, event ->
            if (null == event || KeyEvent.KEYCODE_ENTER != event.keyCode || KeyEvent.ACTION_DOWN != event.action) {
                return@OnEditorActionListener false
            }
            input(editText)
            true
        })

        val button: View = findViewById(R.id.paint_edit_btn)
        button.setOnClickListener {
            input(editText)
        }

        findViewById<ImageViewPlus>(R.id.image_font_color).setColor(Color.BLACK)
        findViewById<ImageViewPlus>(R.id.image_bg_color).setTransparent(true)

    }

    private fun input(editText: EditText) {
        // Blank text is ignored and leaves the keyboard open.
        val text = editText.text.toString()
        if (text.isNotBlank()) {
            paintCanvas?.addText(text)
            hideInput(editText)
        }
    }

    private fun initPic() {
        // Fetches the sticker list; code 3 builds `toolPicAdapter` from it. Until that message
        // arrives the adapter is null and the grid shows nothing.
        HttpClient.get("/tool/picture", null, {
            val message = Message()

            if (it.success) {
                message.what = 3
                message.obj = it.data?.toString(Charsets.UTF_8) ?: "[]"
            } else {
                message.what = -1
            }

            handler.sendMessage(message)
        }, true)

        // 打开贴图列表
        val add: View = findViewById(R.id.layout_paint_pic_add)
        add.setOnClickListener {
            val view = LayoutInflater.from(this).inflate(R.layout.component_tool_list, null)
            view.findViewById<View>(R.id.tool_list_close).setOnClickListener {
                closeToolPicture()
            }

            val recyclerView = view.findViewById<RecyclerView>(R.id.tool_list_recycler)
            recyclerView.layoutManager =
                StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL)
            recyclerView.adapter = toolPicAdapter

            popupWindow.contentView = view
            popupWindow.isOutsideTouchable = true
            // The popup is lifted 344dp, converted to pixels with `TaltelorApplication.dpi`.
            popupWindow.showAsDropDown(add, 0, (-344 * TaltelorApplication.dpi).toInt())
        }
    }

    private fun hideInput(editText: EditText) {
        // Clearing the text as well as the focus means the next input starts empty.
        editText.setText("")
        editText.clearFocus()
        val manager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Modes: 1 is drawing, 2 is text, 3 is stickers. Exactly one panel is visible and the others
     * stay INVISIBLE, so they keep their space in the layout.
     */
    private fun navigationItemSelectedListener(navView: BottomNavigationView?) {
        if (navView != null) {
            navView.setOnNavigationItemSelectedListener {
                // The listener returns `false`, so the view would not mark the item selected
                // itself; `isChecked` is set by hand.
                it.isChecked = true

                when (it.itemId) {
                    R.id.navigation_edit -> {
                        paintCanvas?.setMode(1)
                        findViewById<View>(R.id.layout_paint_edit).visibility =
                            View.VISIBLE
                        findViewById<View>(R.id.layout_paint_text).visibility =
                            View.INVISIBLE
                        findViewById<View>(R.id.layout_paint_pic).visibility =
                            View.INVISIBLE
                    }
                    R.id.navigation_text -> {
                        paintCanvas?.setMode(2)
                        findViewById<View>(R.id.layout_paint_edit).visibility =
                            View.INVISIBLE
                        findViewById<View>(R.id.layout_paint_text).visibility =
                            View.VISIBLE
                        findViewById<View>(R.id.layout_paint_pic).visibility =
                            View.INVISIBLE
                    }
                    R.id.navigation_image -> {
                        paintCanvas?.setMode(3)
                        findViewById<View>(R.id.layout_paint_edit).visibility =
                            View.INVISIBLE
                        findViewById<View>(R.id.layout_paint_text).visibility =
                            View.INVISIBLE
                        findViewById<View>(R.id.layout_paint_pic).visibility =
                            View.VISIBLE
                    }
                }
                paintCanvas?.draw()
                objectCanvas?.draw()
                false
            }
        }
    }

    /**
     * The brush and font pickers share one adapter, so a pick updates both preview icons.
     */
    private val colorCallback = Consumer<ColorAdapter.ImageColor> { c ->
        findViewById<ImageViewPlus>(R.id.image_brush_color).setColor(c.rgb)
        findViewById<ImageViewPlus>(R.id.image_font_color).setColor(c.rgb)
    }

    /**
     * Transparency is applied before the color, so a transparent pick shows as transparent on the
     * preview.
     */
    private val bgCallback = Consumer<ColorAdapter.ImageColor> { c ->
        val ivBg = findViewById<ImageViewPlus>(R.id.image_bg_color)
        ivBg.setTransparent(c.transparent)
        ivBg.setColor(c.rgb)
    }

    /**
     * Runs after the frames are set by code 0, so template text lands on a loaded bitmap. It acts
     * only when the `template` extra is true and `id` > 0. A failed request is ignored.
     */
    private fun initTemplate() {
        if(intent.getBooleanExtra("template", false)) {
            val id = intent.getIntExtra("id", -1)
            if (id > 0) {
                HttpClient.get("/template/$id", null, {
                    if(it.success) {
                        val message = Message()
                        message.what = 4
                        message.obj = it.data!!.toString(Charsets.UTF_8)

                        handler.sendMessage(message)
                    }
                }, true)
            }
        }
    }

    /**
     * Expects `data` as [x, y] pairs matched by index with the strings in `value`. `data` needs at
     * least as many entries as `value`. Coordinates arrive as `Double` and `toInt()` truncates
     * them, so 120.7 becomes 120.
     */
    private fun initTemplateText(msg: Message) {
        val type: Type = object: TypeToken<Map<String, Any>>() {}.type
        val gson = Gson()
        // 未指定类型的数字由Gson解析为Double
        val map: Map<String, Any> = gson.fromJson(msg.obj as String, type)

        val data = map["data"] as List<List<Number>>
        val value = map["value"] as List<String>

        value.forEachIndexed { i, s ->
            paintCanvas?.addText(s, data[i][0].toInt(), data[i][1].toInt(), Color.WHITE, true)
        }
        // Template text is added in text mode with nothing selected, and the tab is switched to
        // match.
        paintCanvas?.setMode(2)
        paintCanvas?.currentObject = null
        setNavView(2)
    }

    private val handler: Handler = @SuppressLint("HandlerLeak")
    /**
     * Handles messages on the main looper, so every code runs on the UI thread whichever thread
     * posted it.
     */
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {

                // 请求出错
                -1 -> {
                    Toast.makeText(applicationContext, "出错啦～", Toast.LENGTH_SHORT).show()
                }

                // 贴图列表
                3 -> {
                    val type: Type = object : TypeToken<List<Map<String, Any>>>() {}.type
                    val gson = Gson()
                    val items: List<Map<String, Any>> = gson.fromJson(msg.obj as String, type)
                    val urls = items.map { it["url"] as String }

                    toolPicAdapter = ToolPicAdapter(urls, this@PaintActivity)
                }

                // 图片帧加载完成
                0 -> {
                    val bitmaps = msg.obj as ArrayList<*>
                    // An empty list sets no bitmap and skips the template.
                    if (bitmaps.isNotEmpty()) {
                        paintCanvas?.setBitmap(bitmaps[0] as Bitmap)
                        objectCanvas?.setThumbnails(bitmaps as ArrayList<Bitmap>)
                        initTemplate()
                    }
                }

                // 完成分享、保存
                6, 7 -> {
                    doneCheck(this, msg)
                }

                // 模板
                4 -> {
                    initTemplateText(msg)
                }

                1 -> {
                    loading()
                }
                2 -> {
                    if (waitDialog != null) {
                        waitDialog!!.dismiss()
                    }
                }
                // 保存结果
                8 -> {
                    if (waitDialog != null) {
                        waitDialog!!.dismiss()
                    }
                    Toast.makeText(applicationContext, msg.obj as String, Toast.LENGTH_SHORT).show()
                }

                // 登录失效
                -2 -> {
                    val intent = Intent()
                    intent.setClass(this@PaintActivity, LoginActivity::class.java)
                    startActivity(intent)
                }

                // 重绘
                9 -> {
                    paintCanvas?.draw()
                    objectCanvas?.draw()
                }

            }
        }
    }

    private fun doneCheck(target: Handler, msg: Message) {
        val flag = msg.what
        val type: Type = object: TypeToken<Map<String?, String?>>() {}.type
        val gson = Gson()
        val map: Map<String?, String?> = gson.fromJson(msg.obj as String, type)
        // A missing `expire` falls back to a fixed past time, so the account is treated as
        // expired. The pattern must match the server string exactly, or `parse` throws.
        val expire =
            LocalDateTime.parse(map["expire"] ?: "2000-01-01 00:00:00", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.getDefault()))

        when {
            // An expired account gets the VIP dialog and nothing is exported. Otherwise code 1
            // shows the loading dialog before rendering starts on a worker thread.
            expire.isBefore(LocalDateTime.now()) -> {
                CustomDialog.vip(this, "VIP专属特权", "升级为VIP即可使用该功能")
            }
            else -> {
                // 加载缓冲
                val message = Message()
                message.what = 1
                target.sendMessage(message)

                thread { done(target, flag) }
            }
        }
    }

    private fun done(target: Handler, flag: Int) {
        val message = Message()

        // Clearing the selection before rendering so that selection state is not drawn into the
        // frames.
        paintCanvas?.currentObject = null
        val file = createFile(paintCanvas!!)

        when (flag) {
            7 -> {
                // Code 8 dismisses the loading dialog and toasts the text set below.
                message.what = 8

                // The GIF is sent as its base64 bytes behind a "base64," prefix in the `dataUrl`
                // field.
                val base64 = "base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))
                HttpClient.post("/graffiti", mapOf("dataUrl" to base64)
                ) {
                    if (it.success) {
                        message.obj = "已保存到涂鸦收藏夹"
                    } else {
                        // On failure, the server's response body is shown when present; otherwise
                        // a default message.
                        message.obj = (it.data ?: "保存出错了，请稍后再试".toByteArray()).toString(Charsets.UTF_8)
                    }

                    target.sendMessage(message)
                }
            }
            6 -> {
                // Code 2 dismisses the loading dialog before the share sheet opens.
                message.what = 2
                target.sendMessage(message)
                // 分享到其他类型应用
                StorageUtil.share(this, file)
            }
        }
    }

    /**
     * The first measured height is taken as the full window. Any later different height means the
     * keyboard is up, and `paint_bottom` is sized to the visible height. For example, with 2000
     * full and 1200 visible, the bottom view becomes 1200 tall. Once heights match again it is
     * reset to 0.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val r = Rect()
        window.decorView.getWindowVisibleDisplayFrame(r)
        //计算出可见屏幕的高度
        val displayHeight = r.height()
        val bottom = findViewById<View>(R.id.paint_bottom)
        val layoutParams = bottom.layoutParams
        layoutParams.height = 0
        //获得屏幕整体的高度
        if (windowHeight == 0) {
            windowHeight = displayHeight
        } else if (windowHeight != displayHeight) {
            //软键盘弹出时覆盖可见区域
            layoutParams.height = displayHeight
        }
        bottom.layoutParams = layoutParams
    }

}
