/*
 * Decides where the app goes after launch. Without an accepted agreement, it shows the agreement
 * dialog and opens MainActivity with no data once the agreement is accepted. Otherwise it requests
 * /search/json with no parameters on a background thread and passes the body, or "[]", to
 * MainActivity as the "data" extra. The main-looper handler runs that navigation on the main
 * thread.
 */
package com.taltelor.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.view.CustomDialog
import kotlin.concurrent.thread

class SplashAdActivity : AppCompatActivity() {

    private val handler: Handler =
        @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.obj is Runnable) {
                    (msg.obj as Runnable).run()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_ad)
        if (!TaltelorApplication.agreement()) {
            CustomDialog.agreement(this) {
                goMain()
            }
        } else {
            thread {
                HttpClient.addCookie("_bj", TaltelorApplication.user?.token).get("/search/json", null, onSuccess = {
                    val data = it.data?.let { bytes -> String(bytes) } ?: "[]"
                    val msg = Message()
                    msg.obj = Runnable {
                        goMain(data)
                    }
                    handler.sendMessage(msg)
                }, false)
            }
        }
    }

    /**
     * The "data" extra is added only on the request path, and finish() keeps the splash out of the
     * back stack.
     */
    private fun goMain(data: String? = null) {
        val intent = Intent()
        if (data != null) {
            intent.putExtra("data", data)
        }
        intent.setClass(this@SplashAdActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
