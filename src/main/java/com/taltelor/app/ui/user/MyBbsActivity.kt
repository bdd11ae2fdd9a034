/*
 * Shows the user's own forum posts of one kind, chosen by the "type" extra, in a two-column
 * staggered grid that fetches further pages as the user nears the end. loadData requests
 * "/user/article" with the current item count as the "start" offset. The isLoading and isOver
 * flags keep it from firing twice or after the last page. A successful reply is parsed and
 * appended on the main thread through a Runnable posted to the handler. A loading dialog opened in
 * onCreate closes after each reply, and a tip view appears if the list ends up empty.
 */
package com.taltelor.app.ui.user

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.adapter.BBSAdapter
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.WebViewActivity
import com.taltelor.app.ui.view.CustomDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MyBbsActivity : AppCompatActivity() {

    /**
     * Dismissed on both the success and failure paths of loadData, so it never stays up after a
     * reply.
     */
    private var waitDialog: AlertDialog? = null
    /**
     * Sent both to the adapter and as the "type" request parameter, where null becomes an empty
     * string.
     */
    private var type: String? = null
    private var adapter: BBSAdapter? = null
    /**
     * Becomes true once a page comes back empty; onResume clears it so later scrolling can try
     * again.
     */
    private var isOver = false
    /** Set while a page request is out, so the end of the list asks for the next page only once. */
    private var isLoading = false
    private var refresh: SwipeRefreshLayout? = null
    /**
     * Runs any Runnable it receives on the main thread and ignores every other message.
     */
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.obj is Runnable) {
                (msg.obj as Runnable).run()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bbs)
        type = intent.getStringExtra("type")
        waitDialog = CustomDialog.loading(this, "wait.json").create()
        waitDialog?.setCanceledOnTouchOutside(false)
        waitDialog?.show()
        adapter = BBSAdapter(this, type)
        findViewById<RecyclerView>(R.id.my_bbs_recycler).run {
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            isNestedScrollingEnabled = false
            adapter = this@MyBbsActivity.adapter
            addOnScrollListener(scrollListener)
        }
        refresh = findViewById(R.id.my_bbs_view_layout)
        // Pull-to-refresh is switched off, so the listener below only matters if the layout is
        // re-enabled; it would append through loadData rather than reload.
        refresh?.isEnabled = false
        refresh?.setColorSchemeResources(R.color.colorSecondary)
        refresh?.setOnRefreshListener { loadData() }

        // The first request starts at the adapter's item count at this point.
        loadData()

        // A missing "name" extra leaves the title empty.
        val name = intent.getStringExtra("name")
        findViewById<TextView>(R.id.my_bbs_title).text = name
    }

    override fun onResume() {
        super.onResume()
        isOver = false
    }

    fun clickBack(view: View) {
        this.finish()
    }

    fun goto(path: String) {
        val intent = Intent()
        intent.putExtra("path", path)
        intent.putExtra("hideBar", true)
        intent.setClass(this, WebViewActivity::class.java)
        startActivity(intent)
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Highest adapter position seen while scrolling down; it stays -1 until then. With -1, an
        // idle stop loads more only if -1 >= total - 10, that is, when the list has 9 or fewer
        // items.
        private var lastVisibleItemPosition = -1
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager = recyclerView.layoutManager
            // Example: with 30 items the threshold is 30 - 1 - 9 = 20, so stopping with item 20 or
            // later in view requests the next page.
            var totalItemCount = layoutManager!!.itemCount
            if (layoutManager.childCount > 0) {
                // 停止滚动且已接近底部（最后 10 项以内）
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPosition >= totalItemCount - 1 - 9) {
                    //加载更多功能的代码
                    loadData()
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Upward or zero scrolls leave the recorded position unchanged, so scrolling back up
            // keeps the deepest value reached.
            if (dy <= 0) return
            var layoutManager = recyclerView.layoutManager as StaggeredGridLayoutManager
            var spanCount = layoutManager.spanCount
            var lastPositions = IntArray(spanCount)
            // Each span reports its own last visible position; the largest wins. For example,
            // spans at [17, 19] give 19.
            layoutManager.findLastVisibleItemPositions(lastPositions)
            var max = lastPositions[0]
            for (i in 0 until spanCount) {
                if(lastPositions[i] > max){
                    max = lastPositions[i]
                }
            }
            lastVisibleItemPosition = max
            //获取最后一个可见view的位置
        }
    }

    private fun loadData() {
        if(isOver || isLoading) return
        val user = TaltelorApplication.user
        if (user != null) {
            // "start" is the current item count; for example, after 20 posts are loaded the next
            // request sends "20".
            val params = mapOf("start" to "${adapter?.itemCount}", "type" to (type ?: ""))
            // Set before the request goes out and cleared on every reply path, so only one page is
            // requested at a time.
            isLoading = true
            HttpClient.addCookie("_bj", user.token)
                .get("/user/article", params, {
                    val data = it.data
                    // A failed reply or one without a body adds nothing and ends the wait.
                    if (it.success && data != null) {
                        notifyMessage(data)
                    } else {
                        isLoading = false
                        waitDialog?.dismiss()
                    }
                }, false)
        }
    }

    /**
     * Parsing and adapter updates are wrapped in a Runnable and posted to the main-looper handler,
     * so views change only on the UI thread.
     */
    private fun notifyMessage(res: ByteArray) {
        val msg = Message()
        msg.obj = Runnable {
            val listType = object : TypeToken<ArrayList<Map<String, Any>>>() {}.type
            val data = Gson().fromJson<ArrayList<Map<String, Any>>>(
                String(res),
                listType
            )
            adapter?.addData(data)
            adapter?.notifyDataSetChanged()
            waitDialog?.dismiss()
            isLoading = false
            // An empty page ends paging; any non-empty page leaves it open, and the next start
            // grows by the number of posts added.
            isOver = data.isEmpty()
            // The tip only appears when the list is still empty after a reply and is not hidden
            // again here.
            if ((adapter?.itemCount ?: 0) <= 0) {
                findViewById<View>(R.id.tip_my_bbs).visibility = View.VISIBLE
            }
        }
        handler.sendMessage(msg)
    }
}
