/*
 * Shows a single URL in a WebView under a title bar with back and close controls. onCreate must
 * set the layout before the synthetic views are touched, and it must fill url before loadUrl. The
 * WebView clients forward page progress, start, finish and error events to the activity. The
 * activity then updates the title and progress bar, and shows the close icon only while there is
 * history to go back through. Back navigation walks the WebView history before leaving.
 */
package com.velrito.turnover.ui.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.velrito.turnover.R
import com.velrito.turnover.ui.basic.BaseActivity

import kotlinx.android.synthetic.main.activity_web.*

/**
 * 内加载网页
 */
open class WebActivity : BaseActivity() {

    companion object {
        const val WEB_URL = "web_url"

        fun launch(context: Context, url: String) {
            val i = Intent(context, WebActivity::class.java)
            i.putExtra(WEB_URL, url)
            // NEW_TASK allows launching from a non-activity context.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(i)
        }
    }

    lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        initData()
        initTitleBar()
        initListener()
        initWebView()
        webview.loadUrl(url)
    }

    fun initData() {
        // A missing extra yields an empty url rather than leaving the lateinit unset.
        url = intent.getStringExtra(WEB_URL) ?: ""
    }

    fun initTitleBar() {
        // Long page titles stay on one line and are cut with an ellipsis after about 10 ems.
        tb_title.setLines(1)
        tb_title.maxEms = 10
        tb_title.ellipsize = TextUtils.TruncateAt.END
    }

    fun initListener() {
        // The left button steps back through page history and closes only at the first page; the
        // close icon exits at once.
        title_bar.setLeftClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (webview.canGoBack()) {
                    webview.goBack()
                } else {
                    finish()
                }
            }
        })
        iv_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    fun initWebView() {
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webview.settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            databaseEnabled = true
            setAppCacheEnabled(true)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            allowFileAccess = true
            loadsImagesAutomatically = true
            // A wide viewport with overview mode scales the page to fit the width.
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            loadWithOverviewMode = true
            // HTTPS pages won't load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Both clients call the base handler, then the activity's method of the same name.
        webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                this@WebActivity.onProgressChanged(view, newProgress)
            }
        }
        webview.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                this@WebActivity.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                this@WebActivity.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                this@WebActivity.onReceivedError(view, request, error)
            }
        }
    }

    fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The title follows the page title on every progress tick, and is blank when there is
        // none.
        title_bar.setTitleText(view?.title ?: "")
        // At 100 the bar goes back to 0, so a finished load shows no progress.
        progress.progress = if (newProgress == 100) 0 else newProgress
    }

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        checkCloseIconIsAvailable()
    }

    fun onPageFinished(view: WebView?, url: String?) {
        progress.progress = 0
        checkCloseIconIsAvailable()
    }

    fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        checkCloseIconIsAvailable()
    }

    // Called on page start, finish and error so the icon tracks changes in history.
    fun checkCloseIconIsAvailable() {
        if (webview.canGoBack()) iv_close.visibility = View.VISIBLE
        else
            iv_close.visibility = View.GONE
    }

    // System back mirrors the title bar's left button.
    override fun onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
