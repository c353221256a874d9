package com.app.friendzone.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R
import com.app.friendzone.utils.Constants

/**
 * Shows the terms and privacy policy page inside the app.
 */
class BrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        findViewById<WebView>(R.id.webView).apply {
            // Links the page opens stay in this view.
            webViewClient = WebViewClient()
            loadUrl(Constants().URL_PRIVACY_POLICY)
        }
    }
}
