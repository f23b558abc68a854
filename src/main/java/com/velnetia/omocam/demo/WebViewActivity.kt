package com.velnetia.omocam.demo

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.velnetia.omocam.R

/**
 * Shows the page named by the "url" extra, titled with the "name" extra.
 */
class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        findViewById<TextView>(R.id.webview_title).text = intent.getStringExtra("name")
        findViewById<ImageView>(R.id.webview_back).setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.webview)
        // Links stay inside this page instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
