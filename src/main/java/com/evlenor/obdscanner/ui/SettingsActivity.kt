/*
 * Builds a settings screen where the user picks one of three connection modes, toggles extra debug
 * logging, manages the garage of cars and opens support tools. Mode choice flows through
 * selectMode, which disconnects, stores the mode in AppConfig and redraws the radio buttons, card
 * strokes and summary text. observeConfig also collects AppConfig.currentMode, so mode changes
 * made elsewhere redraw the same views. updateConfigSummary is the shared refresh point, called
 * after every mode, debug or garage change, and reads its values from AppConfig and the app's
 * garage.
 */
package com.evlenor.obdscanner.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.BuildConfig
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.config.AppConfig
import com.evlenor.obdscanner.databinding.ActivitySettingsBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {
    
    /**
     * Assigned first in onCreate. Every setup and update method reads it, so none of them may run
     * before inflation.
     */
    private lateinit var binding: ActivitySettingsBinding
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // The listeners are attached before the initial updateRadioButtons call. Those calls only
        // set isChecked and stroke colors, which do not trigger the click listeners.
        setupToolbar()
        setupModeSelection()
        setupDebugSwitch()

        // Toggles the technical options panel and updates the button label.
        binding.btnTechnicalSupport.setOnClickListener {
            // A panel that is GONE or INVISIBLE counts as hidden, so the first tap always shows
            // it. For example, INVISIBLE gives true, and the panel becomes VISIBLE.
            val nextVisible = binding.technicalOptions.visibility != View.VISIBLE
            binding.technicalOptions.visibility = if (nextVisible) View.VISIBLE else View.GONE
            binding.btnTechnicalSupport.text = if (nextVisible) {
                "Recolher opções avançadas"
            } else {
                "Suporte e opções avançadas"
            }
        }

        binding.btnSupportLogs.setOnClickListener {
            startActivity(Intent(this, LogViewerActivity::class.java))
        }

        // Garage dialog; refreshes the summary when it reports a change.
        binding.btnVehicleProfile.setOnClickListener {
            // GarageDialogs gets the shared app garage. The summary is rebuilt only through the
            // changed callback, not when the dialog closes.
            GarageDialogs(
                this,
                SuzukiOBDApp.instance.garage,
                changed = { updateConfigSummary() }
            ).show()
        }
        
        // Observa mudanças de configuração
        observeConfig()
        
        // Atualiza UI inicial
        updateRadioButtons(AppConfig.currentMode.value)
        // Draws the garage text, mode and debug state once at startup. Until then the layout shows
        // its default text.
        updateConfigSummary()

        // Version footer.
        binding.tvAppVersion.text = "Versão ${BuildConfig.VERSION_NAME}"
    }
    
    private fun setupToolbar() {
        // Navigation closes the screen. Changes are already stored in AppConfig when they are
        // made, so nothing is saved here.
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }
    
    private fun setupModeSelection() {
        // Each mode card and its radio button select that mode.
        binding.cardStandard.setOnClickListener { selectMode(AppConfig.ConnectionMode.STANDARD) }
        binding.rbStandard.setOnClickListener { selectMode(AppConfig.ConnectionMode.STANDARD) }

        binding.cardCanProtocol.setOnClickListener { selectMode(AppConfig.ConnectionMode.CAN_PROTOCOL) }
        binding.rbCanProtocol.setOnClickListener { selectMode(AppConfig.ConnectionMode.CAN_PROTOCOL) }

        binding.cardAggressiveBt.setOnClickListener { selectMode(AppConfig.ConnectionMode.AGGRESSIVE_BT) }
        binding.rbAggressiveBt.setOnClickListener { selectMode(AppConfig.ConnectionMode.AGGRESSIVE_BT) }
    }
    
    /**
     * Tapping the already selected mode still disconnects and shows the toast again.
     */
    private fun selectMode(mode: AppConfig.ConnectionMode) {
        // Drop the current link so the user reconnects under the new mode.
        SuzukiOBDApp.instance.disconnect()

        AppConfig.setConnectionMode(mode)
        // Redraws at once rather than waiting for the observeConfig collector. The collector may
        // then redraw the same state a second time.
        updateRadioButtons(mode)
        updateConfigSummary()
        Toast.makeText(this, "Modo ${mode.displayName} selecionado", Toast.LENGTH_SHORT).show()
    }

    /**
     * Each button is checked only when its mode matches, so exactly one radio button and one
     * accent card appear for any mode.
     */
    private fun updateRadioButtons(selectedMode: AppConfig.ConnectionMode) {
        binding.rbStandard.isChecked = selectedMode == AppConfig.ConnectionMode.STANDARD
        binding.rbCanProtocol.isChecked = selectedMode == AppConfig.ConnectionMode.CAN_PROTOCOL
        binding.rbAggressiveBt.isChecked = selectedMode == AppConfig.ConnectionMode.AGGRESSIVE_BT

        // Highlight the selected card with the accent color; others use the divider stroke.
        val accent = getColor(R.color.dark_accent)
        val dim = getColor(R.color.dark_divider)
        binding.cardStandard.strokeColor =
            if (selectedMode == AppConfig.ConnectionMode.STANDARD) accent else dim
        binding.cardCanProtocol.strokeColor =
            if (selectedMode == AppConfig.ConnectionMode.CAN_PROTOCOL) accent else dim
        binding.cardAggressiveBt.strokeColor =
            if (selectedMode == AppConfig.ConnectionMode.AGGRESSIVE_BT) accent else dim
    }
    
    private fun setupDebugSwitch() {
        // The initial state is set before the listener is attached. That way, loading the saved
        // value does not call setExtraDebug or rebuild the summary.
        binding.switchExtraDebug.isChecked = AppConfig.extraDebug.value
        
        binding.switchExtraDebug.setOnCheckedChangeListener { _, isChecked ->
            AppConfig.setExtraDebug(isChecked)
            updateConfigSummary()
        }
    }
    
    private fun observeConfig() {
        // Runs in lifecycleScope, so collection stops when the activity is destroyed.
        lifecycleScope.launch {
            AppConfig.currentMode.collectLatest { mode ->
                updateRadioButtons(mode)
                updateConfigSummary()
            }
        }
    }
    
    /**
     * Silences lint warnings about building displayed text by string concatenation, which
     * updateConfigSummary does throughout.
     */
    @SuppressLint("SetTextI18n")
    private fun updateConfigSummary() {
        // Show the garage's active car in the vehicle button.
        val active = SuzukiOBDApp.instance.garage.active.value
        binding.btnVehicleProfile.text =
            if (active != null) "Minha garagem: ${active.label}" else "Minha garagem · Cadastrar carro"
        // Car details come from the garage entry. The description comes separately from
        // AppConfig.vehicleProfile, so the two may describe different things.
        binding.tvVehicleProfileInfo.text = if (active != null) {
            "${active.brand} ${active.model} ${active.year}\n${active.engine} · ${active.transmission}\n" +
                AppConfig.vehicleProfile.value.description
        } else {
            "Nenhum carro cadastrado. Leitura OBD-II padrão disponível."
        }

        val mode = AppConfig.currentMode.value
        val config = buildString {
            append("Modo: ${mode.displayName}\n")
            append("Protocolo: ${mode.obdProtocol}\n")
            // If the timeouts are integer milliseconds, the division truncates. For example, 2500
            // displays as "2s".
            append("Timeout Conexão: ${mode.connectTimeoutMs / 1000}s\n")
            append("Timeout Comando: ${mode.commandTimeoutMs / 1000}s\n")
            append("Bluetooth Agressivo: ${if (mode.aggressiveBluetooth) "Sim" else "Não"}\n")
            // The value is read through isExtraDebug(), not extraDebug.value as in
            // setupDebugSwitch.
            append("Debug Extra: ${if (AppConfig.isExtraDebug()) "Sim" else "Não"}")
        }
        
        binding.tvCurrentConfig.text = config
    }
}
