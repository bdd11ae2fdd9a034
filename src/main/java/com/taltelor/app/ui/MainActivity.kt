/*
 * Hosts four bottom-navigation tabs as fragments and runs an in-app update flow. On creation it
 * shows the home tab and requests /app/version. The reply is posted to the main-looper handler as
 * message 1, which either shows a notice or compares versions through checkUpdate. Accepting the
 * update dialog leads to initApk, which may first open the unknown-sources settings page and
 * resume in onActivityResult; autoUpdate then downloads the package and posts message 0 to open
 * the installer. newVersion and latest carry the chosen version from the version check to the
 * download.
 */
package com.taltelor.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentTransaction
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.StorageUtil
import com.taltelor.app.ui.fragment.DiyFragment
import com.taltelor.app.ui.fragment.HomeFragment
import com.taltelor.app.ui.fragment.MyFragment
import com.taltelor.app.ui.fragment.WebFragment
import com.taltelor.app.ui.view.CustomDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.common.io.Files
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Time of the last back press that showed the exit toast; 0 means the first press always shows
     * it.
     */
    private var exitTime: Long = 0
    /**
     * Each tab fragment is created on first selection and then kept, so its state survives
     * switching tabs.
     */
    private var homeFragment: HomeFragment? = null
    private var diyFragment: DiyFragment? = null
    private var webFragment: WebFragment? = null
    private var myFragment: MyFragment? = null

    /**
     * Set by checkUpdate and read by autoUpdate when latest is null.
     */
    private var newVersion: String = ""

    /**
     * Becomes "latest" when the version reply has a "latest" key, and then takes priority over
     * newVersion in autoUpdate.
     */
    private var latest: String? = null

    private var navView: BottomNavigationView? = null

    /**
     * Bound to the main looper, so work sent from download and request callbacks runs on the UI
     * thread, where dialogs and startActivity are called.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // 打开安装文件
                0 -> {
                    val file = msg.obj as File
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Lets the installer read the content URI, which it could not open otherwise.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // The authority string must match the FileProvider declared for this package,
                    // or getUriForFile throws.
                    val contentUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "com.taltelor.app.fileprovider",
                        file
                    )
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                    startActivity(intent)
                }

                1 -> {
                    val type = object : TypeToken<Map<String, String>>() {}.type
                    // The reply must be a flat JSON object of string values; a null body was
                    // already turned into "{}" in onCreate.
                    val map: Map<String, String> = Gson().fromJson(msg.obj as String, type)
                    val currentVersion = packageManager.getPackageInfo(
                        packageName,
                        0
                    ).versionName

                    // 如果是最新版本 直接使用最新
                    if (map.containsKey("latest")) {
                        latest = "latest"
                    }

                    // A notice replaces the update check for this launch: checkUpdate is not
                    // called when "notice" is present.
                    if (map.containsKey("notice")) {
                        CustomDialog.normal(this@MainActivity, "公告", map["notice"] as String,
                            { d -> d.dismiss() },
                            { d -> d.dismiss() }
                        )
                    } else
                        checkUpdate(
                            currentVersion, map["version"], map["min"], map.getOrDefault("desc", "")
                        )
                }

                2 -> {
                    // Switches to the diy tab through the same path as a user tap.
                    navView?.menu?.findItem(R.id.navigation_menu_diy)?.let { checkItem(it) }
                }

                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        navView = findViewById(R.id.nav_view)
        navigationItemSelectedListener(navView!!)
        // Selects the home tab directly, because the listener only reacts to later taps.
        checkItem(navView!!.menu.findItem(R.id.navigation_menu_home))

        // Failed requests are dropped silently, so no notice or update dialog appears.
        HttpClient.get("/app/version", emptyMap(), { r ->
            if (!r.success) return@get
            val message = Message()
            message.what = 1
            message.obj = String(r.data ?: "{}".toByteArray())
            handler.sendMessage(message)
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the settings page opened in initApk; the download starts only if
        // that page returns RESULT_OK.
        if (RESULT_OK == resultCode && 1 == requestCode) {
            autoUpdate()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val currentTime = System.currentTimeMillis()
            // Two presses within 2000 ms exit: a press at t shows the toast, one at t+1500
            // finishes, one at t+2500 shows the toast again.
            if (currentTime - exitTime > 2000) {
                Toast.makeText(this@MainActivity, "再按一次退出", Toast.LENGTH_SHORT).show()
                exitTime = currentTime
            } else {
                finish()
            }
            // Returning true consumes the back key so the default handling does not also close the
            // activity.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 检查是否存在新版本
     */
    private fun checkUpdate(
        oldVersion: String,
        version: String?,
        min: String?,
        desc: String
    ) {
        newVersion = version ?: ""
        // Missing version or min are treated as 0.0.0, which is never newer than the installed
        // version.
        val oldVersionArray = oldVersion.split(".").map { it.toInt() }
        val versionArray = version?.split(".")?.map { it.toInt() } ?: listOf(0, 0, 0)
        val minArray = min?.split(".")?.map { it.toInt() } ?: listOf(0, 0, 0)

        var isUpdate = 0
        var isForceUpdate = false

        // A part counts only while every part before it is equal: 1.1.5 is older than 1.2.0.
        (0..2).forEach { i ->
            if (versionArray[i] > oldVersionArray[i] && isUpdate == 0 && versionArray.take(i) == oldVersionArray.take(i)) {
                isUpdate = 1
            }

            // The same prefix rule applied to min: if min is above the installed version, the
            // dialog is shown as forced.
            if (minArray[i] > oldVersionArray[i] && !isForceUpdate && minArray.take(i) == oldVersionArray.take(i)) {
                isForceUpdate = true
            }
        }

        if (isUpdate != 0 || isForceUpdate) {
            CustomDialog.update(
                this@MainActivity,
                desc,
                oldVersion,
                newVersion,
                isForceUpdate
            ) {
                // Runs when the user accepts the update dialog.
                initApk()
            }
        }
    }

    /**
     * 初始化下载
     */
    private fun initApk() {
        // 没有安装未知来源应用的权限时先跳转到设置页
        if (!packageManager.canRequestPackageInstalls()) {
            // The "package:" URI opens the settings page for this app only.
            val contentUri = Uri.parse("package:$packageName")
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    contentUri
                ), 1
            )
        } else {
            autoUpdate()
        }
    }

    /**
     * 开始下载
     */
    private fun autoUpdate() {
        // The "latest" marker from the version reply wins over the parsed version number.
        val version = latest ?: newVersion
        HttpClient.download(version) { r ->
            val data = r.data
            // A failed or empty download ends here with no message to the user.
            if (!r.success || data == null) return@download

            // 保存到本地
            val file = StorageUtil.getTempFile(
                this@MainActivity, ".apk"
            )
            // The bytes are written in full before the handler is told to open the file.
            Files.write(data, file)

            val message = Message()
            message.what = 0
            message.obj = file
            handler.sendMessage(message)
        }
    }

    /**
     * 初始化导航选择事件
     */
    private fun navigationItemSelectedListener(navView: BottomNavigationView) {
        navView.setOnNavigationItemSelectedListener { item: MenuItem ->
            checkItem(item)
            // Returning false keeps the view from marking the item itself; checkItem sets
            // isChecked.
            false
        }
    }

    /**
     * 判断菜单切换 显示内容
     */
    private fun checkItem(item: MenuItem) {
        val ft = supportFragmentManager.beginTransaction()
        // Hiding every existing fragment first leaves only the chosen one visible in the shared
        // container.
        hideAllFragment(ft)
        when (item.itemId) {
            R.id.navigation_menu_home -> {
                item.isChecked = true
                if (null == homeFragment) {
                    homeFragment =
                        HomeFragment(intent.getStringExtra("data"))
                    ft.add(
                        R.id.nav_host_fragment, homeFragment!!
                    )
                } else {
                    ft.show(homeFragment!!)
                }
            }

            R.id.navigation_menu_diy -> {
                item.isChecked = true
                if (null == diyFragment) {
                    diyFragment = DiyFragment()
                    ft.add(
                        R.id.nav_host_fragment, diyFragment!!
                    )
                } else {
                    ft.show(diyFragment!!)
                }
            }

            R.id.navigation_menu_web -> {
                item.isChecked = true
                if (null == webFragment) {
                    webFragment = WebFragment()
                    ft.add(R.id.nav_host_fragment, webFragment!!)
                } else {
                    ft.show(webFragment!!)
                }
            }

            R.id.navigation_menu_my -> {
                item.isChecked = true
                if (null == myFragment) {
                    myFragment = MyFragment()
                    ft.add(
                        R.id.nav_host_fragment, myFragment!!
                    )
                } else {
                    ft.show(myFragment!!)
                }
            }
        }
        // commit schedules the hide, add and show steps to run together as one transaction.
        ft.commit()
    }

    /**
     * 隐藏所有fragment
     */
    private fun hideAllFragment(ft: FragmentTransaction) {
        homeFragment?.let { ft.hide(it) }
        diyFragment?.let { ft.hide(it) }
        webFragment?.let { ft.hide(it) }
        myFragment?.let { ft.hide(it) }
    }
}
