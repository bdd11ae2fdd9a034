/*
 * Runs a search screen that shows results in a three-column staggered grid and, when nothing is
 * being searched, a list of hot words. A search starts from typed text, a tap on the search area
 * or an "id" intent extra. Each request sends the current item count as "start", so the same calls
 * serve both a first page and later pages. Replies go through searchCallback into a main-looper
 * handler, which parses the JSON list and then replaces the results, appends to them or fills the
 * hot-word list, depending on the message code. Paging state lives in isOver and isLoading: the
 * requests set them and the handler clears them.
 */
package com.taltelor.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.adapter.SearchAdapter
import com.taltelor.app.adapter.WaterfallAdapter
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.view.CustomDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection

class SearchActivity : AppCompatActivity() {

    private val adapter = WaterfallAdapter(this, ArrayList())
    private val adapterHotWord = SearchAdapter(this)
    private var recyclerView: RecyclerView? = null
    private var recyclerViewHotWord: RecyclerView? = null
    private var editText: EditText? = null
    private var fab: FloatingActionButton? = null
    private var waitDialog: AlertDialog? = null
    /**
     * Once true, searchById and searchByWord return at once; onCreate and every new search from
     * the keyboard or the search area reset it to false.
     */
    private var isOver = false
    /** Set while a search or page request is out, so the end of the list asks only once. */
    private var isLoading = false
    /**
     * Moves each reply onto the main looper so list and dialog changes happen on the main thread;
     * msg.obj is either a Runnable to run or a JSON array string, and msg.what picks how the array
     * is used.
     */
    private val handler: Handler =
        @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // A reply that comes after the screen is gone has no window to show in.
                if (isDestroyed) return
                isLoading = false
                // Runnables carry error or quota handling. Returning early skips parsing and
                // paging state, so isOver stays as it was; the wait dialog is dismissed.
                if (msg.obj is Runnable) {
                    (msg.obj as Runnable).run()
                    waitDialog?.dismiss()
                    return
                }
                val listType =
                    object : TypeToken<ArrayList<HashMap<String, Any>>>() {}.type
                // The JSON is read as a list of string-keyed maps; searchCallback puts "[]" in
                // place of a missing body, so data is then an empty list rather than null.
                val data: ArrayList<HashMap<String, Any>> = Gson().fromJson(
                    msg.obj as String,
                    listType
                )
                // what: 0 = new results, 1 = next page, 2 = hot words
                when (msg.what) {
                    0 -> {
                        // New results always start from the top of the grid.
                        recyclerView?.scrollToPosition(0)
                        adapter.setData(data)
                        clearHotWord()
                    }
                    1 -> {
                        adapter.addData(data)
                        clearHotWord()
                    }
                    2 -> {
                        // Hot words hide the result grid; clearHotWord shows it again when results
                        // arrive.
                        recyclerView?.visibility = View.GONE
                        recyclerViewHotWord?.let {
                            val hotWordAdapter = it.adapter as SearchAdapter
                            hotWordAdapter.setData(data)
                            hotWordAdapter.notifyDataSetChanged()
                        }
                    }
                }
                // End-of-list is worked out again on every reply, including hot-word replies,
                // where data is the hot-word list. A reply whose size is not a multiple of 100
                // ends paging: 37 items gives 37 % 100 = 37 and sets isOver, while 100 items gives
                // 0 and leaves it open, as does an empty list. Reaching 888 loaded items ends
                // paging regardless of size.
                adapter.isOver = false
                if (data.size % 100 != 0 || adapter.itemCount >= 888) {
                    isOver = true
                    adapter.isOver = true
                }
                adapter.notifyDataSetChanged()
                waitDialog?.dismiss()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById(R.id.toolbar_search))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<View>(R.id.toolbar_search_image).setOnClickListener { view: View? ->
            val intent = Intent()
            intent.setClass(this@SearchActivity, MainActivity::class.java)
            startActivity(intent)
        }
        recyclerView = findViewById(R.id.recycler_view_search)
        // onScrolled casts the layout manager to StaggeredGridLayoutManager, so this manager type
        // must be kept.
        recyclerView?.layoutManager = StaggeredGridLayoutManager(3, LinearLayoutManager.VERTICAL)
        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.adapter = adapter
        recyclerView?.addOnScrollListener(onScrollListener)
        recyclerViewHotWord = findViewById(R.id.recycler_view_hot_word)
        recyclerViewHotWord?.layoutManager = LinearLayoutManager(this)
        recyclerViewHotWord?.isNestedScrollingEnabled = false
        recyclerViewHotWord?.adapter = adapterHotWord
        editText = findViewById(R.id.edit_text_search)
        editText?.imeOptions = EditorInfo.IME_ACTION_SEND
        // The send action with non-blank text starts a fresh search; the grid is cleared first so
        // "start" goes out as 0. Returning false leaves the action unconsumed.
        editText?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            val text = editText?.text?.toString()?.trim()
            if (actionId == EditorInfo.IME_ACTION_SEND && (text?.length ?: 0) > 0) {
                clearFocus()
                adapter.clear()
                isOver = false
                text?.let {
                    loading()
                    searchByWord(it)
                }
            }
            false
        }
        // Unlike the keyboard path, an empty box here loads hot words, and does so without the
        // wait dialog.
        findViewById<View>(R.id.layout_search).setOnClickListener { view: View? ->
            val text = editText?.text?.toString()?.trim()
            clearFocus()
            adapter.clear()
            isOver = false
            when {
                text.isNullOrEmpty() -> {
                    initHotWord()
                }
                else -> {
                    loading()
                    searchByWord(text)
                }
            }
        }
        fab = findViewById(R.id.fab_search_up_arrow)
        fab?.let {
            it.hide()
            it.setOnClickListener { v: View? ->
                recyclerView?.smoothScrollToPosition(0)
            }
        }
        isOver = false
        // The id extra must parse as an integer or toInt throws; the boolean "word" extra decides
        // whether it is sent under "word" or "id".
        intent.getStringExtra("id")?.let {
            loading()
            searchById(it.toInt(), intent.getBooleanExtra("word", false))
        }
    }

    override fun onResume() {
        super.onResume()
        when {
            // With an id extra or results on screen the keyboard is hidden; otherwise the box
            // takes focus and hot words are fetched again each time the screen resumes with an
            // empty grid.
            intent.getStringExtra("id") != null -> clearFocus()
            adapter.itemCount > 0 -> clearFocus()
            else -> {
                editText?.requestFocus()
                initHotWord()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        waitDialog?.dismiss()
    }

    /**
     * Uses editText!!, so it must only be called after onCreate has bound the view.
     */
    fun clearFocus() {
        editText!!.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText!!.windowToken, 0)
    }

    private val onScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            // Largest last-visible position across the columns, updated only while scrolling down;
            // it stays -1 until the first downward scroll.
            private var lastVisibleItemPosition = -1
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Direction -1 checks upward scrolling, so the up-arrow button hides once the grid
                // is at its very top.
                if (!recyclerView.canScrollVertically(-1)) {
                    fab!!.hide()
                } else {
                    fab!!.show()
                }
                val layoutManager = recyclerView.layoutManager!!
                val verticalCount = layoutManager.childCount
                val total = layoutManager.itemCount
                // Fetch the next page only when scrolling has stopped, the last visible item is
                // within 30 of the end, no more than 500 items are loaded and no request is out.
                // Typed text pages its own results; the id extra pages only while nothing is typed.
                if (verticalCount > 0 && newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPosition >= total - 30 && adapter.itemCount <= 500 && !isLoading) {
                    intent.getStringExtra("id")?.takeIf { editText?.text.isNullOrBlank() }?.let {
                        searchById(it.toInt(), intent.getBooleanExtra("word", false), 1)
                    }
                    editText?.text?.toString()?.trim()?.let {
                        if (it.isNotEmpty()) {
                            searchByWord(it, 1)
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    val layoutManager = recyclerView.layoutManager!!
                    val spanCount = (layoutManager as StaggeredGridLayoutManager).spanCount
                    val lastVisibleItemPositions = IntArray(spanCount)
                    layoutManager.findLastVisibleItemPositions(lastVisibleItemPositions)
                    var max = lastVisibleItemPositions[0]
                    for (lastVisibleItemPosition in lastVisibleItemPositions) {
                        if (lastVisibleItemPosition > max) {
                            max = lastVisibleItemPosition
                        }
                    }
                    lastVisibleItemPosition = max
                }
            }
        }

    private fun initHotWord() {
        // Only a successful reply is sent to the handler, with "[]" bytes when the body is
        // missing; a failure sends nothing and the hot-word list stays as it is.
        HttpClient.get("/image/hot/words", mapOf(), onSuccess = {
            if (it.success) {
                val msg = Message()
                msg.what = 2
                msg.obj = String(it.data ?: "[]".toByteArray())
                handler.sendMessage(msg)
            }
        })
    }

    private fun searchById(id: Int, word: Boolean = false, mode: Int = 0) {
        if (isOver) {
            return
        }
        isLoading = true
        // Because "start" is the current item count, a page request continues after the items
        // already loaded.
        val map = hashMapOf((if (word) "word" else "id") to id.toString(), "start" to adapter.itemCount.toString())
        // On HTTP 402 a Runnable shows the VIP dialog and loads hot words; any other failure shows
        // a toast. Both pass mode 0, but the handler returns before reading it.
        HttpClient.addCookie("_bj", TaltelorApplication.user?.token).get("/search/json", map, onSuccess = {
            if (it.success) {
                searchCallback(it.data?.let { bytes -> String(bytes) }, mode, null)
            } else if (it.responseStatus == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                searchCallback(null, 0, Runnable {
                    CustomDialog.vip(this, "浏览超限", "升级为VIP即可不限量使用")
                    initHotWord()
                })
            } else {
                searchCallback(null, 0, Runnable { Toast.makeText(applicationContext, "出错啦～", Toast.LENGTH_SHORT).show() })
            }
        }, true)
    }

    /**
     * Same flow as searchById, with the text sent as "w".
     */
    private fun searchByWord(word: String, mode: Int = 0) {
        if (isOver) {
            return
        }
        isLoading = true
        val map = hashMapOf("w" to word, "start" to adapter.itemCount.toString())
        HttpClient.addCookie("_bj", TaltelorApplication.user?.token).get("/search/json", map, onSuccess = {
            if (it.success) {
                searchCallback(it.data?.let { bytes -> String(bytes) }, mode, null)
            } else if (it.responseStatus == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                searchCallback(null, 0, Runnable {
                    CustomDialog.vip(this, "浏览超限", "升级为VIP即可不限量使用")
                    initHotWord()
                })
            } else {
                searchCallback(null, 0, Runnable { Toast.makeText(applicationContext, "出错啦～", Toast.LENGTH_SHORT).show() })
            }
        }, true)
    }

    /**
     * Only one of data and runnable goes into msg.obj: a non-null runnable takes precedence, and
     * null data becomes "[]".
     */
    private fun searchCallback(data: String?, mode: Int, runnable: Runnable?) {
        val msg = Message()
        msg.what = mode
        if (runnable == null) {
            msg.obj = data ?: "[]"
        } else {
            msg.obj = runnable
        }
        handler.sendMessage(msg)
    }

    private fun loading() {
        // The dialog is built on first use and then reused; outside taps do not dismiss it, so it
        // stays until the handler or onDestroy dismisses it.
        if (waitDialog == null) {
            waitDialog = CustomDialog.loading(this, "wait.json").create()
            waitDialog?.setCanceledOnTouchOutside(false)
        }
        waitDialog?.show()
    }

    private fun clearHotWord() {
        recyclerView?.visibility = View.VISIBLE
        // The hot-word adapter is reset only when it holds items.
        if ((recyclerViewHotWord?.adapter?.itemCount ?: 0) > 0) {
            (recyclerViewHotWord?.adapter as SearchAdapter?)?.let {
                it.setData(ArrayList())
                it.notifyDataSetChanged()
            }
        }
    }
}
