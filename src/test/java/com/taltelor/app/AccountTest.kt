/*
 * Drives the account screens end to end under Robolectric against server: sign-in, the My tab,
 * settings, avatar upload, daily reward, recharge, version checks, the web page and crash logging.
 * Each test starts activities, taps views and waits with idleUntil or afterRequests for
 * asynchronous replies. It then checks both the screen and the account state held by server.
 * MainActivity comes from one lazily built controller, so main() reuses the same activity when a
 * test picks tabs more than once.
 */
package com.taltelor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taltelor.app.ui.LoginActivity
import com.taltelor.app.ui.MainActivity
import com.taltelor.app.ui.RechargeActivity
import com.taltelor.app.ui.WebViewActivity
import com.taltelor.app.ui.user.MyBbsActivity
import com.taltelor.app.ui.user.SettingActivity
import java.io.File
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {

    /**
     * Built and set up on first use only. JUnit makes a new test instance per method, so each test
     * gets its own MainActivity.
     */
    private val mainController by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    private fun main(tab: Int): MainActivity {
        val main = mainController.get()
        // Setting selectedItemId runs the same listener as a tap on that tab.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
        idleUntil("tab") { main.supportFragmentManager.fragments.size >= 2 }
        return main
    }

    @Test
    fun signInChecksInputShowsServerErrorAndStoresUser() {
        val login = launch(LoginActivity::class.java)
        // Empty fields are caught in order: first the account, then, with an account typed, the
        // password.
        login.clickLogin(View(login))
        assertEquals("请输入账号", toast())
        login.view<EditText>(R.id.text_edit_login_code).setText("demo")
        login.clickLogin(View(login))
        assertEquals("请输入密码", toast())

        login.view<EditText>(R.id.text_edit_login_password).setText("wrong")
        login.clickLogin(View(login))
        // A wrong password shows the server's error and leaves no user signed in.
        idleUntil("error") { toast() == "账号或密码错误" }
        assertNull(TaltelorApplication.user)

        // The receiver is registered only now, so the count covers just the successful attempt;
        // exactly one login broadcast is expected.
        var broadcasts = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context?, i: Intent?) { broadcasts++ }
        }, android.content.IntentFilter("com.taltelor.app.ACTION_USER_LOGIN"))
        login.view<EditText>(R.id.text_edit_login_password).setText("demo123")
        login.clickLogin(View(login))
        // A successful login finishes the login screen, with the nickname taken from the server's
        // account.
        idleUntil("login") { login.isFinishing }
        assertEquals("小逗", TaltelorApplication.user!!.nickname)
        assertEquals(1, broadcasts)

        // The My tab of the shared main activity then shows the signed-in nickname and makes its
        // row visible.
        val my = main(R.id.navigation_menu_my)
        idleUntil("nickname") { my.view<TextView>(R.id.text_view_user_name).text == "小逗" }
        assertEquals(View.VISIBLE, my.view<View>(R.id.linear_layout_nickname).visibility)
    }

    @Test
    fun registerLinkOpensTheRegisterPage() {
        val login = launch(LoginActivity::class.java)
        login.view<View>(R.id.text_view_register).performClick()
        // The register link opens WebViewActivity with a relative path, which that activity joins
        // to the server address.
        val page = nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("/app/register.html", page.getStringExtra("path"))
    }

    @Test
    fun myPageSignedOutAsksForLogin() {
        val my = main(R.id.navigation_menu_my)
        assertEquals(View.VISIBLE, my.view<View>(R.id.linear_layout_login).visibility)
        assertEquals(View.INVISIBLE, my.view<View>(R.id.linear_layout_nickname).visibility)
        // Each of these four entries, tapped while signed out, starts LoginActivity instead of its
        // own screen.
        for (id in listOf(R.id.btn_bbs_post, R.id.layout_my_favour, R.id.layout_my_brush, R.id.linear_layout_recharge)) {
            my.view<View>(id).performClick()
            assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        }
    }

    @Test
    fun myPageShowsCoinsVipRowAndOpensScreens() {
        signIn()
        // The 120 coins granted on the server must appear as the tab's coin text once its data
        // loads.
        server.grantCoins("demo", 120)
        val my = main(R.id.navigation_menu_my)
        idleUntil("coins") { my.view<TextView>(R.id.text_view_user_desc).text == "逗币:120" }
        assertEquals("成为VIP", my.view<TextView>(R.id.text_view_vip_date).text)
        my.view<View>(R.id.linear_layout_recharge).performClick()
        assertEquals(RechargeActivity::class.java.name, nextStarted()!!.component!!.className)
        my.view<View>(R.id.text_view_user_help).performClick()
        assertEquals("/app/overview.html", nextStarted()!!.getStringExtra("path"))
        my.view<View>(R.id.btn_bbs_thump).performClick()
        val bbs = nextStarted()!!
        assertEquals(MyBbsActivity::class.java.name, bbs.component!!.className)
        assertEquals("thump" to "我的点赞", bbs.getStringExtra("type") to bbs.getStringExtra("name"))

        // pause().resume() runs the activity's resume path again. After it, the VIP row must show
        // the new expiry and the VIP badge must be visible.
        server.setExpire("demo", LocalDateTime.of(2031, 5, 1, 12, 0))
        mainController.pause().resume()
        idleUntil("vip") { my.view<TextView>(R.id.text_view_vip_date).text == "VIP：2031-05-01" }
        assertEquals(View.VISIBLE, my.view<ImageView>(R.id.image_view_vip).visibility)
    }

    @Test
    fun settingsChangeNicknameAndLogOut() {
        signIn()
        main(R.id.navigation_menu_my)
        val settings = launch(SettingActivity::class.java)
        // The version shown is 1.2.0, the same installed version the version checks below compare
        // with.
        assertEquals("1.2.0", settings.view<TextView>(R.id.text_setting_version).text)
        settings.view<View>(R.id.txt_user_setting_name).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // A blank nickname keeps the dialog open. A non-blank one closes it and is saved both on
        // the server and in the local user.
        dialog.findViewById<EditText>(R.id.edit_dialog_content).setText("")
        dialog.findViewById<View>(R.id.layout_edit_user_dialog_ok).performClick()
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.edit_dialog_content).setText("大逗")
        dialog.findViewById<View>(R.id.layout_edit_user_dialog_ok).performClick()
        assertFalse(dialog.isShowing)
        idleUntil("nickname") { settings.view<TextView>(R.id.txt_user_setting_name).text == "大逗" }
        assertEquals("大逗", server.account("demo").nickname)
        assertEquals("大逗", TaltelorApplication.user!!.nickname)

        settings.view<View>(R.id.layout_setting_vip).performClick()
        assertEquals("/user/record.html", nextStarted()!!.getStringExtra("path"))
        // The token is read before logout, since logout sets the user to null.
        val token = TaltelorApplication.user!!.token
        settings.view<View>(R.id.layout_setting_logout).performClick()
        assertTrue(settings.isFinishing)
        assertNull(TaltelorApplication.user)
        // Logout must also reach the server, which then no longer treats the old token as signed
        // in.
        idleUntil("logout") { !server.isSignedIn(token!!) }
    }

    @Test
    fun settingsSignedOutAskForLogin() {
        val settings = launch(SettingActivity::class.java)
        // Signed out, a coin action asks for login by toast, and the logout row is hidden.
        settings.view<View>(R.id.layout_setting_score).performClick()
        assertEquals("请先登录", toast())
        assertEquals(View.GONE, settings.view<View>(R.id.layout_setting_logout).visibility)
    }

    @Test
    fun avatarFromTheAlbumIsUploadedUnlessTooLarge() {
        signIn()
        main(R.id.navigation_menu_my)
        // Read permission is granted up front so the tap goes straight to the album picker.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val settings = launch(SettingActivity::class.java)
        settings.view<View>(R.id.img_user_setting_header).performClick()
        val pick = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The picked image holds the same bytes as the server's /images/4.png, so the upload can
        // be compared byte for byte.
        val picture = File(app.cacheDir, "a.png").apply { writeBytes(server.file("/images/4.png")!!) }
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The header changes from the default once the upload reply arrives. The new path must
        // match the server's account and hold the picked bytes.
        idleUntil("upload") { TaltelorApplication.user!!.header != "/header/default.png" }
        val header = TaltelorApplication.user!!.header!!
        assertEquals(server.account("demo").header, header)
        assertTrue(server.file(header)!!.contentEquals(picture.readBytes()))

        // 4 * 1024 * 1024 + 1 is 4194305 bytes, one byte over 4 MiB, and it is refused with a
        // toast.
        val large = File(app.cacheDir, "b.png").apply { writeBytes(ByteArray(4 * 1024 * 1024 + 1)) }
        settings.view<View>(R.id.img_user_setting_header).performClick()
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(large)))
        assertEquals("图片太大", toast())

        // An upload answered without a body keeps the header.
        server.answerNext("/user/header", 200, "")
        settings.view<View>(R.id.img_user_setting_header).performClick()
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Waits for the second request to /user/header before checking that the header is
        // unchanged.
        afterRequests("/user/header", 2)
        assertEquals(header, TaltelorApplication.user!!.header)
    }

    @Test
    fun dailyRewardSignsOnceAndAddsCoins() {
        val signedOut = launch(MainActivity::class.java)
        idleUntil("header") { signedOut.findViewById<View>(R.id.layout_sign) != null }
        // Signed out, the sign-in tile sends the user to login.
        signedOut.view<View>(R.id.layout_sign).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)

        signIn()
        val main = launch(MainActivity::class.java)
        // The reward row must load before tapping: tile 0 shows +5 and tile 6 shows +30.
        idleUntil("rewards") { main.findViewById<TextView>(R.id.text_icon_value6)?.text == "+30" }
        assertEquals("+5", main.view<TextView>(R.id.text_icon_value0).text)
        main.view<View>(R.id.layout_sign).performClick()
        // One tap signs in for the day. The tile hides, the dialog reports 5 coins, and the server
        // records score 5 and one sign.
        idleUntil("signed") { main.view<View>(R.id.layout_sign).visibility == View.INVISIBLE }
        assertEquals("逗币+5", dialogView().findViewById<TextView>(R.id.text_score).text)
        assertEquals(5, server.account("demo").score)
        assertEquals(1, server.account("demo").signCount)
    }

    /** Signed in, from the My tab as a user gets there, with the products and the coins loaded. */
    private fun openRecharge(): RechargeActivity {
        // The two waits below make sure the product titles and the coin count are on screen before
        // a test taps anything.
        signIn()
        main(R.id.navigation_menu_my)
        val recharge = launch(RechargeActivity::class.java)
        idleUntil("products") { recharge.view<TextView>(R.id.txt_recharge_title3).text == "VIP 1年" }
        idleUntil("coins") { recharge.view<TextView>(R.id.txt_recharge_score).text.isNotEmpty() }
        return recharge
    }

    @Test
    fun rechargeExchangesCoinsOnlyWhenEnough() {
        val recharge = openRecharge()
        // txt_recharge_amount2 first shows a price in yuan; after coins are chosen as payment it
        // shows a coin price.
        assertEquals("¥12.9", recharge.view<TextView>(R.id.txt_recharge_amount2).text.toString())
        assertEquals("可用：0", recharge.view<TextView>(R.id.txt_recharge_score).text)
        recharge.view<View>(R.id.btn_recharge_score).performClick()
        assertEquals("1500逗币", recharge.view<TextView>(R.id.txt_recharge_amount2).text.toString())
        recharge.view<View>(R.id.linear_layout_recharge0).performClick()
        // With 0 coins the exchange is refused with a toast, and no expiry is written on the
        // server.
        recharge.recharge(View(recharge))
        assertEquals("逗币不足～", toast())
        assertNull(server.account("demo").expire)

        // After 300 coins are granted, exchanging tile 0 leaves 0. That tile therefore costs 300
        // coins, and it sets an expiry more than 29 days ahead.
        server.grantCoins("demo", 300)
        // The coins may come as a JSON number.
        server.answerNext("/user/expire", 200, "{\"score\":300}")
        // A new screen is launched so the coin count is loaded again from the server.
        val again = launch(RechargeActivity::class.java)
        idleUntil("coins") { again.view<TextView>(R.id.txt_recharge_score).text == "可用：300" && again.view<TextView>(R.id.txt_recharge_title3).text == "VIP 1年" }
        again.view<View>(R.id.btn_recharge_score).performClick()
        again.view<View>(R.id.linear_layout_recharge0).performClick()
        again.recharge(View(again))
        idleUntil("exchange") { toast() == "兑换成功" }
        assertEquals(0, server.account("demo").score)
        assertTrue(server.account("demo").expire!!.isAfter(LocalDateTime.now().plusDays(29)))

        // The screen still shows 300, so a second tap goes to the server, which refuses it.
        again.recharge(View(again))
        idleUntil("refused") { toast() == "出错了～" }
    }

    @Test
    fun wechatOrderGoesToTheSdkAndStaysUnpaid() {
        // Without products, choosing a payment or a tile orders nothing.
        signIn()
        // An empty product list is answered once, and afterRequests waits for it before the taps.
        server.answerNext("/products", 200, "[]")
        val none = launch(RechargeActivity::class.java)
        afterRequests("/products", 1)
        none.view<View>(R.id.btn_recharge_wechat).performClick()
        none.view<View>(R.id.linear_layout_recharge0).performClick()
        none.recharge(View(none))
        // The second screen loads the real products, and recharge with its default selection
        // places order M6. orders[0] being M6 shows that the empty screen placed none.
        val recharge = openRecharge()
        recharge.recharge(View(recharge))
        idleUntil("order") { server.orders.isNotEmpty() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("M6", server.orders[0].product)
        // Placing the order grants no VIP yet.
        assertNull(server.account("demo").expire)
        // A local broadcast with code 0, as the payment result, produces the success toast.
        LocalBroadcastManager.getInstance(recharge).sendBroadcast(Intent("com.taltelor.app.ACTION_WECHAT_PAY").putExtra("code", 0))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("支付成功", toast())
    }

    @Test
    fun versionCheckShowsUpdateForcedUpdateOrNotice() {
        // 1.1.5 is older than the installed 1.2.0, though its last part is higher.
        server.version = mapOf("version" to "1.1.5", "min" to "1.1.5")
        launch(MainActivity::class.java)
        afterRequests("/app/version", 1)
        // No shown dialog has an update title, so no update prompt appeared.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.text_update_title) != null })

        // A newer version above the minimum gives the optional prompt, which shows the old and new
        // versions.
        server.version = mapOf("version" to "1.3.0", "min" to "1.0.0", "desc" to "新功能")
        launch(MainActivity::class.java)
        idleUntil("update") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text_update_title) != null }
        assertEquals("发现新版本", dialogView().findViewById<TextView>(R.id.text_update_title).text)
        assertEquals("1.2.0 -> 1.3.0", dialogView().findViewById<TextView>(R.id.text_update_version).text)

        // Reset so that getLatestDialog returns only dialogs shown from here on.
        ShadowDialog.reset()
        // A minimum above the installed version forces the update: there is no close button, and
        // back does not dismiss it.
        server.version = mapOf("version" to "2.0.0", "min" to "2.0.0")
        launch(MainActivity::class.java)
        idleUntil("forced") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text_update_title) != null }
        assertEquals("版本过低", dialogView().findViewById<TextView>(R.id.text_update_title).text)
        assertEquals(View.GONE, dialogView().findViewById<View>(R.id.image_close_update_dialog).visibility)
        ShadowDialog.getLatestDialog().onBackPressed()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        ShadowDialog.reset()
        // A reply with only a notice shows it in a plain message dialog.
        server.version = mapOf("notice" to "系统维护")
        launch(MainActivity::class.java)
        idleUntil("notice") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text_normal_dialog_msg) != null }
        assertEquals("系统维护", dialogView().findViewById<TextView>(R.id.text_normal_dialog_msg).text)
    }

    @Test
    fun updateAsksForInstallPermissionThenDownloadsAndInstalls() {
        server.version = mapOf("version" to "1.3.0", "min" to "1.0.0")
        val main = launch(MainActivity::class.java)
        idleUntil("update") { ShadowDialog.getLatestDialog() != null }
        // Tapping update without install permission first opens the system settings for unknown
        // sources.
        dialogView().findViewById<View>(R.id.layout_close_update_dialog).performClick()
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted and settings return, the APK is downloaded and handed to
        // the installer.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)
        var install: Intent? = null
        idleUntil("install") { install = nextStarted(); install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is written to the external cache's images folder, the same path
        // StorageUtil.getTempFile uses, and must be the only .apk there. Its version.txt entry
        // shows the 1.3.0 file was fetched.
        val apk = File(app.externalCacheDir, "images").listFiles()!!.single { it.name.endsWith(".apk") }
        java.util.zip.ZipFile(apk).use { assertEquals("1.3.0", String(it.getInputStream(it.getEntry("version.txt")).readBytes())) }
    }

    @Test
    fun webPageAddsTokenForOwnHostOnlyAndRefreshesOnClose() {
        signIn()
        val token = TaltelorApplication.user!!.token
        val own = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
            .putExtra("path", "https://www.taltelor.com/app/a.html").putExtra("title", "标题").putExtra("hideBar", true)).setup()
        assertEquals("标题", own.get().view<TextView>(R.id.web_view_title).text)
        assertEquals(View.GONE, own.get().view<View>(R.id.toolbar_web).visibility)
        val loaded = shadowOf(own.get().view<android.webkit.WebView>(R.id.recharge_webView)).lastLoadedUrl
        // On taltelor.com the token is added after source=android.
        assertEquals("https://www.taltelor.com/app/a.html?source=android&token=$token", loaded)

        val other = launch(WebViewActivity::class.java, "path" to "https://www.taltelor.com.evil.example/a.html?x=1")
        assertEquals("https://www.taltelor.com.evil.example/a.html?x=1&source=android",
            shadowOf(other.view<android.webkit.WebView>(R.id.recharge_webView)).lastLoadedUrl)
        val relative = launch(WebViewActivity::class.java, "path" to "/agreement.html")
        // A relative path is joined to the server URL.
        assertEquals("${server.url}/agreement.html?source=android", shadowOf(relative.view<android.webkit.WebView>(R.id.recharge_webView)).lastLoadedUrl)

        // A cancelled pick, and one with no file, answer the page's file input with none.
        val client = shadowOf(own.get().view<android.webkit.WebView>(R.id.recharge_webView)).webChromeClient!!
        val params = object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            // The value starts as an empty array, so null afterwards shows onReceiveValue was
            // called with null.
            var chosen: Array<Uri>? = emptyArray()
            client.onShowFileChooser(null, { chosen = it }, params)
            shadowOf(own.get()).receiveResult(shadowOf(own.get()).nextStartedActivityForResult.intent, result, null)
            assertNull(chosen)
        }

        // clickBack only finishes the activity; the token refresh request is counted after
        // destroy, and exactly one more is expected.
        val before = server.requests("/refresh/token")
        own.get().clickBack(View(app))
        own.pause().stop().destroy()
        idleUntil("refresh") { server.requests("/refresh/token") == before + 1 }
    }

    @Test
    fun crashInBackgroundThreadIsLogged() {
        val thread = Thread { throw IllegalStateException("boom in background") }
        // Without its own handler the thread falls back to the default uncaught-exception handler.
        // That handler must write a .log file in the images cache folder.
        thread.uncaughtExceptionHandler = null
        thread.start()
        thread.join()
        val log = File(app.externalCacheDir, "images").listFiles()!!.single { it.name.endsWith(".log") }
        assertTrue(log.readText().contains("IllegalStateException: boom in background"))
    }
}
