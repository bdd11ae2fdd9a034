/*
 * Shows a recommendation web page in a fragment: the layout is inflated, its WebView gets
 * JavaScript enabled, then loads an address built by HttpClient.domain.
 */
package com.taltelor.app.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient

class RecommendFragment : Fragment() {
    /**
     * Null until onCreateView assigns it.
     */
    var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment framework.
        val v = inflater.inflate(R.layout.fragment_recommend, container, false)
        // Throws if the layout lacks this id or it is not a WebView.
        webView = v.findViewById(R.id.web_view)
        // Set before loadUrl so scripts run on the first load.
        webView!!.settings.javaScriptEnabled = true
        webView!!.loadUrl(HttpClient.domain("/recommend.html?source=android"))
        return v
    }
}
