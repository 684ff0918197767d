/*
 * Holds app-wide settings in a singleton: the connection mode, an extra-debug flag, a vehicle
 * profile and the boolean exposed as modern. Each setting lives in a StateFlow and is mirrored in
 * one SharedPreferences file. init must run first, because it opens the preferences and loads the
 * stored values into the flows. Each setter updates its flow and queues a write. The getters read
 * the current mode's constants, so protocol and timeouts change as soon as setConnectionMode runs.
 */
package com.evlenor.obdscanner.config

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Configuração global do aplicativo
 */
object AppConfig {

    /**
     * Each mode bundles the protocol string and the timeouts that the getters return, and the
     * description texts repeat these numbers, so edit both together. isExtraDebug also returns
     * true for CAN_PROTOCOL and AGGRESSIVE_BT even when the stored flag is false.
     */
    enum class ConnectionMode(
        val displayName: String,
        val description: String,
        val obdProtocol: String,
        val commandTimeoutMs: Long,
        val connectTimeoutMs: Long,
        val aggressiveBluetooth: Boolean
    ) {
        STANDARD(
            displayName = "Standard",
            description = "Modo padrão com detecção automática de protocolo. Recomendado para a maioria dos veículos. Timeout de conexão: 10s, Timeout de comando: 3s.",
            obdProtocol = "AUTO",
            commandTimeoutMs = 3000L,
            connectTimeoutMs = 10000L,
            aggressiveBluetooth = false
        ),
        CAN_PROTOCOL(
            displayName = "CAN Protocol",
            description = "Força o uso do protocolo CAN (ISO 15765-4). Ideal para veículos modernos como Grand Vitara 2014+. Timeout de conexão: 15s, Timeout de comando: 5s. Debug extra habilitado.",
            obdProtocol = "CAN",
            commandTimeoutMs = 5000L,
            connectTimeoutMs = 15000L,
            aggressiveBluetooth = false
        ),
        AGGRESSIVE_BT(
            displayName = "Aggressive Bluetooth",
            description = "Modo com múltiplas tentativas de conexão Bluetooth. Use quando tiver dificuldades para conectar ao adaptador ELM327. Timeout de conexão: 20s, Timeout de comando: 5s. Tenta diferentes métodos de conexão (seguro, inseguro, canais alternativos).",
            obdProtocol = "AUTO",
            commandTimeoutMs = 5000L,
            connectTimeoutMs = 20000L,
            aggressiveBluetooth = true
        )
    }

    /**
     * The mode is stored by its enum name, so renaming a constant makes old saved values fall back
     * to STANDARD in init.
     */
    private const val PREFS_NAME = "app_config"
    private const val KEY_CONNECTION_MODE = "connection_mode"
    private const val KEY_EXTRA_DEBUG = "extra_debug"

    /**
     * Only init assigns this, so calling any setter before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Observers see these defaults until init replaces them with stored values.
     */
    private val _currentMode = MutableStateFlow(ConnectionMode.STANDARD)
    val currentMode: StateFlow<ConnectionMode> = _currentMode

    private val _extraDebug = MutableStateFlow(false)
    val extraDebug: StateFlow<Boolean> = _extraDebug

    private val _vehicleProfile = MutableStateFlow(VehicleProfile.GENERIC)
    val vehicleProfile: StateFlow<VehicleProfile> = _vehicleProfile

    private val _modern = MutableStateFlow(true)
    val modern: StateFlow<Boolean> = _modern

    /**
     * Inicializa a configuração com contexto
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Carrega modo salvo
        val savedMode = prefs.getString(KEY_CONNECTION_MODE, ConnectionMode.STANDARD.name)
        // valueOf throws IllegalArgumentException for an unknown name, so a stale stored value
        // resets the mode to STANDARD instead of crashing.
        _currentMode.value = try {
            ConnectionMode.valueOf(savedMode ?: ConnectionMode.STANDARD.name)
        } catch (e: Exception) {
            ConnectionMode.STANDARD
        }

        // Carrega debug extra
        _extraDebug.value = prefs.getBoolean(KEY_EXTRA_DEBUG, false)
        _modern.value = prefs.getBoolean("deloria_cockpit", true)
        // runCatching covers both a name that valueOf rejects and the !! on a null string, falling
        // back to GENERIC.
        _vehicleProfile.value = runCatching { VehicleProfile.valueOf(prefs.getString("vehicle_profile", VehicleProfile.GENERIC.name)!!) }.getOrDefault(VehicleProfile.GENERIC)
    }

    /**
     * Altera o modo de conexão
     */
    fun setConnectionMode(mode: ConnectionMode) {
        _currentMode.value = mode
        // apply() writes in the background, so the flow already holds the new value before it
        // reaches disk.
        prefs.edit().putString(KEY_CONNECTION_MODE, mode.name).apply()
    }

    /**
     * Habilita/desabilita debug extra
     */
    fun setExtraDebug(enabled: Boolean) {
        _extraDebug.value = enabled
        prefs.edit().putBoolean(KEY_EXTRA_DEBUG, enabled).apply()
    }

    /**
     * GarageStore calls this whenever its active vehicle changes or is cleared, so the stored
     * profile follows the garage selection.
     */
    fun setVehicleProfile(profile: VehicleProfile) {
        _vehicleProfile.value = profile
        prefs.edit().putString("vehicle_profile", profile.name).apply()
    }

    fun setModern(value: Boolean) {
        prefs.edit().putBoolean("deloria_cockpit", value).apply()
        _modern.value = value
    }

    /**
     * Retorna o protocolo OBD baseado no modo atual
     */
    fun getObdProtocol(): String = _currentMode.value.obdProtocol

    /**
     * Retorna o timeout de comando baseado no modo atual
     */
    fun getCommandTimeoutMs(): Long = _currentMode.value.commandTimeoutMs

    /**
     * Retorna o timeout de conexão baseado no modo atual
     */
    fun getConnectTimeoutMs(): Long = _currentMode.value.connectTimeoutMs

    /**
     * Retorna se deve usar modo Bluetooth agressivo
     */
    fun getAggressiveBluetooth(): Boolean = _currentMode.value.aggressiveBluetooth

    /**
     * Retorna se debug extra está habilitado
     */
    fun isExtraDebug(): Boolean = _extraDebug.value ||
                                    _currentMode.value == ConnectionMode.CAN_PROTOCOL ||
                                    _currentMode.value == ConnectionMode.AGGRESSIVE_BT
}
