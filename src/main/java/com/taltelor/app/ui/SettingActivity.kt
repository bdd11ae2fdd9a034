/*
 * Shows the signed-in user's header image and nickname, lets the user change either, and links to
 * account web pages and logout. Picking a header goes through a storage-permission check, then the
 * system image picker, then an upload; a nickname edit goes through a dialog and a POST. Both
 * network callbacks hand their outcome to the main-looper handler as a Message, and only the
 * handler writes the result into TaltelorApplication.user and the name view.
 */
package com.taltelor.app.ui

import android.Manifest
import android.app.Activity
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
import com.taltelor.app.model.User
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.view.CustomDialog
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.apache.commons.io.IOUtils
import java.util.function.Consumer

class SettingActivity : AppCompatActivity() {

    private var header: SimpleDraweeView? = null

    private var name: TextView? = null

    // -1: request failed, 1: header uploaded, 2: nickname changed
    private val handler = object : Handler(Looper.getMainLooper()) {
        // The message's what picks the case; msg.obj is a String for both success cases, so a
        // message of code 1 or 2 without a String obj would fail the cast.
        override fun handleMessage(msg: Message) {
            val gson = Gson()
            when (msg.what) {
                -1 -> Toast.makeText(this@SettingActivity.applicationContext, "修改失败", Toast.LENGTH_LONG).show()

                1 -> {
                    val user = TaltelorApplication.user
                    if (user != null) {
                        // The body is expected to be a JSON object whose "path" field holds the
                        // new header path; without one the header stays.
                        val obj: JsonObject = gson.fromJson(msg.obj as String, JsonObject::class.java)
                        // Only the stored user is updated here; the header view already shows the
                        // picked image from onActivityResult.
                        user.header = obj["path"]?.asString ?: user.header
                        TaltelorApplication.user = user
                    }
                }

                2 -> {
                    val user = TaltelorApplication.user
                    if (user != null) {
                        // obj carries the nickname that was sent in the POST, so the view shows
                        // the submitted text.
                        val obj = msg.obj as String
                        user.nickname = obj
                        name?.text = user.nickname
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

        // Captured once, so the VIP, score and logout listeners below keep the login state as it
        // was when the activity was created.
        val user = TaltelorApplication.user

        findViewById<View>(R.id.layout_setting_vip).setOnClickListener {
            if (user == null) {
                Toast.makeText(this@SettingActivity, "请先登录", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent()
                intent.putExtra("path", "/user/record.html")
                intent.putExtra("title", "VIP记录")
                intent.setClass(this@SettingActivity, WebViewActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<View>(R.id.layout_setting_score).setOnClickListener {
            if (user == null) {
                Toast.makeText(this@SettingActivity, "请先登录", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent()
                intent.putExtra("path", "/user/score/detail.html")
                intent.putExtra("title", "逗币明细")
                intent.setClass(this@SettingActivity, WebViewActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<View>(R.id.layout_setting_agreement).setOnClickListener {
            val intent = Intent()
            intent.putExtra("path", "/agreement.html")
            intent.putExtra("title", "用户协议")
            intent.setClass(this@SettingActivity, WebViewActivity::class.java)
            startActivity(intent)
        }

        val version = findViewById<TextView>(R.id.text_setting_version)
        version.text = TaltelorApplication.version()

        // The logout row appears only if a user existed at creation.
        if (user != null) {
            val logout = findViewById<View>(R.id.layout_setting_logout)
            logout.visibility = View.VISIBLE
            logout.setOnClickListener {
                // The stored token is sent as the "_bj" cookie, and the login broadcast is sent
                // only when the request's callback runs.
                HttpClient.addCookie("_bj", user.token).get("/logout", mapOf(), Consumer<HttpClient.Result> {
                    val intent = Intent("com.taltelor.app.ACTION_USER_LOGIN")
                    LocalBroadcastManager.getInstance(this@SettingActivity).sendBroadcast(intent)
                })
                // userInfo is cleared and the activity finishes at once, without waiting for the
                // logout response.
                TaltelorApplication.userInfo = ""
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Request code 1 matches the requestPermissions call in initView. An empty grantResults
        // also shows the toast.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            album()
        } else {
            Toast.makeText(this, "没有权限～", Toast.LENGTH_LONG).show()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 1 matches album(); permission results arrive in a separate callback, so sharing the
        // number does not clash.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uri = data.data!!
                header?.setImageURI(uri.toString())
                val inputStream = contentResolver.openInputStream(uri)!!
                // The whole image is read into memory before the size check.
                val bytes = inputStream.use { IOUtils.toByteArray(it) }
                // The limit is 4 * 1024 * 1024 = 4,194,304 bytes; a 5 MB photo is rejected and
                // nothing is uploaded.
                if (bytes.size > 4 * 1024 * 1024) {
                    Toast.makeText(this, "图片太大", Toast.LENGTH_LONG).show()
                    return
                } else {
                    HttpClient.upload("/user/header", bytes) {
                        val message = Message()
                        if (it.success) {
                            message.what = 1
                            // A success with no body becomes "{}", which parses to an object with
                            // no "path", so the stored header stays as it was.
                            message.obj = if (it.data != null) String(it.data) else "{}"
                        } else {
                            message.what = -1
                        }
                        handler.sendMessage(message)
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Takes a View it does not use, the signature a layout click handler needs.
     */
    fun clickBack(v: View) {
        finish()
    }

    private fun initView() {
        val user = TaltelorApplication.user
        if (user != null) {
            val path = user.header
            // Null or blank header paths leave the view's default image. Otherwise
            // HttpClient.resource turns the stored path into the URI to load.
            if (!path.isNullOrBlank()) {
                header?.setImageURI(HttpClient.resource(path))
            }
            name?.text = user.nickname
        }
        // If permission is missing, the picker opens only later, from onRequestPermissionsResult,
        // once the grant arrives.
        header?.setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    this@SettingActivity, Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@SettingActivity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    1
                )
            } else {
                album()
            }
        }
        name?.setOnClickListener {
            val u = TaltelorApplication.user
            if (u != null) {
                // nickname!! throws if the stored user has no nickname. The lambda gets the edited
                // text from the dialog.
                CustomDialog.editUser(this@SettingActivity, u.nickname!!) { nickname ->
                    HttpClient.post("/user", mapOf("nickname" to nickname)) {
                        val message = Message()
                        if (it.success) {
                            message.what = 2
                            message.obj = nickname
                        } else {
                            message.what = -1
                        }
                        handler.sendMessage(message)
                    }
                }
            }
        }
    }

    private fun album() {
        val picker = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        picker.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // The result comes back to onActivityResult under request code 1.
        startActivityForResult(picker, 1)
    }

}
