/*
 * Shows a web page inside a titled screen; the WebView is built in code and placed in the layout's
 * fl_web frame.
 */
package cn.kt.baselib.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page at the "url" extra under the "title" extra.
 */
class WebViewActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(cn.kt.baselib.R.layout.activity_web)
        findViewById<android.widget.FrameLayout>(cn.kt.baselib.R.id.fl_web).addView(webView)
        // The title setter also updates the title bar's text view.
        title = intent.getStringExtra("title") ?: ""
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links opening inside this WebView instead of an outside
        // browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
