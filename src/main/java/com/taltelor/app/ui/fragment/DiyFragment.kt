/*
 * Loads a list of templates from the server once, when the view is built, and shows it in a
 * two-column staggered grid. onCreateView shows a loading dialog that touches outside cannot
 * close, then starts an HTTP GET. Its callback packs the body text into a Message for the
 * main-looper handler. The handler parses the JSON into a list of string-keyed maps, gives it to
 * DiyAdapter, refreshes the grid and closes the dialog. onDestroy also closes the dialog so it
 * does not outlive the fragment.
 */
package com.taltelor.app.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.taltelor.app.R
import com.taltelor.app.adapter.DiyAdapter
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.view.CustomDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class DiyFragment : Fragment() {
    private var adapter: DiyAdapter? = null
    private var waitDialog: AlertDialog? = null
    /**
     * Bound to the main looper so the adapter and dialog are touched on the main thread, whatever
     * thread the HTTP callback runs on.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        override fun handleMessage(msg: Message) {
            // The TypeToken keeps the generic element type, so Gson builds maps rather than a raw
            // list.
            val t: Type = object : TypeToken<ArrayList<HashMap<String, Any>>>() {}.type
            when (msg.what) {
                1 -> adapter?.addData(Gson().fromJson<ArrayList<HashMap<String, Any>>>(msg.obj as String, t)!!)
                0 -> adapter?.setData(Gson().fromJson<ArrayList<HashMap<String, Any>>>(msg.obj as String, t)!!)
                else -> Toast.makeText(context, "出错啦～", Toast.LENGTH_SHORT).show()
            }
            // Runs for every what value, the error toast included, so the loading dialog closes
            // even when nothing was parsed.
            adapter?.notifyDataSetChanged()
            waitDialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        waitDialog?.dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val fragmentMineBinding = inflater.inflate(R.layout.fragment_diy, container, false)

        adapter = DiyAdapter(
            requireActivity(), ArrayList()
        )

        val diyRecyclerView = fragmentMineBinding.findViewById<RecyclerView>(R.id.diy_recycler_view)
        diyRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        //解决recyclerview+scrollview嵌套的bug
        diyRecyclerView.isNestedScrollingEnabled = false
        diyRecyclerView.adapter = adapter

        waitDialog = CustomDialog.loading(requireActivity(), "wait.json").create()
        waitDialog?.setCanceledOnTouchOutside(false)
        waitDialog?.show()

        HttpClient.get("/template", hashMapOf(), { response ->
            val msg = Message()
            if (response.success) {
                msg.what = 0
                // A missing body becomes "[]", so the handler always gets a JSON array string to
                // parse.
                msg.obj = response.data?.let { String(it) } ?: "[]"
            } else {
                // Any what other than 0 or 1 reaches the handler's error branch, and obj is never
                // read there.
                msg.what = -1
            }
            handler.sendMessage(msg)
        }, true)

        return fragmentMineBinding
    }
}
