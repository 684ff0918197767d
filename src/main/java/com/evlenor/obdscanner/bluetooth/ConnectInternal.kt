/*
 * Opens the link to one device and records it on the manager. The state first goes to CONNECTING.
 * Then either a BLE transport or a classic RFCOMM socket is opened, and its streams are stored on
 * the manager as inputStream and outputStream. On success the device is stored and the state
 * becomes CONNECTED. On any failure every handle opened so far is closed, the manager's link
 * fields are cleared and the state becomes ERROR. Coroutine cancellation is the exception: it
 * leaves DISCONNECTED and is rethrown. openClassicSocket tries one or three socket kinds in order
 * and returns the first one that connects.
 */
package com.evlenor.obdscanner.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.bluetooth.BluetoothManager.ConnectionResult
import com.evlenor.obdscanner.bluetooth.BluetoothManager.ConnectionState
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Abre o enlace para BluetoothManager.connect: BLE pelo BleElmTransport ou SPP por socket RFCOMM.
 * Em caso de falha tudo o que foi aberto é fechado e o estado fica ERROR.
 */
@SuppressLint("MissingPermission")
internal suspend fun connectInternal(
    manager: BluetoothManager,
    device: BluetoothDevice,
    useBle: Boolean
): ConnectionResult {
    val context = manager.context
    manager._connectionState.value = ConnectionState.CONNECTING
    // Reading the name can throw or give null, so the hardware address is used as the shown name
    // in either case.
    val name = runCatching { device.name }.getOrNull() ?: device.address
    manager._connectedDeviceName.value = name
    Logger.btEvent("Conectando a $name (${if (useBle) "BLE" else "SPP"})")

    var socket: BluetoothSocket? = null
    var transport: BleElmTransport? = null
    return try {
        val adapter = manager.bluetoothAdapter
            ?: throw IOException(context.getString(R.string.bluetooth_not_available))
        if (!adapter.isEnabled) throw IOException(context.getString(R.string.bluetooth_not_enabled))
        if (manager.extraDebug) {
            Logger.btEvent("Estado de pareamento: ${manager.getBondStateString(device.bondState)}")
        }
        if (useBle) {
            // The transport is assigned before connect, so the catch block can still close it if
            // connect throws. The transport receives the manager's disconnect wrapped as a
            // function.
            transport = BleElmTransport(context, BluetoothManagerDisconnect(manager))
            transport.connect(device, manager.connectTimeout)
            manager.bleTransport = transport
            manager.inputStream = transport.input
            manager.outputStream = transport.output
        } else {
            // Discovery slows RFCOMM down, so it is stopped before connecting.
            runCatching { adapter.cancelDiscovery() }
            socket = openClassicSocket(manager, device)
            manager.bluetoothSocket = socket
            manager.inputStream = socket.inputStream
            manager.outputStream = socket.outputStream
        }
        manager.connectedDevice = device
        manager._connectionState.value = ConnectionState.CONNECTED
        Logger.btEvent("Conectado a $name")
        ConnectionResult(true, "Conectado a $name", device)
    } catch (error: Exception) {
        // Cleanup runs for every failure. Each close is wrapped so that a second failure cannot
        // replace the first error.
        runCatching { transport?.close() }
        runCatching { socket?.close() }
        manager.bleTransport = null
        manager.bluetoothSocket = null
        manager.inputStream = null
        manager.outputStream = null
        manager.connectedDevice = null
        // Cancellation is not a connection error. The state returns to DISCONNECTED and the
        // exception is rethrown, so the caller's coroutine still ends as cancelled.
        if (error is CancellationException) {
            manager._connectionState.value = ConnectionState.DISCONNECTED
            throw error
        }
        // An exception without a message falls back to the generic connection-failed text, which
        // also becomes the result's message.
        val reason = error.message ?: context.getString(R.string.error_connection_failed)
        Logger.btError("${context.getString(R.string.error_connection_failed)}: $reason")
        manager._connectionState.value = ConnectionState.ERROR
        ConnectionResult(false, reason)
    }
}

/**
 * Socket seguro ao SPP; no modo agressivo tenta também o socket inseguro e o canal 1.
 */
@SuppressLint("MissingPermission")
private suspend fun openClassicSocket(manager: BluetoothManager, device: BluetoothDevice): BluetoothSocket {
    // Attempts run in list order. Without aggressive mode only the secure SPP socket is tried.
    val attempts = mutableListOf<Pair<String, () -> BluetoothSocket>>(
        "seguro" to { device.createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID) }
    )
    if (manager.aggressiveMode) {
        attempts += "inseguro" to { device.createInsecureRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID) }
        attempts += "canal alternativo 1" to {
            // Reflection reaches the variant that takes a channel number, here channel 1.
            device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(device, 1) as BluetoothSocket
        }
    }
    var lastError: Exception? = null
    for ((label, open) in attempts) {
        var socket: BluetoothSocket? = null
        try {
            socket = open()
            manager.connectWithTimeout(socket)
            return socket
        } catch (error: CancellationException) {
            // Cancellation closes the half-open socket and stops any further attempts.
            runCatching { socket?.close() }
            throw error
        } catch (error: Exception) {
            runCatching { socket?.close() }
            lastError = error
            Logger.btError("Tentativa $label falhou: ${error.message}")
        }
    }
    // Only the last attempt's error is reported. When all three attempts fail, the message of the
    // channel-1 attempt is the one used.
    throw IOException(lastError?.message ?: "Falha na conexão", lastError)
}
