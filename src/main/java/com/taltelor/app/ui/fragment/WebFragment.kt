/*
 * Shows released articles page by page in a two-column staggered list, or swaps that list for a
 * WebView of the site when a request to the "/setting/ANDROID_TYPE" path returns a non-empty body.
 * Network callbacks never touch views directly: they wrap UI work in Runnables and send them
 * through handler to the main thread. Paging depends on isLoading and on the adapter's item count,
 * which is used as the next page's start offset. Pages in the WebView can call goto_ through a
 * JavaScript interface, and the floating button opens an editor page in WebViewActivity, or the
 * login screen when there is no user.
 */
package com.taltelor.app.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.adapter.BBSAdapter
import com.taltelor.app.adapter.SpacesItemDecoration
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.LoginActivity
import com.taltelor.app.ui.WebViewActivity
import com.taltelor.app.ui.view.CustomDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WebFragment : Fragment() {

    private var webView: WebView? = null
    private var adapter: BBSAdapter? = null
    private var refresh: SwipeRefreshLayout? = null
    private var waitDialog: AlertDialog? = null
    private var fab: FloatingActionButton? = null
    /** Set while a page request is out, so the end of the list asks for the next page only once. */
    private var isLoading = false

    // Runs Runnables posted from network callbacks on the main thread.
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        // Messages whose obj is not a Runnable are dropped without effect.
        override fun handleMessage(msg: Message) {
            val r = msg.obj
            if (r is Runnable) {
                r.run()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_web, container, false)
        webView = root.findViewById(R.id.web_view)
        refresh = root.findViewById(R.id.web_view_layout)
        // The setting request is sent before the list is built, and its reply may later hide the
        // list in favour of the web view.
        initLayout()
        initList(root)
        return root
    }

    private fun initList(root: View) {
        // The dialog stays up until the first page is added, a request fails, or the web view
        // reports progress.
        waitDialog = CustomDialog.loading(requireActivity(), "wait.json").create()
        waitDialog?.setCanceledOnTouchOutside(false)
        waitDialog?.show()
        adapter = BBSAdapter(this, "release")
        val recyclerView = root.findViewById<RecyclerView>(R.id.web_view_recycler)
        // Two vertical spans, so the scroll listener must take the largest last-visible position
        // across both.
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.addItemDecoration(SpacesItemDecoration())
        fab = root.findViewById(R.id.fab_web_up_arrow)
        // startWebView adds the user's token to this path, or sends the user to login instead.
        fab!!.setOnClickListener { startWebView("https://www.app-site.example/app/article/edit.html") }
        refresh = root.findViewById(R.id.web_view_layout)
        // Pull-to-refresh starts disabled; if it does fire, loadData asks for the page after the
        // current items rather than starting again from zero.
        refresh?.isEnabled = false
        refresh?.setColorSchemeResources(R.color.colorSecondary)
        refresh?.setOnRefreshListener { loadData() }
        loadData()
    }

    // Loads the next page once the list is scrolled to within 10 items of its end.
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        private var lastVisibleItemPosition = -1

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager = recyclerView.layoutManager!!
            var totalItemCount = layoutManager.itemCount
            // With 30 items the threshold becomes 20, so a last visible position of 20 or more
            // triggers a load; with fewer than 10 items the threshold is negative and any idle
            // stop loads.
            totalItemCount = totalItemCount - 10
            val visibleItemCount = layoutManager.childCount
            // Checks only once scrolling settles, not on every frame of a fling.
            if (visibleItemCount > 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (lastVisibleItemPosition >= totalItemCount && !isLoading) {
                    loadData()
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only downward scrolls update the position, so scrolling up keeps the earlier
            // maximum.
            if (dy > 0) {
                val positions = IntArray((recyclerView.layoutManager as StaggeredGridLayoutManager).spanCount)
                (recyclerView.layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(positions)
                // For span positions [13, 14], the loop leaves 14.
                lastVisibleItemPosition = positions[0]
                for (index in positions.indices) {
                    if (lastVisibleItemPosition < positions[index]) {
                        lastVisibleItemPosition = positions[index]
                    }
                }
            }
        }
    }

    private fun loadData() {
        // The start value is the count of items already shown, so the first request sends "0" and
        // one made after 20 items sends "20".
        val params = mapOf("status" to "RELEASE", "start" to adapter?.itemCount.toString())
        isLoading = true
        HttpClient.addCookie("_bj", TaltelorApplication.user?.token).get("/article", params, { result ->
            // A failed or empty reply ends the wait, and the next scroll may ask again; a page
            // ends it once it is added.
            isLoading = result.success && result.data != null
            if (!isLoading) waitDialog?.dismiss()
            result.data?.takeIf { result.success }?.let {
                // Parsing and adapter updates are posted to handler, which runs them on the main
                // thread.
                val msg = Message()
                msg.obj = Runnable {
                    // The reply bytes are read as a JSON object, and its "data" key is cast to a
                    // list of item maps.
                    val type = object : TypeToken<HashMap<String?, Any?>?>() {}.type
                    val data: HashMap<String, Any> = Gson().fromJson(
                        String(it),
                        type
                    )
                    // New items are appended, then the whole list is redrawn.
                    adapter?.addData(data["data"] as ArrayList<Map<String, Any>>)
                    adapter?.notifyDataSetChanged()
                    waitDialog?.dismiss()
                    // Cleared only after the items are in the adapter, so the scroll listener
                    // cannot ask for the same offset twice.
                    isLoading = false
                }
                handler.sendMessage(msg)
            }
        }, false)
    }

    private fun initLayout() {
        HttpClient.get("/setting/ANDROID_TYPE", null, { result ->
            result.data?.let {
                // An empty or missing body leaves the article list in place.
                if (it.isNotEmpty()) {
                    val msg = Message()
                    msg.obj = Runnable { showWebView() }
                    handler.sendMessage(msg)
                }
            }

        }, true)
    }

    // Called from the page's JavaScript through the "taltelor" interface.
    @JavascriptInterface
    fun goto_(path: String) {
        // JavaScript bridge calls arrive on a WebView thread, and the fragment may already be
        // detached, so a null activity means nothing is opened.
        val activity = getActivity()
        if (null != activity) {
            val intent = Intent()
            intent.putExtra("path", path)
            intent.putExtra("hideBar", true)
            intent.setClass(activity, WebViewActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private fun showWebView() {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Session cookies are removed before the token cookie is set, so the page receives the
        // current user's token.
        cm.removeSessionCookies(null)
        cm.flush()
        cm.setCookie(".app-site.example", "_bj=" + TaltelorApplication.user?.token)
        webView?.let {
            // The list's container is hidden and the web view takes its place.
            refresh?.visibility = View.GONE
            it.visibility = View.VISIBLE
            it.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // The first progress report closes the loading dialog opened for the list.
                    waitDialog?.dismiss()
                }
            }
            it.settings.javaScriptEnabled = true
            it.loadUrl("https://www.app-site.example/app")
            // Exposes goto_ to page scripts under the name "taltelor".
            it.addJavascriptInterface(this@WebFragment, "taltelor")
        }
    }

    private fun startWebView(path: String) {
        val content = this.context
        if (null != content) {
            // Without a user, no page is opened; the login screen starts instead.
            if (null == TaltelorApplication.user) {
                val intent = Intent()
                intent.setClass(content, LoginActivity::class.java)
                content.startActivity(intent)
            } else {
                val intent = Intent()
                // The token and source are appended as a query string, giving for example
                // path?token=abc&source=Android.
                intent.putExtra("path", path + "?token=" + TaltelorApplication.user!!.token + "&source=Android")
                intent.putExtra("hideBar", true)
                intent.setClass(content, WebViewActivity::class.java)
                content.startActivity(intent)
            }
        }
    }
}
