/*
 * Collects an account code and password, posts them to /login and reports the outcome on the main
 * thread. The HTTP callback only packs the response into a Message. The Handler then either stores
 * the body as user info, broadcasts the login locally and closes the screen, or shows the error
 * text in a toast.
 */
package com.taltelor.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient

class LoginActivity : AppCompatActivity() {

    /**
     * Bound to the main looper so that setUserInfo, the broadcast, finish and the toasts run on
     * the UI thread, whatever thread delivers the HTTP callback.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0){
                TaltelorApplication.setUserInfo(msg.obj as String)
                // Sent after setUserInfo, so it only goes out once the response body has been
                // stored.
                val intent = Intent("com.taltelor.app.ACTION_USER_LOGIN")
                LocalBroadcastManager.getInstance(this@LoginActivity).sendBroadcast(intent)
                finish()
            } else{
                Toast.makeText(this@LoginActivity.applicationContext,msg.obj as String,Toast.LENGTH_SHORT).show()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val textViewRegister = findViewById<View>(R.id.text_view_register)
        textViewRegister.setOnClickListener {
            val intent = Intent()
            intent.putExtra("path", "/app/register.html")
            intent.putExtra("title", "")
            intent.setClass(this, WebViewActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    fun clickBack(v: View) {
        finish()
    }

    fun clickLogin(v: View) {
        val textEditLoginCode = findViewById<EditText>(R.id.text_edit_login_code)
        val code = textEditLoginCode.text.toString()
        val textEditLoginPassword = findViewById<EditText>(R.id.text_edit_login_password)
        val password = textEditLoginPassword.text.toString()
        // isBlank also rejects input made only of whitespace, and either empty field stops here
        // with a toast and sends no request.
        if (code.isBlank()){
            Toast.makeText(this.applicationContext,"请输入账号",Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isBlank()){
            Toast.makeText(this.applicationContext,"请输入密码",Toast.LENGTH_SHORT).show()
            return
        }
        HttpClient.post(
            "/login", mapOf(
                Pair("code", code), Pair("password", password)
            )
        ) {
            val message = Message()
            if (it.success) {
                // A what of 0 means success and 1 means failure. A null body becomes an empty
                // string on success or a fallback message on failure, so the handler's String cast
                // always holds.
                message.obj = if (it.data != null) String(it.data!!, Charsets.UTF_8) else ""
                message.what = 0
            } else {
                message.obj = if (it.data != null) String(it.data!!, Charsets.UTF_8) else "出错啦～"
                message.what = 1
            }
            handler.sendMessage(message)
        }
    }
}
