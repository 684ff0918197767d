/*
 * Shows a bundled HTML guide in a WebView on a screen whose back button closes it. The layout is
 * inflated through view binding, then the WebView gets JavaScript and DOM storage off, a plain
 * WebViewClient so pages open inside it, and a dark background.
 */
package com.evlenor.obdscanner.ui

import android.os.Bundle
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.databinding.ActivityDiagnosticGuideBinding

/**
 * Muestra la guía de diagnóstico desde assets/.
 */
class DiagnosticGuideActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDiagnosticGuideBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be assigned before setContentView and the view setup below, because
        // reading an unset lateinit field throws.
        binding = ActivityDiagnosticGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        binding.webView.apply {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = false
            settings.domStorageEnabled = false
            setBackgroundColor(ContextCompat.getColor(this@DiagnosticGuideActivity, R.color.dark_background))
            // Carga desde assets/
            loadUrl("file:///android_asset/diagnostico_completo.html")
        }
    }
}
