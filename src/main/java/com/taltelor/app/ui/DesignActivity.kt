/*
 * Shows the signed-in user's graffiti entries from the /graffiti endpoint in a three-column
 * staggered grid. onCreate attaches a DesignAdapter that starts empty. Each onResume sends a GET
 * with the user token as the _bj cookie, and the response callback packs the body into a Message
 * for a main-looper Handler. The handler either shows the text as a toast or parses it as a JSON
 * object and passes its data array to the adapter.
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
import com.taltelor.app.adapter.DesignAdapter
import com.taltelor.app.service.HttpClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.function.Consumer

class DesignActivity : AppCompatActivity() {
    private var adapter: DesignAdapter = DesignAdapter(this, ArrayList())
    /**
     * Runs on the main looper, so adapter changes and toasts happen on the UI thread whatever
     * thread the HTTP callback uses. Message codes: 0 replaces the adapter contents, 1 appends to
     * them, and 3 carries error text.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 3) {
                Toast.makeText(applicationContext, msg.obj as String, Toast.LENGTH_SHORT).show()
                return
            }
            // Gson parses into untyped maps and lists, so numbers in the entries arrive as Double.
            val type: Type = object : TypeToken<Map<String, Any>>(){}.type
            val json: Map<String, Any> = Gson().fromJson(msg.obj as String, type)
            if (msg.what == 0) {
                adapter.setData(json["data"] as ArrayList<HashMap<String, Any>>)
            } else if (msg.what == 1) {
                adapter.addData(json["data"] as ArrayList<HashMap<String, Any>>)
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_design)

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view_my_design)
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
        val request = HttpClient.addCookie("_bj", user?.token)
        request.get("/graffiti", null, Consumer {
            val message = Message()
            if (it.success) {
                message.what = 0
                // An empty body is replaced by an empty JSON object so that the handler's parse
                // still succeeds.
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
