/*
 * Shows the signed-in user's designs in a three-column staggered grid and reloads them from
 * "/graffiti" each time the screen resumes. onResume sends the request with the user's token as
 * the "_bj" cookie. The reply callback wraps the body in a Message and posts it to a main-looper
 * Handler, so the toast and adapter updates run on the UI thread. There the handler either shows
 * an error text or parses a JSON object whose "data" array replaces or extends the adapter's list.
 */
package com.taltelor.app.ui.user

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.adapter.DesignAdapter
import com.taltelor.app.service.HttpClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class DesignActivity : AppCompatActivity() {
    /**
     * Starts with an empty list, so the RecyclerView bound in onCreate has an adapter before the
     * first reply arrives.
     */
    private var adapter: DesignAdapter = DesignAdapter(this, ArrayList())
    /**
     * Message codes: 3 carries a plain error text to toast, while 0 and 1 carry a JSON object
     * string whose "data" entry holds the items.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 3) {
                Toast.makeText(applicationContext, msg.obj as String, Toast.LENGTH_SHORT)
                    .show()
                return
            }
            val mapType: Type = object : TypeToken<Map<String, Any>>() {}.type
            val map: Map<String, Any> = Gson().fromJson(msg.obj as String, mapType)
            if (msg.what == 0) {
                // Code 0 replaces the whole list; code 1 appends a further page. No data is none.
                adapter.setData(map["data"] as ArrayList<HashMap<String, Any>>? ?: ArrayList())
            } else if (msg.what == 1) {
                adapter.addData(map["data"] as ArrayList<HashMap<String, Any>>? ?: ArrayList())
            }
            // Runs after either branch; any other code still parses the body but leaves the list
            // as it was.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_design)
        findViewById<RecyclerView>(R.id.recycler_view_my_design).run {
            layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
            isNestedScrollingEnabled = false
            adapter = this@DesignActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // A missing user or token closes the screen before any request goes out.
        if (TaltelorApplication.user?.token == null) {
            finish()
            return
        }
        val token = TaltelorApplication.user?.token
        HttpClient.addCookie("_bj", token)
            .get("/graffiti", null, {
                val msg = Message()
                if (it.success) {
                    msg.what = 0
                    // A success with no body becomes "{}", which has no "data", so the handler
                    // clears the list.
                    msg.obj = String(it.data ?: "{}".toByteArray())
                } else {
                    msg.what = 3
                    // A failure with no body toasts a fixed fallback text instead.
                    msg.obj = String(it.data ?: "出错啦～".toByteArray())
                }
                handler.sendMessage(msg)
            })
    }

    fun clickBack(v: View) {
        finish()
    }
}
