/*
 * Browsing tests against the stub server. They cover the home feed with pull to refresh and
 * paging, and the browse limit's VIP dialog. They also cover the preview with favourites, search
 * by word, by hot word and by similar image, the favourites list, the templates and BBS tabs, and
 * the user's posts. Paging is driven by calling each screen's own scroll listener, read from a
 * private field by reflection, rather than by real flings. Failures are forced through
 * server.answerNext, which gives the next request on a path a chosen status and body.
 * HttpClientProbe fetches a page directly, on the test thread.
 */
package com.taltelor.app

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taltelor.app.adapter.HomeAdapter
import com.taltelor.app.adapter.SearchAdapter
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.LoginActivity
import com.taltelor.app.ui.MainActivity
import com.taltelor.app.ui.PaintActivity
import com.taltelor.app.ui.PreviewActivity
import com.taltelor.app.ui.SearchActivity
import com.taltelor.app.ui.WebViewActivity
import com.taltelor.app.ui.fragment.HomeFragment
import com.taltelor.app.ui.fragment.WebFragment
import com.taltelor.app.ui.user.FavoriteActivity
import com.taltelor.app.ui.user.MyBbsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowView

class BrowseTest : AppTest() {

    private fun feed(main: MainActivity) = main.view<RecyclerView>(R.id.recycler_view_main)

    /** Scrolls a list to its end the way its own scroll listener (the field named listenerField) sees it, stopping there idle times. */
    private fun scrollToEnd(owner: Any, list: RecyclerView, idle: Int = 1, listenerField: String = "scrollListener") {
        // getDeclaredField looks only at the owner's own class, so the listener field must be
        // declared there; a wrong name throws NoSuchFieldException.
        val field = owner.javaClass.getDeclaredField(listenerField).apply { isAccessible = true }
        val listener = field.get(owner) as RecyclerView.OnScrollListener
        // Moving to the last item and draining the looper lets layout run before the listener
        // checks positions. The 10 px downward onScrolled call then mirrors what a finger would
        // report.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        listener.onScrolled(list, 0, 10)
        // An idle count above 1 sends repeated idle callbacks, which lets callers check that
        // repeated idles still ask for only one page.
        repeat(idle) { listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE) }
    }

    private fun <T> tab(main: MainActivity, tab: Int, type: Class<T>): T {
        main.view<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
        // Selecting a bottom item swaps fragments asynchronously, so the helper waits until a
        // fragment of the wanted type is attached before returning it.
        idleUntil("tab") { main.supportFragmentManager.fragments.any { type.isInstance(it) } }
        return main.supportFragmentManager.fragments.first { type.isInstance(it) } as T
    }

    @Test
    fun homeFeedShowsPrefetchedPagePagesRefreshesAndEnds() {
        // A pull's spinner animation, which starts the refresh when it ends, runs as the window is drawn.
        ShadowView.setUseRealDrawTraversals(true)
        // The page is fetched directly and passed as the data extra, so the feed starts from it as
        // it would after the splash.
        val page = HttpClientProbe.get(server.url + "/search/json")
        val main = launch(MainActivity::class.java, "data" to page)
        val list = feed(main)
        // The header takes slot 0, and all 100 images follow it.
        assertEquals(101, list.adapter!!.itemCount)
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }
        val refresh = main.view<SwipeRefreshLayout>(R.id.main_refresh)
        // Goes down near the top edge, then drags 35 px and a further 360 px before lifting at
        // 400. That is far enough for SwipeRefreshLayout to report refreshing straight away.
        val pull = { touch(refresh, 100f to 5f, 100f to 40f, 100f to 400f, 100f to 400f) }
        pull()
        assertTrue(refresh.isRefreshing)
        // A successful refresh reloads the same page, so the count is back at 101 once the spinner
        // stops.
        idleUntil("refresh") { list.adapter!!.itemCount == 101 && !refresh.isRefreshing }
        // A failed refresh stops the spinner; an empty one leaves the header alone.
        server.answerNext("/search/json", 500, "出错了")
        pull()
        idleUntil("failed refresh") { toast() == "出错啦～" && !refresh.isRefreshing }
        server.answerNext("/search/json", 200, "[]")
        pull()
        // An empty list leaves only the header, so the count is 1.
        idleUntil("empty refresh") { list.adapter!!.itemCount == 1 && !refresh.isRefreshing }
        // Callers such as this one touch their views, so replies reach them on the main thread.
        var replied: Thread? = null
        HttpClient.get("/search/json", null, { replied = Thread.currentThread() })
        idleUntil("reply") { replied != null }
        assertEquals(android.os.Looper.getMainLooper().thread, replied)

        // Pages until the adapter holds at least 888 items. Each round waits for the count to
        // grow, so a page that adds nothing ends in a timeout rather than an endless loop.
        while ((list.adapter as HomeAdapter).itemCount < 888) {
            val before = list.adapter!!.itemCount
            scrollToEnd(home, list)
            idleUntil("page") { list.adapter!!.itemCount > before }
        }
        // One more scroll past the last page sets isOver, and the last slot then reports view type
        // -1.
        scrollToEnd(home, list)
        assertTrue((list.adapter as HomeAdapter).isOver)
        assertEquals(-1, list.adapter!!.getItemViewType(list.adapter!!.itemCount - 1))
    }

    @Test
    fun overTheBrowseLimitShowsVipDialogAndPlaceholders() {
        // A limit of 0 puts the very first feed request over the stub's browse limit.
        server.browseLimit = 0
        val main = launch(MainActivity::class.java)
        // The feed still fills its 101 slots while the VIP dialog is up.
        idleUntil("vip") { feed(main).adapter!!.itemCount == 101 }
        assertEquals("浏览超限", dialogView().findViewById<TextView>(R.id.text_vip_title).text)
        dialogView().findViewById<View>(R.id.layout_close_vip_dialog).performClick()
        // Closing the dialog sends a signed-out user to LoginActivity.
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun signInReloadsTheFeedAndHeaderOpensSearch() {
        // The first feed load fails; the test expects the error toast, with the waiting dialog no
        // longer showing.
        server.answerNext("/search/json", 500, "出错了")
        val main = launch(MainActivity::class.java)
        idleUntil("error") { toast() == "出错啦～" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The feed's view is made again, and loads as it shows.
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }
        // Detaching and attaching the fragment in turn destroys and recreates its view, and that
        // load now succeeds.
        main.supportFragmentManager.beginTransaction().detach(home).commitNow()
        main.supportFragmentManager.beginTransaction().attach(home).commitNow()
        idleUntil("feed") { feed(main).adapter!!.itemCount == 101 }
        signIn()
        // One reload, which replaces the page.
        assertOneRequest("/search/json") { LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.taltelor.app.ACTION_USER_LOGIN")) }
        assertEquals(101, feed(main).adapter!!.itemCount)
        main.view<View>(R.id.layout_home_search).performClick()
        assertEquals(SearchActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun tileOpensPreviewAndLongPressSharesTheCachedFile() {
        val main = launch(MainActivity::class.java)
        // More than two children means the header and at least two tiles are laid out. Child 2 is
        // the tile whose preview extras carry id 2 and 2.gif.
        idleUntil("feed") { feed(main).childCount > 2 }
        val tile = feed(main).getChildAt(2).findViewById<View>(R.id.image_template)
        tile.performClick()
        val preview = nextStarted()!!
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(2, preview.getIntExtra("id", 0))
        assertEquals(HttpClient.image("2.gif"), preview.getStringExtra("url"))
        // The tile passes the image's size from the page, 48 by 48 here.
        assertEquals(48 to 48, preview.getIntExtra("width", 0) to preview.getIntExtra("height", 0))

        // Sharing needs the image in Fresco's main disk cache, keyed by its URL, so the test waits
        // for it before the long press.
        idleUntil("cached") { Fresco.getImagePipelineFactory().mainFileCache.hasKey(SimpleCacheKey(HttpClient.image("2.gif"))) }
        // A long press shares, and its release opens nothing more.
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Runs the looper past the long-press timeout plus 100 ms, so the long-press callback
        // fires while the finger is still down.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100L))
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1000, android.view.MotionEvent.ACTION_UP, 10f, 10f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val chooser = nextStarted()!!
        assertEquals(null, nextStarted())
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.taltelor.app.fileprovider", uri.authority)
        // The shared URI is served by the app's FileProvider, and its bytes must equal the
        // server's 2.gif exactly.
        assertTrue(app.contentResolver.openInputStream(uri)!!.readBytes().contentEquals(server.file("/images/2.gif")))

        // An image the server doesn't have is a failed fetch.
        val fetch = Fresco.getImagePipeline().prefetchToDiskCache(com.facebook.imagepipeline.request.ImageRequest.fromUri(HttpClient.image("9.gif")), null)
        idleUntil("fetch") { fetch.isFinished }
        // Fresco reports the failed download as an IOException.
        assertTrue(fetch.failureCause is java.io.IOException)
    }

    @Test
    fun previewFavouritesSharesEditsAndFindsSimilar() {
        val url = HttpClient.image("4.png")!!
        val signedOut = launch(PreviewActivity::class.java, "id" to 4, "url" to url, "width" to 80, "height" to 80)
        // The favourite button gets its click listener only after the image's state reply has been
        // handled, so the listener shows the screen is ready.
        idleUntil("state") { signedOut.view<View>(R.id.preview_button_favour).hasOnClickListeners() }
        signedOut.view<View>(R.id.preview_button_favour).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        val image = signedOut.view<View>(R.id.image_preview)
        // The image is sized from the width extra in dp: 80 times TaltelorApplication.dpi,
        // truncated to an int.
        assertEquals((80 * TaltelorApplication.dpi).toInt(), image.layoutParams.width)

        signIn()
        // Opened after signIn so the preview's requests go out with the signed-in user's cookie.
        main()
        // A state reply without a body still lets the image be added.
        server.answerNext("/image/4", 200, "")
        val preview = launch(PreviewActivity::class.java, "id" to 4, "url" to url, "width" to 80, "height" to 80)
        idleUntil("state") { preview.view<View>(R.id.preview_button_favour).hasOnClickListeners() }
        // The first add fails and shows the failure toast. The second click succeeds, flips the
        // label, and the stub records image 4 in the account's favourites.
        server.answerNext("/collection/image/4", 500, "出错了")
        preview.view<View>(R.id.preview_button_favour).performClick()
        idleUntil("add failed") { toast() == "收藏失败，请稍后再试" }
        preview.view<View>(R.id.preview_button_favour).performClick()
        idleUntil("added") { preview.view<TextView>(R.id.text_button_favour).text == "取消收藏" }
        assertEquals("收藏成功", toast())
        assertEquals(setOf(4), server.account("demo").favourites)

        // Removing asks for confirmation in a dialog. A failed removal shows a toast and keeps the
        // label. The next confirmed removal restores the label and empties the favourites.
        server.answerNext("/collection/image/4", 500, "出错了")
        preview.view<View>(R.id.preview_button_favour).performClick()
        dialogView().findViewById<View>(R.id.layout_normal_dialog_ok).performClick()
        idleUntil("remove failed") { toast() == "取消收藏失败，请稍后再试" }
        assertEquals("取消收藏", preview.view<TextView>(R.id.text_button_favour).text)
        preview.view<View>(R.id.preview_button_favour).performClick()
        dialogView().findViewById<View>(R.id.layout_normal_dialog_ok).performClick()
        idleUntil("removed") { preview.view<TextView>(R.id.text_button_favour).text == "添加收藏" }
        assertTrue(server.account("demo").favourites.isEmpty())

        preview.view<View>(R.id.preview_button_edit).performClick()
        val edit = nextStarted()!!
        // Edit opens PaintActivity with the same URL. The similar-image search sends the id as a
        // string.
        assertEquals(PaintActivity::class.java.name to url, edit.component!!.className to edit.getStringExtra("url"))
        preview.view<View>(R.id.preview_button_search).performClick()
        assertEquals("4", nextStarted()!!.getStringExtra("id"))
        // As with the tile's long press, the share button is used only once the image is in
        // Fresco's disk cache.
        idleUntil("cached") { Fresco.getImagePipelineFactory().mainFileCache.hasKey(SimpleCacheKey(url)) }
        preview.view<View>(R.id.preview_button_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, nextStarted()!!.action)
    }

    /** Opens the My tab, which hands the signed-in user's cookie to HttpClient as the app does. */
    private fun main() {
        val main = launch(MainActivity::class.java)
        tab(main, R.id.navigation_menu_my, com.taltelor.app.ui.fragment.MyFragment::class.java)
    }

    @Test
    fun searchShowsHotWordsSearchesByWordAndByHotWord() {
        val search = launch(SearchActivity::class.java)
        val hot = search.view<RecyclerView>(R.id.recycler_view_hot_word)
        // Waits for the five hot words the stub serves.
        idleUntil("hot words") { hot.adapter!!.itemCount == 5 }
        // An extra idle lets the list lay out its children before child 0 is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val first = hot.getChildAt(0)
        assertEquals("猫", first.findViewById<TextView>(R.id.text_hot_word).text)
        // The first hot word shows the icon created from ic_looks_one_red_24, checked through the
        // shadow's record of its resource id.
        assertEquals(R.drawable.ic_looks_one_red_24, shadowOf(first.findViewById<ImageView>(R.id.image_hot_word).drawable).createdFromResId)
        first.findViewById<View>(R.id.text_hot_word).performClick()
        val byWord = nextStarted()!!
        // A hot word searches by its id, with word set to true, not by its text.
        assertEquals("1" to true, byWord.getStringExtra("id") to byWord.getBooleanExtra("word", false))

        // The started intent is built into a second SearchActivity, to check that a hot-word
        // search returns its results.
        val results = Robolectric.buildActivity(SearchActivity::class.java, byWord).setup().get()
        idleUntil("by hot word") { results.view<RecyclerView>(R.id.recycler_view_search).adapter!!.itemCount == 2 }

        search.view<EditText>(R.id.edit_text_search).setText("狗")
        // The send action searches for the typed text, and while results show, the hot-word list
        // is empty.
        search.view<EditText>(R.id.edit_text_search).onEditorAction(EditorInfo.IME_ACTION_SEND)
        val grid = search.view<RecyclerView>(R.id.recycler_view_search)
        idleUntil("results") { grid.adapter!!.itemCount == 2 }
        assertEquals(0, hot.adapter!!.itemCount)

        // With the box cleared, tapping the search area brings the hot words back.
        search.view<EditText>(R.id.edit_text_search).setText("")
        search.view<View>(R.id.layout_search).performClick()
        idleUntil("hot words again") { hot.adapter!!.itemCount == 5 }
        search.view<View>(R.id.toolbar_search_image).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun searchPagesByHundredAndStopsOnAShortPage() {
        val search = launch(SearchActivity::class.java, "id" to "1")
        val grid = search.view<RecyclerView>(R.id.recycler_view_search)
        // The similar-image search for id 1 returns three results, fewer than a page of 100.
        // Scrolling to the end must therefore send no further request.
        idleUntil("similar") { grid.adapter!!.itemCount == 3 }
        val onScroll = SearchActivity::class.java.getDeclaredField("onScrollListener").apply { isAccessible = true }.get(search) as RecyclerView.OnScrollListener
        onScroll.onScrolled(grid, 0, 10)
        onScroll.onScrollStateChanged(grid, RecyclerView.SCROLL_STATE_IDLE)
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Still only the single request made at launch.
        assertEquals(1, server.requests("/search/json"))
    }

    @Test
    fun searchErrorEndsTheWaitAndTheEndOfTypedResultsAsksOnceForTheirNextPage() {
        // The failed first load must also end the waiting dialog.
        server.answerNext("/search/json", 500, "出错了")
        val search = launch(SearchActivity::class.java, "id" to "1")
        idleUntil("error") { toast() == "出错啦～" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // The typed search gets a full page, so reaching its end asks for the next page. Two idle
        // callbacks must still produce exactly one request.
        server.answerNext("/search/json", 200, HttpClientProbe.get(server.url + "/search/json"))
        search.view<EditText>(R.id.edit_text_search).setText("狗")
        search.view<EditText>(R.id.edit_text_search).onEditorAction(EditorInfo.IME_ACTION_SEND)
        val grid = search.view<RecyclerView>(R.id.recycler_view_search)
        idleUntil("results") { grid.adapter!!.itemCount == 100 }
        assertOneRequest("/search/json") { scrollToEnd(search, grid, 2, "onScrollListener") }
    }

    @Test
    fun searchOverTheLimitShowsVipDialogAndHotWords() {
        server.browseLimit = 0
        val search = launch(SearchActivity::class.java, "id" to "1")
        // Safe calls let the check run before any dialog exists.
        idleUntil("vip") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text_vip_title)?.text == "浏览超限" }
        idleUntil("hot words") { search.view<RecyclerView>(R.id.recycler_view_hot_word).adapter!!.itemCount == 5 }

        // A screen left before the reply shows nothing; the server's lock holds the reply until then.
        val requests = server.requests("/search/json")
        // The second screen's request goes out during setup, inside this block. Its reply cannot
        // be sent until the block ends, which is after destroy.
        synchronized(server) {
            val left = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java).putExtra("id", "2")).setup()
            left.get().finish()
            left.pause().stop().destroy()
        }
        afterRequests("/search/json", requests + 1)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun favouritesListTheUsersImagesMarkedAndReloadOnReturn() {
        signIn()
        main()
        // The favourites are set directly on the stub's account, so the list shows images 2 and 5
        // without going through preview.
        server.account("demo").favourites.addAll(listOf(2, 5))
        val controller = Robolectric.buildActivity(FavoriteActivity::class.java).setup()
        val grid = controller.get().view<RecyclerView>(R.id.recycler_view_my_favorite)
        idleUntil("favourites") { grid.adapter!!.itemCount == 2 }
        grid.getChildAt(0).findViewById<View>(R.id.image_template).performClick()
        // Opening a tile from the favourites list marks the preview with collection set to true.
        assertTrue(nextStarted()!!.getBooleanExtra("collection", false))
        server.account("demo").favourites.remove(2)
        // Pausing and resuming reloads the list, so removing image 2 on the server leaves one
        // item.
        controller.pause().resume()
        idleUntil("reload") { grid.adapter!!.itemCount == 1 }
        // An empty body is read as no favourites, which leaves zero items.
        server.answerNext("/collection", 200, "")
        controller.pause().resume()
        idleUntil("none") { grid.adapter!!.itemCount == 0 }
    }

    @Test
    fun favouritesFailureShowsTheServerText() {
        signIn()
        // Logs the token out on the server directly. The app still holds a user whose session the
        // server no longer accepts, and the list must show the server's reply text.
        val signedOutElsewhere = okhttp3.Request.Builder().url(server.url + "/logout").header("Cookie", "_bj=" + TaltelorApplication.user!!.token).build()
        okhttp3.OkHttpClient().newCall(signedOutElsewhere).execute().close()
        launch(FavoriteActivity::class.java)
        idleUntil("toast") { toast() == "请先登录" }
    }

    @Test
    fun templatesTabShowsDynamicTemplatesAndOpensTheEditor() {
        val main = launch(MainActivity::class.java)
        val diy = tab(main, R.id.navigation_menu_diy, com.taltelor.app.ui.fragment.DiyFragment::class.java)
        val list = diy.view!!.findViewById<RecyclerView>(R.id.diy_recycler_view)
        // Waits for both the adapter count and the laid-out children, since the clicks below need
        // the views of rows 0 and 1.
        idleUntil("templates") { list.adapter!!.itemCount == 3 && list.childCount == 3 }
        // Row 0 is the search entry. Row 1 is the first template, which opens the editor with id 1
        // and template set to true.
        list.getChildAt(0).findViewById<View>(R.id.layout_diy_search).performClick()
        assertEquals(SearchActivity::class.java.name, nextStarted()!!.component!!.className)
        list.getChildAt(1).findViewById<View>(R.id.image_template).performClick()
        val paint = nextStarted()!!
        assertEquals(PaintActivity::class.java.name, paint.component!!.className)
        assertEquals(1 to true, paint.getIntExtra("id", 0) to paint.getBooleanExtra("template", false))
        assertEquals(HttpClient.resource("/template/1.gif"), paint.getStringExtra("url"))
    }

    @Test
    fun bbsTabListsArticlesAndOpensThem() {
        val main = launch(MainActivity::class.java)
        val web = tab(main, R.id.navigation_menu_web, WebFragment::class.java)
        val grid = web.view!!.findViewById<RecyclerView>(R.id.web_view_recycler)
        idleUntil("articles") { grid.adapter!!.itemCount == 2 && grid.childCount == 2 }
        // Reaching the end of the articles, with two idle callbacks, sends exactly one more
        // request to /article.
        assertOneRequest("/article") { scrollToEnd(web, grid, 2) }
        val tile = grid.getChildAt(0)
        assertEquals("表情包制作入门", tile.findViewById<TextView>(R.id.bbs_item_title).text)
        assertEquals("12", tile.findViewById<TextView>(R.id.bbs_item_thump).text)
        tile.findViewById<View>(R.id.bbs_item_image).performClick()
        val page = nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("path")!!.endsWith("/app/article/a1/detail.html"))
        assertTrue(page.getBooleanExtra("hideBar", false))
        // The floating button needs a user. Signed out, it opens LoginActivity; signed in, it
        // opens a page whose path carries the user's token.
        web.view!!.findViewById<View>(R.id.fab_web_up_arrow).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        signIn()
        web.view!!.findViewById<View>(R.id.fab_web_up_arrow).performClick()
        assertTrue(nextStarted()!!.getStringExtra("path")!!.contains("token=" + TaltelorApplication.user!!.token))
        (web as WebFragment).goto_("/app/x.html")
        assertEquals("/app/x.html", nextStarted()!!.getStringExtra("path"))
    }

    @Test
    fun bbsTabShowsTheWebViewWhenTheSettingIsSet() {
        // With ANDROID_TYPE set to WEB, the tab shows its WebView and hides the native list
        // layout.
        server.settings["ANDROID_TYPE"] = "WEB"
        val main = launch(MainActivity::class.java)
        val web = tab(main, R.id.navigation_menu_web, WebFragment::class.java)
        val view = web.view!!.findViewById<WebView>(R.id.web_view)
        idleUntil("web view") { view.visibility == View.VISIBLE }
        assertEquals(View.GONE, web.view!!.findViewById<View>(R.id.web_view_layout).visibility)
    }

    @Test
    fun myPostsListDraftsWithStatusOrShowTheEmptyTip() {
        signIn()
        val drafts = launch(MyBbsActivity::class.java, "type" to "draft", "name" to "草稿箱")
        assertEquals("草稿箱", drafts.view<TextView>(R.id.my_bbs_title).text)
        val grid = drafts.view<RecyclerView>(R.id.my_bbs_recycler)
        idleUntil("drafts") { grid.childCount == 1 }
        assertOneRequest("/user/article") { scrollToEnd(drafts, grid, 2) }
        assertEquals("草稿", grid.getChildAt(0).findViewById<TextView>(R.id.bbs_item_status_text).text)
        assertEquals("2026-12-01", grid.getChildAt(0).findViewById<TextView>(R.id.bbs_item_status_date).text)
        grid.getChildAt(0).findViewById<View>(R.id.bbs_item_image).performClick()
        // A draft opens its detail page with type=draft appended.
        assertTrue(nextStarted()!!.getStringExtra("path")!!.endsWith("/app/article/a3/detail.html?type=draft"))

        TaltelorApplication.user = null
        signIn("guest", "guest123")
        val none = launch(MyBbsActivity::class.java, "type" to "draft", "name" to "草稿箱")
        idleUntil("tip") { none.view<View>(R.id.tip_my_bbs).visibility == View.VISIBLE }
        // An account with no drafts shows the tip and leaves the list empty.
        assertFalse(none.view<RecyclerView>(R.id.my_bbs_recycler).adapter!!.itemCount > 0)

        // A failed request ends the wait.
        server.answerNext("/user/article", 500, "出错了")
        val before = server.requests("/user/article")
        launch(MyBbsActivity::class.java, "type" to "draft", "name" to "草稿箱")
        afterRequests("/user/article", before + 1)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}

/** A plain GET, as the splash's prefetch hands its page to MainActivity. */
object HttpClientProbe {
    /**
     * A synchronous call made on the test thread, so unlike HttpClient it needs no looper pumping.
     */
    fun get(url: String): String = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().body()!!.string()
}
