/*
 * Displays the bundled privacy policy from app assets in a full-screen WebView with JavaScript
 * off; setting a default WebViewClient keeps link loads inside this view.
 */
package com.torvarex

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "隐私政策"
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = false
        webView.loadUrl("file:///android_asset/privacy.html")
        setContentView(webView)
    }
}
