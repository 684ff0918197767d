/*
 * Lets the user start a transmission-module read and share its transcript, laid out as a read
 * button, a summary line, a share button and a selectable monospace detail text. A tap launches
 * obdManager.readTransmission, and the transmissionBusy flow disables the read button while a read
 * runs. collectTransmission is handed the summary, share button and details to fill from the
 * manager. Sharing sends the transcript of the current transmission value through the system
 * chooser.
 */
package com.evlenor.obdscanner.ui.fragments

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.SuzukiOBDApp
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/**
 * Aba Câmbio: lê o módulo candidato a câmbio e compartilha a transcrição da última consulta.
 */
class TransmissionFragment : Fragment() {
    /**
     * These are set in onCreateView and first used in onViewCreated, which runs after it.
     */
    private lateinit var read: MaterialButton
    private lateinit var summary: TextView
    private lateinit var share: MaterialButton
    private lateinit var details: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        read = MaterialButton(context).apply { text = "Ler módulo do câmbio"; isAllCaps = false }
        summary = TextView(context).apply {
            textSize = 16f
            setTextColor(context.getColor(R.color.dark_text_primary))
            setPadding(0, 16, 0, 16)
        }
        // Starts disabled. Within this class, only collectTransmission, which is handed this
        // button, can change that.
        share = MaterialButton(context).apply { text = "Compartilhar transcrição"; isAllCaps = false; isEnabled = false }
        details = TextView(context).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(context.getColor(R.color.dark_text_secondary))
            setTextIsSelectable(true)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            listOf(read, summary, share, details).forEach { addView(it) }
        }
        return ScrollView(context).apply { addView(content) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = SuzukiOBDApp.obdManager
        // The read belongs to the fragment, not its view, so a page swap does not cancel it.
        read.setOnClickListener { lifecycleScope.launch { manager.readTransmission() } }
        share.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Deloria - leitura do câmbio")
                // The transcript is read at tap time, so it is whatever the latest transmission
                // value holds.
                putExtra(Intent.EXTRA_TEXT, manager.transmission.value.transcript)
            }
            startActivity(Intent.createChooser(send, "Compartilhar transcrição"))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Mirrors the busy flag so this button cannot start a second read while one is
            // running.
            manager.transmissionBusy.collect { read.isEnabled = !it }
        }
        // Each collector runs in its own coroutine, so neither waits on the other.
        viewLifecycleOwner.lifecycleScope.launch { collectTransmission(manager, summary, share, details) }
    }
}
