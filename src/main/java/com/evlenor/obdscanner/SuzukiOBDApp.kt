/*
 * Holds one process-wide set of Bluetooth, OBD and TCM managers and exposes them, with connection,
 * polling and adapter-version state, through companion getters on the Application. onCreate must
 * run before any companion getter is read, since each getter reads lateinit fields assigned there.
 * A connect call waits for the previous attempt to end, tears down the old link, connects, and
 * validates the adapter through OBD initialization before reading its version and starting
 * polling. A collector on the Bluetooth state stops polling and clears vehicle data whenever the
 * link drops or fails, apart from explicit disconnects.
 */
package com.evlenor.obdscanner

import android.app.Application
import android.bluetooth.BluetoothDevice
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import com.evlenor.obdscanner.bluetooth.BluetoothManager.ConnectionResult
import com.evlenor.obdscanner.bluetooth.BluetoothManager.ConnectionState
import com.evlenor.obdscanner.config.AppConfig
import com.evlenor.obdscanner.config.GarageStore
import com.evlenor.obdscanner.data.DataHistory
import com.evlenor.obdscanner.obd.OBDManager
import com.evlenor.obdscanner.obd.SuzukiTCM
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SuzukiOBDApp : Application() {

    companion object {
        /**
         * Assigned in onCreate; reading it or any getter below earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: SuzukiOBDApp
            private set

        val bluetoothManager: BluetoothManager get() = instance._bluetoothManager
        val obdManager: OBDManager get() = instance._obdManager
        val tcmManager: SuzukiTCM get() = instance._tcmManager
        val connectionState: StateFlow<ConnectionState> get() = instance._bluetoothManager.connectionState
        val isPolling: StateFlow<Boolean> get() = instance._isPolling
        val isElmInitialized: StateFlow<Boolean> get() = instance._isElmInitialized
        val elmVersion: StateFlow<String> get() = instance._elmVersion
    }

    lateinit var garage: GarageStore
        private set

    private lateinit var _bluetoothManager: BluetoothManager
    private lateinit var _obdManager: OBDManager
    private lateinit var _tcmManager: SuzukiTCM

    private val _isPolling = MutableStateFlow(false)
    private val _elmVersion = MutableStateFlow("ELM327")
    private val _isElmInitialized = MutableStateFlow(false)

    /**
     * Main dispatcher means the flow writes and onResult callbacks below run on the main thread;
     * SupervisorJob keeps a failing child from cancelling the state collector or later connection
     * jobs.
     */
    private val appScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var connectionJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Inicializa o logger primeiro
        Logger.init(this)
        Logger.info("APP", "Deloria iniciado")

        // Inicializa as configurações persistentes do usuário
        AppConfig.init(this)
        garage = GarageStore(this)
        Logger.info("APP", "Configurações carregadas: ${AppConfig.currentMode.value.displayName}")

        // Inicializa os managers
        _bluetoothManager = BluetoothManager(this)
        _obdManager = OBDManager(_bluetoothManager)
        _tcmManager = SuzukiTCM(_bluetoothManager)

        Logger.info("APP", "Managers globais inicializados")

        // Monitora mudanças de estado
        appScope.launch {
            _bluetoothManager.connectionState.collect { state ->
                when (state) {
                    // Polling cannot continue on a dead link, and the ELM flag is cleared so
                    // startPolling refuses until a new connect validates the adapter again.
                    ConnectionState.DISCONNECTED, ConnectionState.ERROR -> {
                        stopPolling()
                        _isElmInitialized.value = false
                        _obdManager.resetVehicleData()
                    }
                    else -> {}
                }
            }
        }
    }

    fun connect(
        device: BluetoothDevice,
        useBle: Boolean = false,
        onResult: (ConnectionResult) -> Unit
    ) {
        // Captured before connectionJob is replaced, because reading connectionJob inside the new
        // coroutine would return the new job itself.
        val previousConnectionJob = connectionJob
        connectionJob = appScope.launch {
            try {
                // Waiting for the old attempt to finish means its steps cannot interleave with the
                // teardown and connect below.
                previousConnectionJob?.cancelAndJoin()
                closeConnection()
                val result = _bluetoothManager.connect(device, useBle)
                if (result.success) {
                    Logger.info("APP", "Adaptador conectado; iniciando validação OBD")
                    // A link can succeed while the adapter fails OBD validation; this flag gates
                    // startPolling.
                    _isElmInitialized.value = _obdManager.initialize()
                    if (!_isElmInitialized.value) {
                        // On failed validation the message comes from the OBD read status rather
                        // than the connect result, and the return skips polling and the second
                        // onResult.
                        _bluetoothManager.disconnect()
                        onResult(
                            ConnectionResult(
                                success = false,
                                message = _obdManager.readStatus.value
                            )
                        )
                        return@launch
                    }
                    detectElmVersion()
                    startPolling()
                }
                // Reached both after successful validation and when the Bluetooth connect itself
                // failed, passing that result through unchanged.
                onResult(result)
            } catch (error: CancellationException) {
                // Rethrown so a cancelled attempt neither closes the connection the next attempt
                // is about to open nor reports cancellation as a failure.
                throw error
            } catch (error: Exception) {
                closeConnection()
                onResult(ConnectionResult(false, error.message ?: "Falha de comunicação"))
            }
        }
    }

    fun disconnect() {
        // No join here: closeConnection runs at once while the cancelled job winds down. The job
        // is kept, so the next connect waits for it to end.
        connectionJob?.cancel()
        closeConnection()
    }

    private fun closeConnection() {
        DataHistory.clear()
        stopPolling()
        _isElmInitialized.value = false
        _bluetoothManager.disconnect()
        _elmVersion.value = "ELM327"
        _obdManager.resetVehicleData()
        Logger.info("APP", "Desconectado")
    }

    fun startPolling() {
        // Does nothing if polling is already on or the adapter has not been validated.
        if (!_isPolling.value && _isElmInitialized.value) {
            _isPolling.value = true
            _obdManager.startPolling()
            Logger.info("APP", "Polling iniciado")
        }
    }

    /**
     * Unconditional, so it is safe to call repeatedly; it also stops TCM polling, which
     * startPolling never starts.
     */
    fun stopPolling() {
        _isPolling.value = false
        _obdManager.stopPolling()
        _tcmManager.stopPolling()
        Logger.info("APP", "Polling parado")
    }

    private suspend fun detectElmVersion() {
        try {
            val version = _obdManager.sendRawCommand("ATI")
            if ("ELM" in version) {
                // For example, a reply "ATI ELM327 v1.5" becomes "ELM327 v1.5"; a reply without
                // "ELM" leaves the default "ELM327".
                _elmVersion.value = version.replace("ATI", "").trim()
                Logger.info("APP", "ELM versão: ${_elmVersion.value}")
            }
        } catch (e: Exception) {
            // Failure is only logged so a missing version never aborts an otherwise valid
            // connection.
            Logger.warning("APP", "Erro ao detectar versão ELM: ${e.message}")
        }
    }

    /**
     * Only CONNECTED counts; any other state, including intermediate ones, gives false.
     */
    fun isConnected(): Boolean = _bluetoothManager.connectionState.value == ConnectionState.CONNECTED
}
