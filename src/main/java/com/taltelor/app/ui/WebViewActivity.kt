/*
 * Shows one web page, with a loading dialog until the page first reports progress. onCreate resets
 * the WebView's session cookies, sets the token cookie, resolves the path extra to a full URL and
 * appends source=android. It adds the token to the URL only for taltelor.com hosts. File inputs on
 * the page go through onShowFileChooser, which keeps the page's callback until onActivityResult
 * answers it. Destroying the activity asks the application to refresh the token.
 */
package com.taltelor.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.view.CustomDialog

class WebViewActivity : AppCompatActivity() {
    private var waitDialog: AlertDialog? = null
    private var webView: WebView? = null
    private var filePaths: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val path = intent.getStringExtra("path")
        // Without a path there is nothing to load, so the activity closes before the dialog or
        // WebView is set up.
        if (path == null) {
            Toast.makeText(this, "页面不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        waitDialog = CustomDialog.loading(this, "wait.json").create()
        waitDialog?.setCanceledOnTouchOutside(false)
        waitDialog?.show()
        val webViewTitle = findViewById<TextView>(R.id.web_view_title)
        webViewTitle.text = intent.getStringExtra("title") ?: ""
        val hideBar = intent.getBooleanExtra("hideBar", false)
        if (hideBar) {
            findViewById<View>(R.id.toolbar_web).visibility = View.GONE
        }
        val cookieManager = CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)
        // Session cookies from an earlier page are dropped before the token cookie is written, so
        // a page does not keep an earlier session's cookies.
        cookieManager.removeSessionCookies(null)
        cookieManager.flush()

        // With no signed-in user the template still runs, and the value reads _bj=null.
        cookieManager.setCookie(".taltelor.com", "_bj=${TaltelorApplication.user?.token}")

        webView = findViewById<WebView>(R.id.recharge_webView)
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Any progress event, even the first partial one, closes the dialog; later calls
                // dismiss an already closed dialog.
                waitDialog?.dismiss()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                paths: ValueCallback<Array<Uri>>?,
                chooser: FileChooserParams?
            ): Boolean {
                filePaths = paths
                val intent = chooser?.createIntent()
                if (intent != null) {
                    startActivityForResult(intent, 1)
                }
                // Returning true tells the WebView the app will answer paths itself, which
                // onActivityResult does.
                return true
            }
        }
        webView?.settings?.javaScriptEnabled = true
        // A path that already has a query gets &, so a.html?x=1 becomes a.html?x=1&source=android.
        val separator = if (path.contains("?")) "&" else "?"
        if (path.startsWith("http")){
            if (isOwnHost(path)) {
                webView?.loadUrl("$path${separator}source=android&token=${TaltelorApplication.user?.token}");
            } else {
                webView?.loadUrl("$path${separator}source=android")
            }
        }else{
            webView?.loadUrl("${HttpClient.domain(path)}${separator}source=android")
        }
        webView?.addJavascriptInterface(this, "taltelor")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (null == filePaths) {
                return
            }
            // A cancelled or empty pick answers null, so the page's file input can ask again.
            filePaths?.onReceiveValue(data?.dataString?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(Uri.parse(it)) })
            // Cleared so a later result with code 1 cannot answer the same callback twice.
            filePaths = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        TaltelorApplication.refreshToken()
    }

    fun clickBack(v: View) {
        finish()
    }

    private fun isOwnHost(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.lowercase() ?: return false
        // The leading dot keeps nottaltelor.com and a.taltelor.com.example from matching, while
        // the first test still allows taltelor.com itself.
        return host == "taltelor.com" || host.endsWith(".taltelor.com")
    }
}
