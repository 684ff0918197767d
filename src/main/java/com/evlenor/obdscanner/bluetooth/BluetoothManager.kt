/*
 * Manages one Bluetooth link to an ELM327-style adapter over either an RFCOMM socket or a BLE
 * transport, and exposes its state through two StateFlows. Connecting runs on the IO dispatcher,
 * and a timeout closes the socket to break out of the blocking connect. Once connected, the socket
 * streams carry every command: write sends CR-terminated text, read polls until the '>' prompt, a
 * timeout or a size cap, and sendCommand joins the two under a mutex. captureCanReadOnly uses the
 * same mutex for a setup-then-listen sequence. disconnect tears down every transport and resets
 * state, and destroy also cancels the background scope.
 */
package com.evlenor.obdscanner.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.config.AppConfig
import com.evlenor.obdscanner.obd.ReadOnlyCommands
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Gerencia a conexão Bluetooth (SPP clássico ou BLE).
 * Coração de toda a comunicação com o adaptador ELM327.
 */
@SuppressLint("MissingPermission")
class BluetoothManager(internal val context: Context) {

    companion object {
        private const val TAG = "BT_MGR"
        // UUID padrão para Serial Port Profile (SPP) - usado pelo ELM327
        internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Resolved lazily; the safe cast yields null instead of throwing when the system service is
     * absent.
     */
    private val bluetoothManager: android.bluetooth.BluetoothManager? by lazy {
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
    }

    /**
     * Null when the device has no Bluetooth; isBluetoothAvailable is derived solely from this.
     */
    internal val bluetoothAdapter: BluetoothAdapter? by lazy {
        bluetoothManager?.adapter
    }

    /**
     * disconnect clears all four together. With null streams, write returns false and read polls
     * an availability of 0 until its timeout, then returns an empty string.
     */
    internal var bluetoothSocket: BluetoothSocket? = null
    internal var bleTransport: BleElmTransport? = null
    internal var inputStream: InputStream? = null
    internal var outputStream: OutputStream? = null

    /**
     * Reset to DISCONNECTED by disconnect; isConnected also requires this to be CONNECTED, not
     * just a live transport.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    internal val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName

    internal var connectedDevice: BluetoothDevice? = null

    /**
     * The SupervisorJob keeps one failed connect job from cancelling the scope; destroy cancels it
     * for good.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Mutex para evitar condição de corrida nos comandos enviados ao adaptador
    private val commandMutex = Mutex()

    /**
     * These getters re-read AppConfig on every access, so setting changes apply on next use.
     */
    internal val connectTimeout: Long
        get() = AppConfig.getConnectTimeoutMs()

    internal val aggressiveMode: Boolean
        get() = AppConfig.getAggressiveBluetooth()

    internal val extraDebug: Boolean
        get() = AppConfig.isExtraDebug()

    /**
     * Verifica se Bluetooth está disponível no dispositivo
     */
    fun isBluetoothAvailable(): Boolean = bluetoothAdapter != null

    /**
     * Verifica se Bluetooth está habilitado
     */
    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * Lista dispositivos Bluetooth pareados
     */
    fun getPairedDevices(): List<BluetoothDevice> {
        // A missing permission surfaces as SecurityException and yields an empty list rather than
        // a crash.
        return try {
            bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
        } catch (e: SecurityException) {
            Logger.btError("Sem permissão para acessar dispositivos pareados: ${e.message}")
            emptyList()
        }
    }

    /**
     * Retorna um dispositivo bluetooth a partir do endereço informado
     */
    fun getDevice(address: String): BluetoothDevice? {
        // A malformed address makes getRemoteDevice throw; runCatching turns that into null.
        return runCatching { bluetoothAdapter?.getRemoteDevice(address) }.getOrNull()
    }

    /**
     * Conecta a um dispositivo Bluetooth usando Serial Port Profile (SPP) ou BLE
     * @param device Dispositivo a ser conectado
     * @param useBle Usa o transporte BLE em vez do SPP
     * @return Resultado da conexão com mensagem de status
     */
    suspend fun connect(
        device: BluetoothDevice,
        useBle: Boolean = false
    ): ConnectionResult {
        return withContext(Dispatchers.IO) {
            connectInternal(this@BluetoothManager, device, useBle)
        }
    }

    internal suspend fun connectWithTimeout(socket: BluetoothSocket) {
        try {
            // If connectTimeout elapses, withTimeout cancels the suspended connectSocket, whose
            // cancellation handler closes the socket to unblock connect(). The timeout is rethrown
            // as IOException so callers see an I/O failure, not a cancellation.
            withTimeout(connectTimeout) {
                connectSocket(socket)
            }
        } catch (e: TimeoutCancellationException) {
            throw IOException("Tempo de conexão Bluetooth excedido", e)
        }
    }

    /**
     * Conecta o socket em outra corrotina; o cancelamento fecha o socket
     * para interromper o connect() bloqueante.
     */
    private suspend fun connectSocket(socket: BluetoothSocket) {
        // Suspends the caller while the blocking connect() runs in the scope; the launched job
        // resumes the continuation with success or the thrown error.
        suspendCancellableCoroutine<Unit> { continuation: CancellableContinuation<Unit> ->
            continuation.invokeOnCancellation {
                try {
                    socket.close()
                } catch (_: Throwable) {
                }
            }

            scope.launch {
                // Skips connecting entirely if the caller was already cancelled before the job
                // started.
                if (!continuation.isActive) return@launch

                try {
                    socket.connect()
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    } else {
                        // The connect finished after cancellation, so nobody will use this socket;
                        // it is closed here.
                        socket.close()
                    }
                } catch (error: SecurityException) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                } catch (error: Exception) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }
            }
        }
    }

    /**
     * Desconecta do dispositivo atual
     */
    fun disconnect() {
        Logger.btEvent("Desconectando...")

        // The BLE transport is closed first, then the streams, then the socket. Each close has its
        // own try, so one failure does not skip the rest.
        bleTransport?.close()
        bleTransport = null

        try {
            inputStream?.close()
        } catch (e: IOException) {
            Logger.debug(TAG, "Erro ao fechar inputStream: ${e.message}")
        }

        try {
            outputStream?.close()
        } catch (e: IOException) {
            Logger.debug(TAG, "Erro ao fechar outputStream: ${e.message}")
        }

        try {
            bluetoothSocket?.close()
        } catch (e: IOException) {
            Logger.debug(TAG, "Erro ao fechar socket: ${e.message}")
        }

        inputStream = null
        outputStream = null
        bluetoothSocket = null
        connectedDevice = null
        _connectionState.value = ConnectionState.DISCONNECTED
        _connectedDeviceName.value = null

        Logger.btEvent("Desconectado")
    }

    /**
     * Envia dados via Serial Port
     * @return true se enviou com sucesso
     */
    fun write(data: String): Boolean {
        // No stream means no connection, so nothing is sent.
        if (outputStream == null) return false
        // Non-empty commands must pass ReadOnlyCommands.allows or are dropped without sending. An
        // empty string bypasses the check and sends a bare carriage return, which
        // captureCanReadOnly relies on.
        if (data.isNotEmpty() && !ReadOnlyCommands.allows(data)) return false
        return try {
            // For example, "0100" is sent as the five bytes of "0100\r".
            val bytes = (data + "\r").toByteArray(Charsets.UTF_8)
            Logger.obdSend(data)   // mostra texto legível
            Logger.btData(bytes)   // mostra HEX
            outputStream?.write(bytes)
            outputStream?.flush()
            true
        } catch (e: IOException) {
            Logger.btError("Erro ao enviar dados: ${e.message}")
            false
        }
    }

    /**
     * Lê resposta do dispositivo
     * @param timeout Tempo máximo de espera em milissegundos
     * @return String com a resposta lida até o momento
     */
    fun read(timeout: Long = 2000, preserveFraming: Boolean = false, maxChars: Int = 64000): String {
        // Polls available() and reads at most 1024 bytes per pass. It stops at the timeout, when
        // maxChars is reached, or once '>' appears anywhere in the accumulated text.
        val sb = StringBuilder()
        val startTime = System.currentTimeMillis()
        val buffer = ByteArray(1024)

        try {
            while (System.currentTimeMillis() - startTime < timeout) {
                val available = inputStream?.available() ?: 0

                if (available > 0) {
                    val bytesRead = inputStream?.read(buffer) ?: 0
                    if (bytesRead > 0) {
                        val response = String(buffer, 0, bytesRead, Charsets.UTF_8)
                        sb.append(response)

                        // The check runs after appending, so the result can exceed maxChars by up
                        // to one chunk.
                        if (sb.length >= maxChars) {
                            break
                        }

                        // Log de dados recebidos
                        Logger.btData(buffer.copyOf(bytesRead))

                        // Continua lendo até encontrar o prompt ">" (fim de resposta ELM327)
                        if (sb.contains(">")) {
                            break
                        }
                    }
                } else {
                    // When no bytes are waiting, it sleeps 50 ms so the loop does not spin.
                    Thread.sleep(50)
                }
            }
        } catch (e: IOException) {
            // On an I/O error, the text gathered so far is still returned.
            Logger.btError("Erro ao ler dados: ${e.message}")
        }

        // Unless framing is kept, "41 00 BE 1F\r\r>" becomes "41 00 BE 1F".
        val response = if (preserveFraming) sb.toString() else sb.toString()
            .replace("\r", "")
            .replace("\n", "")
            .replace(">", "")
            .trim()
        if (!preserveFraming) Logger.obdReceive(response)

        return response
    }

    /**
     * Envia comando e aguarda resposta de forma assíncrona.
     */
    suspend fun sendCommand(
        command: String,
        timeout: Long = 2000,
        preserveFraming: Boolean = false
    ): String {
        // The mutex covers the whole write-then-read exchange, so concurrent callers cannot
        // interleave commands or steal each other's replies.
        return commandMutex.withLock {
            withContext(Dispatchers.IO) {
                if (!write(command)) {
                    return@withContext "ERROR"
                }

                Thread.sleep(100)
                // Reads with framing kept, so the prompt can be checked before it is stripped.
                val raw = read(timeout, preserveFraming = true)
                Logger.obdReceive(raw)

                val buffersFull = raw.uppercase().contains("BUFFER FULL")
                // A missing '>' (timed-out reply) or a BUFFER FULL reply drops the connection and
                // throws; callers must reconnect before sending again.
                if (!raw.contains('>') || buffersFull) {
                    disconnect()
                    throw IOException("Resposta incompleta ou buffer cheio; reconecte o adaptador.")
                }

                // The pause and read() block and ignore cancellation, so a command once written
                // reads its own reply, and one that arrives after cancellation is discarded here.
                currentCoroutineContext().ensureActive()
                if (preserveFraming) {
                    raw
                } else {
                    raw.replace("\r", "")
                        .replace("\n", "")
                        .replace(">", "")
                        .trim()
                }
            }
        }
    }

    /**
     * Configura o adaptador para escuta CAN silenciosa (ATCSM1) e captura o tráfego com ATMA.
     */
    suspend fun captureCanReadOnly(
        protocol: String,
        onSetup: (command: String, response: String, startedAt: Long, elapsedMs: Long) -> Unit = { _, _, _, _ -> }
    ): String {
        return commandMutex.withLock {
            withContext(Dispatchers.IO) {
                // Only protocol codes 6 to 9 are accepted; anything else throws
                // IllegalArgumentException before any command is sent.
                require(protocol in setOf("6", "7", "8", "9")) {
                    "Escuta disponível apenas para CAN identificado."
                }
                // Each setup step writes, reads up to 2 s, and reports the command, reply, start
                // time and elapsed ms to onSetup. It then requires both a prompt and "OK", or
                // throws IllegalStateException.
                fun setup(command: String) {
                    val started = System.currentTimeMillis()
                    check(write(command)) { "Falha de comunicação com o adaptador." }
                    val response = read(2000, preserveFraming = true)
                    onSetup(command, response, started, System.currentTimeMillis() - started)
                    check(response.contains('>') && response.uppercase().contains("OK")) {
                        "Adaptador não confirmou escuta silenciosa."
                    }
                }

                // ATMA is written only after both setup commands have been confirmed.
                setup("ATSP$protocol")
                setup("ATCSM1")
                // No OK is expected from ATMA; its streamed output becomes the result.
                check(write("ATMA")) { "Não foi possível iniciar a escuta." }
                var buffer = ""
                try {
                    // Captures for up to 2500 ms or about 24000 chars.
                    buffer = read(2500, preserveFraming = true, maxChars = 24_000)
                } catch (commandError: Throwable) {
                    // On a failed capture, a bare CR is sent and up to 3000 more chars are read
                    // looking for the prompt. If none arrives, the link is dropped; otherwise the
                    // original error is rethrown.
                    if (!buffer.contains('>')) {
                        write("")
                        buffer += read(2500, preserveFraming = true, maxChars = 3_000)
                        if (!buffer.contains('>')) {
                            disconnect()
                            throw IOException("Adaptador não confirmou o fim da escuta; conexão encerrada.")
                        }
                    }
                    throw commandError
                }
                // The same recovery runs when the capture ends normally but without a prompt.
                if (!buffer.contains('>')) {
                    write("")
                    buffer += read(2500, preserveFraming = true, maxChars = 3_000)
                    if (!buffer.contains('>')) {
                        disconnect()
                        throw IOException("Adaptador não confirmou o fim da escuta; conexão encerrada.")
                    }
                }
                buffer
            }
        }
    }


    /**
     * Versão síncrona (bloqueante) de sendCommand.
     */
    fun sendCommandBlocking(command: String, timeout: Long = 2000): String {
        // Blocks the calling thread until the locked exchange finishes; replies come back stripped
        // of framing.
        return runBlocking {
            sendCommand(command, timeout)
        }
    }

    /**
     * Verifica se está conectado
     */
    fun isConnected(): Boolean {
        // Both checks are needed: a socket can report connected while the state is still
        // CONNECTING or ERROR.
        val transportConnected = bluetoothSocket?.isConnected == true || bleTransport?.isConnected == true
        return transportConnected && _connectionState.value == ConnectionState.CONNECTED
    }

    internal fun getBondStateString(state: Int): String {
        return when (state) {
            BluetoothDevice.BOND_NONE -> "NONE"
            BluetoothDevice.BOND_BONDING -> "BONDING"
            BluetoothDevice.BOND_BONDED -> "BONDED"
            else -> "UNKNOWN"
        }
    }

    /**
     * Resultado de uma tentativa de conexão
     */
    data class ConnectionResult(
        val success: Boolean,
        val message: String,
        val device: BluetoothDevice? = null
    )

    /**
     * Estados possíveis da conexão
     */
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR
    }

    /**
     * Libera recursos (chamar no onDestroy da Activity/Application)
     */
    fun destroy() {
        // Disconnects before cancelling the scope; the scope cannot launch new connect jobs
        // afterward.
        disconnect()
        scope.cancel()
    }
}
