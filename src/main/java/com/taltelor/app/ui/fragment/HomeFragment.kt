/*
 * Shows a paged feed in a three-column staggered grid, loaded from /search/json with the user's
 * token sent as a cookie. Every load goes through loadData. Its callback turns the outcome into a
 * Message for the main-looper handler: the what code picks append, replace or the 402 fill, and a
 * Runnable in obj marks an error. onResume starts the first load only while the list is empty,
 * using initData when given. Pull-to-refresh, the scroll listener near the list end and a login
 * broadcast start the other loads. onDestroy unregisters the receiver that onCreateView registers.
 */
package com.taltelor.app.ui.fragment

import android.annotation.SuppressLint
import android.content.IntentFilter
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.adapter.HomeAdapter
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.receiver.LoginBroadcastReceiver
import com.taltelor.app.ui.view.CustomDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.HttpURLConnection

/**
 * initData, when not null, is a JSON array string used in place of the first network load.
 */
class HomeFragment(private val initData: String? = null) : Fragment() {
    private var refresh: SwipeRefreshLayout? = null
    private var fab: FloatingActionButton? = null
    private var adapter: HomeAdapter? = null
    private var loginBroadcastReceiver: LoginBroadcastReceiver? = null
    private var waitDialog: AlertDialog? = null
    /**
     * All results arrive here on the main thread; the what codes are those loadData sets, plus 0
     * posted by onResume.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        override fun handleMessage(msg: Message) {
            // Error callbacks post a Runnable, which runs with no parsing or list refresh; the
            // spinner and the wait dialog still stop.
            if (msg.obj is Runnable) {
                (msg.obj as Runnable).run()
                refresh?.isRefreshing = false
                waitDialog?.dismiss()
                return
            }
            val t: Type = object : TypeToken<ArrayList<HashMap<String, Any>>>() {}.type
            // Parsed before the switch, so every non-Runnable message must carry a JSON array
            // string.
            val data = Gson().fromJson<ArrayList<HashMap<String, Any>>>(msg.obj as String, t)!!
            when (msg.what) {
                // 1 is scroll paging, which appends.
                1 -> adapter?.addData(data)
                // 0 is the first load or a login reload and 2 a refresh; both replace the list.
                0, 2 -> {
                    // Index 0 is the header's slot, so a copy of the first item goes there and
                    // [a, b] becomes [a, a, b], showing a and b; an empty page gets an empty slot.
                    data.add(0, data.firstOrNull() ?: hashMapOf())
                    adapter?.setData(data)
                }
                // Code 4 comes from a 402 reply: the VIP dialog is shown and the list is filled
                // with 101 empty maps, because 0..100 is inclusive.
                4 -> {
                    CustomDialog.vip(requireContext(), "浏览超限", "升级为VIP即可不限量使用")
                    adapter?.setData(ArrayList<HashMap<String, Any>>().let {
                        for (i in 0..100) it.add(hashMapOf())
                        return@let it
                    })
                }
            }
            // Runs after every parsed message, so the wait dialog closes whichever branch was
            // taken.
            adapter?.notifyDataSetChanged()
            waitDialog?.dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val homeBinding = inflater.inflate(R.layout.fragment_home, container, false)
        adapter = HomeAdapter(this, ArrayList())

        val recyclerView = homeBinding.findViewById<RecyclerView>(R.id.recycler_view_main)
        recyclerView.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        //解决recyclerview+scrollview嵌套的bug
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(scrollListener)

        fab = homeBinding.findViewById(R.id.fab_main_up_arrow)
        // Starts hidden; the scroll listener shows it once the list has left the top.
        fab?.hide()
        fab?.setOnClickListener {
            recyclerView.smoothScrollToPosition(0)
        }

        refresh = homeBinding.findViewById(R.id.main_refresh)
        refresh?.setColorSchemeResources(R.color.colorSecondary)
        // A refresh uses type 2, which replaces the list and is exempt from the 888-item cap in
        // loadData.
        refresh?.setOnRefreshListener { loadData(2) }

        waitDialog = CustomDialog.loading(requireActivity(), "wait.json").create()
        waitDialog?.setCanceledOnTouchOutside(false)

        //注册一个登陆的广播接收器
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.taltelor.app.ACTION_USER_LOGIN")
        // A view made again replaces the receiver of the one before.
        loginBroadcastReceiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        loginBroadcastReceiver = LoginBroadcastReceiver {
            loadData(0)
        }
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(loginBroadcastReceiver!!, intentFilter)
        return homeBinding
    }

    override fun onResume() {
        super.onResume()
        // After any parsed message the count is at least 1, since codes 0 and 2 insert the header
        // slot; so returning to the fragment does not reload. With no adapter, the default of 1
        // skips loading.
        if ((adapter?.itemCount ?: 1) <= 0) {
            waitDialog?.show()

            // initData takes the same handler path as a network first load, as code 0.
            if (initData != null) {
                val msg = Message()
                msg.what = 0
                msg.obj = initData
                handler.sendMessage(msg)
            } else loadData(0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        waitDialog?.dismiss()
        if (loginBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(loginBroadcastReceiver!!)
    }

    /**
     * type is 0 for a first or login load, 1 for paging and 2 for a refresh; on success it becomes
     * the message's what.
     */
    private fun loadData(type: Int) {
        adapter?.isOver = false
        // Loads other than a refresh stop once the adapter holds 888 or more items, with isOver
        // set to true instead of sending a request.
        if (type != 2 && (adapter?.itemCount ?: 0) >= 888) {
            adapter?.isOver = true
            return
        }

        // The user's token goes out as the _bj cookie; the last argument is true only for type 0.
        HttpClient.addCookie("_bj", TaltelorApplication.user?.token)
            .get("/search/json", null, { response  ->
                val msg = Message()
                if (response.success) {
                    refresh?.isRefreshing = false
                    msg.what = type
                    msg.obj = response.data?.let { String(it) } ?: "[]"
                } else if (response.responseStatus == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                    refresh?.isRefreshing = false
                    msg.what = 4 // 402
                    msg.obj = "[]"
                } else msg.obj = Runnable {
                    Toast.makeText(context, "出错啦～", Toast.LENGTH_SHORT).show()
                }
                handler.sendMessage(msg)
            }, type == 0)
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Starts at NO_POSITION (-1), so before any downward scroll the paging check passes only
        // when the list has 9 items or fewer.
        private var lastVisibleItemPosition = RecyclerView.NO_POSITION

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // canScrollVertically(-1) is false only at the top, so pull-to-refresh is enabled and
            // the up arrow hidden only there.
            val enable = !recyclerView.canScrollVertically(-1)
            refresh?.isEnabled = enable
            if (enable) fab!!.hide()
            else fab!!.show()

            val layoutManager = recyclerView.layoutManager!!
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            // Pages when scrolling stops near the end: with 60 items, a last seen position of 50
            // or more calls loadData(1).
            if (visibleItemCount > 0
                && newState == RecyclerView.SCROLL_STATE_IDLE
                && lastVisibleItemPosition >= totalItemCount - 10
            ) loadData(1)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Updated only while moving down, so scrolling up keeps the furthest position reached.
            if (dy > 0) {
                val layoutManager = recyclerView.layoutManager as StaggeredGridLayoutManager?
                val lastVisibleItemPositions = IntArray(layoutManager!!.spanCount)
                layoutManager.findLastVisibleItemPositions(lastVisibleItemPositions)
                // Takes the largest position over all spans; for example, span results 41, 43 and
                // 42 give 43.
                var max = lastVisibleItemPositions[0]
                for (value in lastVisibleItemPositions) {
                    if (value > max) max = value
                }
                lastVisibleItemPosition = max
            }
        }
    }
}
