/*
 * Shows the signed-in user's avatar, nickname and app version, and lets the user change the avatar
 * and nickname, open web pages, and log out. Changing the avatar runs in order: storage permission
 * check, album picker, upload from onActivityResult. The nickname goes from the dialog to a POST.
 * Both network callbacks send a Message to a main-looper Handler, which writes the result back
 * into TaltelorApplication.user and, for the nickname, the on-screen name. Request code 1 is
 * shared by the permission request and the album picker, so the two result callbacks tell them
 * apart only by which callback runs.
 */
package com.taltelor.app.ui.user

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.WebViewActivity
import com.taltelor.app.ui.view.CustomDialog
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.JsonObject

import org.apache.commons.io.IOUtils

/**
 * 设置 个人设置
 */
class SettingActivity : AppCompatActivity() {

    /**
     * 头像
     */
    private var header: SimpleDraweeView? = null

    /**
     * 昵称
     */
    private var name: TextView? = null

    /**
     * 消息处理器
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so the UI and the shared user can be changed here whatever
        // thread the HTTP callbacks used; what 1 is an avatar upload, 2 a nickname change, and -1
        // any failure.
        override fun handleMessage(msg: Message) {
            val gson = Gson()
            when (msg.what) {
                -1 -> {
                    //失败
                    Toast.makeText(applicationContext, "修改失败", Toast.LENGTH_LONG).show()
                }
                // The avatar view already shows the picked local image, so this only records the
                // server path on the user.
                1 -> {
                    //头像
                    val user = TaltelorApplication.user
                    if (user != null) {
                        // msg.obj is the upload response body as JSON text; only its "path" field
                        // is stored as the new header, and without one the header stays.
                        user.header =
                            gson.fromJson(msg.obj as String, JsonObject::class.java).get("path")?.asString ?: user.header
                        // Assigning the user back to TaltelorApplication.user, rather than only
                        // changing its fields, sends the change through that property's setter.
                        TaltelorApplication.user = user
                    }
                }
                2 -> {
                    //昵称
                    val user = TaltelorApplication.user
                    if (user != null) {
                        // msg.obj is the nickname the user typed, sent only after the server
                        // accepted it.
                        user.nickname = msg.obj as String
                        name?.apply {
                            text = user.nickname
                        }
                        TaltelorApplication.user = user
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        header = findViewById(R.id.img_user_setting_header)
        name = findViewById(R.id.txt_user_setting_name)
        initView()
        // Read once, so the click listeners below keep this snapshot; logging in or out elsewhere
        // does not change their behaviour until the activity is created again.
        val user = TaltelorApplication.user
        //vip
        findViewById<View>(R.id.layout_setting_vip).setOnClickListener {
            if (user == null) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent()
                intent.putExtra("path", "/user/record.html")
                intent.putExtra("title", "VIP记录")
                intent.setClass(this, WebViewActivity::class.java)
                startActivity(intent)
            }
        }
        //逗币
        findViewById<View>(R.id.layout_setting_score).setOnClickListener {
            if (user == null) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent()
                intent.putExtra("path", "/user/score/detail.html")
                intent.putExtra("title", "逗币明细")
                intent.setClass(this, WebViewActivity::class.java)
                startActivity(intent)
            }
        }
        //用户协议
        findViewById<View>(R.id.layout_setting_agreement).setOnClickListener {
            val intent = Intent()
            intent.putExtra("path", "/agreement.html")
            intent.putExtra("title", "用户协议")
            intent.setClass(this, WebViewActivity::class.java)
            startActivity(intent)
        }
        //版本
        findViewById<TextView>(R.id.text_setting_version).text = TaltelorApplication.version()
        // The logout row only becomes visible and clickable when a user was signed in at creation.
        if (user != null) {
            //退出按钮
            findViewById<View>(R.id.layout_setting_logout).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The token is sent as the "_bj" cookie; the login-state broadcast goes out
                    // only when the response arrives.
                    HttpClient.addCookie("_bj", user.token).get("/logout", emptyMap()) {
                        val intent = Intent("com.taltelor.app.ACTION_USER_LOGIN")
                        LocalBroadcastManager.getInstance(this@SettingActivity).sendBroadcast(intent)
                    }
                    // Local login data is cleared and the screen closes straight away, without
                    // waiting for the logout response.
                    TaltelorApplication.userInfo = ""
                    finish()
                }
            }
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Request code 1 is the storage permission request from initView; a grant opens the album.
        if (requestCode == 1 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            this.album()
        } else {
            Toast.makeText(this, "没有权限～", Toast.LENGTH_LONG).show()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only picks from album() (request code 1) with a returned Uri are handled; a cancelled pick
     * returns RESULT_CANCELED and is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            val uri = data.data!!
            // Shows the local image at once, before and whatever the upload result.
            header?.setImageURI(uri.toString())
            val fileInputStream = contentResolver.openInputStream(uri)!!
            //需要添加 commons-io 依赖包才可以使用
            val bs = fileInputStream.use { IOUtils.toByteArray(it) }
            //不能大于4M
            if (bs.size > 4 * 1024 * 1024) {
                // The limit is 4 * 1024 * 1024 = 4,194,304 bytes; a larger image is still shown
                // but never uploaded.
                Toast.makeText(this, "图片太大", Toast.LENGTH_LONG).show()
                return
            }
            //上传信息
            HttpClient.upload("/user/header", bs) {
                val message = Message()
                if (it.success) {
                    message.what = 1
                    // An empty body becomes "{}", so the handler finds no "path" and keeps the old
                    // header.
                    message.obj = it.data?.let { bytes -> String(bytes) } ?: "{}"
                } else {
                    message.what = -1
                }
                handler.sendMessage(message)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * back
     * @param v [View]
     */
    fun clickBack(v: View) {
        finish()
    }

    /**
     * 初始化信息
     */
    private fun initView() {
        val user = TaltelorApplication.user
        if (user != null) {
            //头像
            if (!user.header.isNullOrBlank()) {
                // The stored header is a server path, which HttpClient.resource turns into a
                // loadable address.
                header?.setImageURI(HttpClient.resource(user.header!!))
            }
            //昵称
            name?.text = user.nickname
        }
        header?.setOnClickListener {
            // The album opens only once read-storage permission is held; otherwise it opens from
            // onRequestPermissionsResult after a grant.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    1
                )
            } else {
                this.album()
            }
        }
        name?.setOnClickListener {
            // Read again at click time so the dialog shows the latest nickname, not the one loaded
            // in onCreate.
            val user2 = TaltelorApplication.user
            if (user2 != null) {
                CustomDialog.editUser(this, user2.nickname!!) { s ->
                    HttpClient.post("/user", mapOf("nickname" to s)) {
                        val message = Message()
                        if (it.success) {
                            message.what = 2
                            message.obj = s
                        } else {
                            message.what = -1
                        }
                        handler.sendMessage(message)
                    }
                }
            }
        }
    }

    /**
     * 相册
     */
    private fun album() {
        // Request code 1 ties this pick to the branch in onActivityResult.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, 1)
    }
}
