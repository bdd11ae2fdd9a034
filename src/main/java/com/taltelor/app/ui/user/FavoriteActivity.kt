/*
 * Lists the user's saved items from "/collection" in a three-column staggered grid and reloads
 * them on every resume. loadImages sends the request with the user's token as the "_bj" cookie and
 * posts the reply as a Message to a main-looper Handler. There code 3 toasts the error text. Codes
 * 0 and 1 parse the JSON object, flag every entry of its "data" list with "collection" = true, and
 * then replace or extend the adapter's items.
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
import com.taltelor.app.adapter.WaterfallAdapter
import com.taltelor.app.service.HttpClient
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class FavoriteActivity : AppCompatActivity() {
    /**
     * Starts empty so the grid has an adapter before the first reply.
     */
    private var adapter = WaterfallAdapter(this, ArrayList())
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 3) {
                Toast.makeText(applicationContext, msg.obj as String, Toast.LENGTH_SHORT)
                    .show()
                return
            }
            val mapType: Type = object : TypeToken<Map<String, Any>>() {}.type
            val json = Gson().fromJson<Map<String, Any>>(msg.obj as String, mapType)
            // Gson turns JSON objects into LinkedTreeMap instances, which are mutable, so entries
            // can be flagged in place below. A missing "data" gives an empty list, which clears
            // the grid on code 0.
            val collection: List<LinkedTreeMap<String, Any>> = json["data"] as List<LinkedTreeMap<String, Any>>? ?: listOf()
            for (map in collection) {
                // Every row handed to the adapter from this screen carries this flag, whatever the
                // server sent for it.
                map["collection"] = true
            }
            if (msg.what == 0) {
                adapter.setData(collection)
            } else if (msg.what == 1) {
                adapter.addData(collection)
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        findViewById<RecyclerView>(R.id.recycler_view_my_favorite).run {
            layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
            isNestedScrollingEnabled = false
            adapter = this@FavoriteActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        if (TaltelorApplication.user?.token == null) {
            finish()
        }
        loadImages()
    }

    /**
     * Fetches the whole collection on each call; a successful reply is always sent as code 0, so
     * it replaces the current items rather than appending.
     */
    fun loadImages() {
        val token = TaltelorApplication.user?.token
        HttpClient.addCookie("_bj", token)
            .get("/collection", null, {
                val msg = Message()
                if (it.success) {
                    msg.what = 0
                    // An empty successful body becomes "{}", which has no "data" and so yields an
                    // empty list.
                    msg.obj = String(it.data ?: "{}".toByteArray())
                } else {
                    msg.what = 3
                    // A failure with no body falls back to a fixed message for the toast.
                    msg.obj = String(it.data ?: "出错啦～".toByteArray())
                }
                handler.sendMessage(msg)
            })
    }

    fun clickBack(v: View) {
        finish()
    }
}
