package com.evlenor.obdscanner.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.evlenor.obdscanner.R

/**
 * Tela "Novidades".
 *
 * O conteúdo vem de `novidades.html` nos assets do app.
 * JavaScript e DOM storage ficam desativados (a pagina eh documento estatico).
 */
class WhatsNewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whats_new)

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        val webView = findViewById<WebView>(R.id.webView)

        btnBack.setOnClickListener { finish() }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = false
        webView.settings.domStorageEnabled = false
        // The hex literal exceeds Int range and is typed Long. toInt keeps its low 32 bits as the
        // ARGB color.
        webView.setBackgroundColor(0xFF121212.toInt())
        webView.loadUrl("file:///android_asset/novidades.html")
    }
}
