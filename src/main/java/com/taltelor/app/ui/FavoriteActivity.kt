/*
 * Lists the signed-in user's saved items from the /collection endpoint in a three-column staggered
 * grid backed by a WaterfallAdapter. Each onResume reloads through loadImages, which sends a GET
 * with the user token as the _bj cookie. The response text goes to a main-looper Handler as a
 * Message. The handler shows error text as a toast, or parses the JSON, marks every entry as
 * collected, and then replaces or appends the adapter data before redrawing.
 */
package com.taltelor.app.ui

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
import com.taltelor.app.adapter.WaterfallAdapter
import com.taltelor.app.service.HttpClient
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.function.Consumer

class FavoriteActivity : AppCompatActivity() {
    private var adapter: WaterfallAdapter = WaterfallAdapter(this, ArrayList())
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 3) {
                Toast.makeText(applicationContext, msg.obj as String, Toast.LENGTH_SHORT).show()
                return
            }
            val type: Type = object : TypeToken<Map<String, Any>>(){}.type
            val json: Map<String, Any> = Gson().fromJson(msg.obj as String, type)
            // A missing or null data key yields an empty list, so the adapter is cleared instead
            // of the cast failing.
            val data = json["data"] as List<LinkedTreeMap<String, Any>>? ?: listOf()
            data.forEach {
                // Every item listed here is already saved, so collection is set to true on each
                // parsed map before the adapter sees it. This works because Gson builds mutable
                // LinkedTreeMap instances.
                it["collection"] = true
            }
            if (msg.what == 0) {
                adapter.setData(data)
            } else if (msg.what == 1) {
                adapter.addData(data)
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view_my_favorite)
        val layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.layoutManager = layoutManager
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        val user = TaltelorApplication.user
        if (user?.token == null) {
            finish()
        }
        loadImages()
    }


    /**
     * Each call reloads the full list with code 0, which replaces what the adapter holds. Errors
     * arrive with code 3.
     */
    fun loadImages() {
        val user = TaltelorApplication.user
        val request = HttpClient.addCookie("_bj", user?.token)
        request.get("/collection", null, Consumer {
            val message = Message()
            if (it.success) {
                message.what = 0
                message.obj = it.data?.toString(Charsets.UTF_8) ?: "{}"
            } else {
                message.what = 3
                message.obj = it.data?.toString(Charsets.UTF_8) ?: "出错啦～"
            }
            handler.sendMessage(message)
        })
    }

    fun clickBack(v: View) {
        finish()
    }
}
