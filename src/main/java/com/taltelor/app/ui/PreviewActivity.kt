/*
 * Shows one image passed in by intent extras, sizes it to fit the screen, and wires the share,
 * edit, search and favourite buttons. Each HttpClient callback packs its result into a Message and
 * sends it to the main-looper handler. A Message either carries a Runnable to run, or a JSON
 * string or map whose what code picks favour() or cancel(). Those two redraw the favourite button
 * and rebind its click to favorite() with the opposite flag, so each successful request flips the
 * button. The first state comes from the GET of /image/{id} in onCreate.
 */
package com.taltelor.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.StorageUtil
import com.taltelor.app.ui.view.CustomDialog
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class PreviewActivity : AppCompatActivity() {

    // Runs posted Runnables; otherwise what: 0 = added to favourites, 1 = removed, 2 = favourite state loaded
    private val handler = object :Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val data = msg.obj ?: return
            if (data is Runnable) {
                data.run()
                return
            }
            // Gson turns every JSON number in an untyped Map into a Double, so every map built in
            // this class stores id as a Double too, matching the casts in favour() and cancel().
            val type = object :TypeToken<Map<String, Any>>(){}.type
            // A String payload is the raw JSON body. Anything else must already be a Map built
            // locally by favorite() or onCreate().
            val value = if (data is String) Gson().fromJson<Map<String, Any>>(data, type) else data as Map<String, Any>
            when (msg.what) {
                2 -> {
                    // A missing "collection" key counts as not favourited, while a non-boolean
                    // value makes the cast throw.
                    if (value.getOrDefault("collection", false) as Boolean) favour(value)
                    else cancel(value)
                }
                // Failed add or remove requests still use what 0 or 1 but carry a Runnable, so
                // they end at the Runnable branch above and never reach these cases.
                0 -> {
                    Toast.makeText(this@PreviewActivity, "收藏成功", Toast.LENGTH_SHORT).show()
                    favour(value)
                }
                1 -> {
                    Toast.makeText(this@PreviewActivity, "取消收藏成功", Toast.LENGTH_SHORT).show()
                    cancel(value)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        // An id of -1 marks an absent extra, and width and height fall back to 100 before scaling.
        val id = intent.getIntExtra("id", -1)
        val url = intent.getStringExtra("url") ?: ""
        val width = intent.getIntExtra("width", 100)
        val height = intent.getIntExtra("height", 100)
        if (url.isEmpty()) finish()
        val context = this

        findViewById<View>(R.id.preview_button_share).setOnClickListener {
            // Shares a temporary file taken from Fresco for the displayed URL rather than the URL
            // itself.
            StorageUtil.share(context, StorageUtil.getTempFileByFresco(url, context))
        }
        findViewById<View>(R.id.preview_button_edit).setOnClickListener {
            paint(id, width, height, url)
        }
        findViewById<View>(R.id.preview_button_search).setOnClickListener {
            search(id)
        }
        resizeImage(url, width, height)

        // The cookie holds the user token, which is null when nobody is logged in.
        HttpClient.addCookie("_bj", TaltelorApplication.user?.token)
            .get("/image/$id", mapOf()) {
                val msg = Message()
                if (it.success) {
                    // A failed lookup sends what -1 with no obj, so handleMessage returns at once
                    // and the favourite button keeps whatever its layout gave it.
                    msg.what = 2
                    // Without a body the favourite state is still bound to this id, not favourited.
                    msg.obj = if (it.data != null) String(it.data) else mapOf("id" to id.toDouble())
                }
                else msg.what = -1
                // Sending through the handler makes favour() or cancel() run on the main looper,
                // where the views are touched.
                context.handler.sendMessage(msg)
            }

        findViewById<TextView>(R.id.preview_text).text = intent.getIntExtra("id", 0).toString()
    }

    fun clickBack(view: View) {
        finish()
    }

    /**
     * Converts the size to pixels with the app's dpi and caps it to the screen while keeping its
     * shape. For example, with dpi 2 and screenWidth 1080, an image of 600 by 400 becomes 1200 by
     * 800, hits the width cap of 1020, and ends up 1020 by 680.
     */
    private fun resizeImage(url: String, w: Int, h: Int) {
        val imageView = findViewById<SimpleDraweeView>(R.id.image_preview)
        val controller = Fresco.newDraweeControllerBuilder()
            .setUri(url)
            .setAutoPlayAnimations(true)
            .build()
        imageView.controller = controller
        imageView.aspectRatio = 0.5f
        val params = imageView.layoutParams
        val width = (w * TaltelorApplication.dpi).toInt()
        val height = (h * TaltelorApplication.dpi).toInt()
        if (width >= TaltelorApplication.screenWidth - 60) {
            params.width = TaltelorApplication.screenWidth - 60
            // The float divisor keeps the ratio from truncating to zero in integer division.
            params.height = ((TaltelorApplication.screenWidth - 60f) / width * height).toInt()
        } else if (height >= TaltelorApplication.screenHeight - 200) {
            params.height = TaltelorApplication.screenHeight - 200
            // Only reached when the width fits, so the height is capped at screenHeight minus 200
            // and the width shrinks by the same ratio.
            params.width = ((TaltelorApplication.screenHeight - 200f) / height * width).toInt()
        } else {
            params.width = width
            params.height = height
        }
        imageView.layoutParams = params
    }

    /**
     * Checks the member's expiry time. If it is past, a VIP dialog is shown, and otherwise toGif()
     * is called. A failed request opens the login screen instead.
     */
    private fun wechat(url: String) {
        val context = this
        val token = TaltelorApplication.user?.token
        HttpClient.addCookie("_bj", token)
            .get("/user/expire", null) {
                val msg = Message()
                if (it.success) {
                    val type = object :TypeToken<HashMap<String, String>>(){}.type
                    val value = Gson().fromJson<Map<String, String>>(String(it.data ?: "{}".toByteArray()), type)
                    val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // An absent expiry falls back to a fixed past time, so it is treated as
                    // expired. A string in any other format makes parse throw.
                    val time = LocalDateTime.parse(value["expire"] ?: "2000-01-01 00:00:00", dtf)
                    // The decision is wrapped in a Runnable so the dialog or next screen starts
                    // from the handler on the main looper.
                    msg.obj = Runnable {
                        if (time.isBefore(LocalDateTime.now())) {
                            CustomDialog.vip(context, "VIP专属特权", "升级为VIP即可使用该用能")
                        } else {
                            context.toGif(url)
                        }
                    }
                } else {
                    msg.obj = Runnable {
                        val intent = Intent()
                        intent.setClass(context, LoginActivity::class.java)
                        context.startActivity(intent)
                    }
                }
                context.handler.sendMessage(msg)
            }
    }

    private fun toGif(url: String) {

    }

    /**
     * Passes the same id, url and size extras on to PaintActivity, with id still an Int.
     */
    private fun paint(id:Int, width: Int, height:Int, url: String) {
        val intent = Intent()
        intent.putExtra("id", id)
        intent.putExtra("url", url)
        intent.putExtra("width", width)
        intent.putExtra("height", height)
        intent.setClass(this, PaintActivity::class.java)
        startActivity(intent)
    }

    private fun search(id:Int) {
        val intent = Intent()
        // Unlike paint(), this sends the id as a String extra.
        intent.putExtra("id", id.toString())
        intent.setClass(this, SearchActivity::class.java)
        startActivity(intent)
    }

    /**
     * has tells whether the image is already favourited. Adding requires a logged-in user and
     * otherwise opens login. Removing asks for confirmation first.
     */
    private fun favorite(id: Int, has: Boolean) {
        val context = this
        if (!has) {
            if (TaltelorApplication.user == null) {
                val intent = Intent()
                intent.setClass(this, LoginActivity::class.java)
                startActivity(intent)
                return
            }
            HttpClient.post("/collection/image/$id", mapOf()) {
                val msg = Message()
                msg.what = 0
                if (it.success) {
                    msg.obj = mapOf("id" to id.toDouble())
                } else {
                    msg.obj = Runnable { Toast.makeText(context, "收藏失败，请稍后再试", Toast.LENGTH_SHORT).show() }
                }
                context.handler.sendMessage(msg)
            }
        } else {
            CustomDialog.normal(this, "提示", "确定从收藏夹删除该表情包吗？", {
                HttpClient.delete("/collection/image/$id") {
                    val msg = Message()
                    msg.what = 1
                    if (it.success) {
                        msg.obj = mapOf("id" to id.toDouble())
                    } else {
                        msg.obj = Runnable { Toast.makeText(context, "取消收藏失败，请稍后再试", Toast.LENGTH_SHORT).show() }
                    }
                    context.handler.sendMessage(msg)
                }
                // The dialog closes right after the delete request starts, without waiting for the
                // reply.
                it.dismiss()
            }, {
                it.dismiss()
            })
        }
    }

    /**
     * Shows the not-favourited state, so a tap tries to add the image.
     */
    private fun cancel(data: Map<String, Any>) {
        val button = findViewById<View>(R.id.preview_button_favour)
        button.setOnClickListener {
            favorite((data["id"] as Double).toInt(), false)
        }
        button.findViewById<ImageView>(R.id.image_button_favour).setImageResource(R.mipmap.preview_favour)
        button.findViewById<TextView>(R.id.text_button_favour).text = "添加收藏"
    }

    /**
     * Shows the favourited state, so a tap asks before removing the image.
     */
    private fun favour(data: Map<String, Any>) {
        val button = findViewById<View>(R.id.preview_button_favour)
        button.setOnClickListener {
            favorite((data["id"] as Double).toInt(), true)
        }
        button.findViewById<ImageView>(R.id.image_button_favour).setImageResource(R.mipmap.preview_cancel)
        button.findViewById<TextView>(R.id.text_button_favour).text = "取消收藏"
    }


}
