/*
 * Turns a Bluetooth LE GATT link into a pair of byte streams. `connect` opens GATT, and the
 * callback chain moves from connection to service discovery, then to enabling notifications on RX,
 * and finally to confirming the CCCD write, which completes `ready` and lets `connect` return.
 * Notified bytes go into `incoming`, which `input` drains without waiting. `output` sends data to
 * TX one confirmed chunk at a time through `writeResult`. Every failure goes through `fail`, which
 * errors any pending waits, closes the link and calls `onLost` only if setup had finished.
 */
package com.evlenor.obdscanner.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@SuppressLint("MissingPermission")
class BleElmTransport(private val context: Context, private val onLost: () -> Unit) {
    /**
     * Completed by `onDescriptorWrite` on success or exceptionally by `fail`; `connect` waits on
     * it, and it is never reset, so each instance connects once.
     */
    private val ready = CompletableDeferred<Unit>()
    /**
     * Holds unsigned byte values from 0 to 255; when all 65,536 slots are full, `receive` fails
     * the link instead of dropping bytes.
     */
    private val incoming = LinkedBlockingQueue<Int>(65_536)
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var tx: BluetoothGattCharacteristic? = null
    /**
     * Completion for the single chunk in flight; `onCharacteristicWrite` resolves it, and `close`
     * or `fail` error it.
     */
    @Volatile private var writeResult: CompletableDeferred<Unit>? = null
    @Volatile private var connected = false
    @Volatile private var closed = false

    val isConnected: Boolean get() = connected
    val input: InputStream = object : InputStream() {
        override fun available(): Int = incoming.size
        // `poll` does not wait, so this returns -1 whenever nothing is queued, even while still
        // connected.
        override fun read(): Int = incoming.poll() ?: -1
        // Copies until `length` bytes are read or the queue runs dry, so it can return 0.
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            var count = 0
            while (count < length) {
                val value = incoming.poll() ?: return count
                buffer[offset + count] = value.toByte()
                count += 1
            }
            return count
        }
    }
    val output: OutputStream = object : OutputStream() {
        override fun write(value: Int) = write(byteArrayOf(value.toByte()))
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            // `runBlocking` holds the calling thread until every chunk is confirmed or one fails.
            runBlocking {
                val currentGatt = gatt ?: throw IOException("BLE desconectado")
                val characteristic = tx ?: throw IOException("BLE sem característica de escrita")
                // Send in 20-byte chunks, waiting for each write to be confirmed.
                bytes.copyOfRange(offset, offset + length).toList().chunked(20).forEach { chunk ->
                    val completion = CompletableDeferred<Unit>()
                    // Set before the write starts so that a fast callback already finds it; e.g.
                    // 45 bytes go as 20, 20 and 5, each confirmed before the next.
                    writeResult = completion
                    // Uses acknowledged writes when TX supports them, otherwise writes without
                    // response.
                    val type = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    } else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    // From API 33 on, `writeCharacteristic` returns a status code; older versions
                    // return a boolean after the value is set on the characteristic.
                    val accepted = if (Build.VERSION.SDK_INT >= 33) {
                        currentGatt.writeCharacteristic(characteristic, chunk.toByteArray(), type) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        characteristic.setValue(chunk.toByteArray())
                        characteristic.writeType = type
                        @Suppress("DEPRECATION")
                        currentGatt.writeCharacteristic(characteristic)
                    }
                    if (!accepted) throw IOException("BLE recusou escrita")
                    // Waits up to 3 s for confirmation. A timeout, an error status, or `close`
                    // during the wait all surface here as IOException, and `finally` clears the
                    // slot for the next chunk.
                    try { withTimeout(3_000L) { completion.await() } } catch (error: Exception) {
                        throw IOException("BLE não confirmou escrita", error)
                    } finally { writeResult = null }
                }
            }
        }
    }

    /**
     * `timeout` is in milliseconds. On any failure, including a timeout, the transport is closed
     * before the error is rethrown.
     */
    suspend fun connect(device: BluetoothDevice, timeout: Long) {
        try {
            val connection = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                ?: throw IOException("Não foi possível iniciar BLE")
            gatt = connection
            withTimeout(timeout) { ready.await() }
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    /**
     * Sets `closed` first, so later GATT callbacks and `fail` return early. It clears queued bytes
     * and does not call `onLost`.
     */
    fun close() {
        closed = true
        connected = false
        writeResult?.completeExceptionally(IOException("BLE fechado"))
        val current = gatt
        gatt = null
        tx = null
        incoming.clear()
        runCatching { current?.disconnect() }
        runCatching { current?.close() }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(connection: BluetoothGatt, status: Int, newState: Int) {
            if (closed) return
            // Any non-success status, or a move to disconnected, ends the link.
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                fail("Conexão BLE encerrada ($status)")
            } else if (newState == BluetoothProfile.STATE_CONNECTED && !connection.discoverServices()) {
                fail("BLE não iniciou descoberta de serviços")
            }
        }

        override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
            if (closed) return
            if (status != BluetoothGatt.GATT_SUCCESS) return fail("BLE não descobriu serviços")
            val service = connection.getService(SERVICE)
            val writeCharacteristic = service?.getCharacteristic(TX)
            val notifyCharacteristic = service?.getCharacteristic(RX)
            // Both characteristics must exist, and TX must allow at least one kind of write.
            if (writeCharacteristic == null || notifyCharacteristic == null ||
                writeCharacteristic.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0
            ) return fail("Adaptador BLE sem UART FFF0/FFF2/FFF1 compatível")

            val descriptor = notifyCharacteristic.getDescriptor(CCCD)
            // Prefers notifications over indications when both are supported.
            val value = when {
                notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ->
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 ->
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else -> null
            }
            if (descriptor == null || value == null || !connection.setCharacteristicNotification(notifyCharacteristic, true)) {
                return fail("BLE sem notificações confirmadas")
            }
            // TX is stored here, but `ready` stays pending until the CCCD write is confirmed.
            tx = writeCharacteristic
            val started = if (Build.VERSION.SDK_INT >= 33) {
                connection.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.setValue(value)
                @Suppress("DEPRECATION")
                connection.writeDescriptor(descriptor)
            }
            if (!started) fail("BLE recusou inscrição de notificações")
        }

        override fun onDescriptorWrite(connection: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only the CCCD write counts; a successful one marks the link usable and releases
            // `connect`.
            if (closed || descriptor.uuid != CCCD) return
            if (status != BluetoothGatt.GATT_SUCCESS) fail("BLE não confirmou notificações") else {
                connected = true
                ready.complete(Unit)
            }
        }

        @Deprecated("Used on Android 12 and earlier")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // On API 33 and later, bytes come only from the overload that receives the value, so
            // each notification is queued once.
            if (Build.VERSION.SDK_INT < 33) receive(characteristic, characteristic.value ?: byteArrayOf())
        }

        override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            receive(characteristic, value)
        }

        override fun onCharacteristicWrite(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Only writes to TX resolve the pending chunk.
            if (characteristic.uuid != TX) return
            if (status == BluetoothGatt.GATT_SUCCESS) writeResult?.complete(Unit)
            else writeResult?.completeExceptionally(IOException("Erro de escrita BLE ($status)"))
        }
    }

    private fun fail(reason: String) {
        if (closed) return
        // Read before `close` resets it: a failure during setup reaches the caller only through
        // `connect`, while a drop after setup also calls `onLost`.
        val wasConnected = connected
        val error = IOException(reason)
        ready.completeExceptionally(error)
        writeResult?.completeExceptionally(error)
        close()
        if (wasConnected) onLost()
    }

    private fun receive(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        if (characteristic.service?.uuid != SERVICE || characteristic.uuid != RX) return
        // Masks each byte, so -1 becomes 255. On overflow it stops at that byte, and `fail` then
        // clears the queue.
        bytes.forEach { if (!incoming.offer(it.toInt() and 0xff)) return fail("Buffer BLE cheio; resposta invalidada") }
    }

    companion object {
        private val SERVICE: UUID = uuid("fff0")
        private val TX: UUID = uuid("fff2")
        private val RX: UUID = uuid("fff1")
        private val CCCD: UUID = uuid("2902")
        /**
         * Expands a 16-bit ID using the Bluetooth base UUID, e.g. "fff0" becomes
         * 0000fff0-0000-1000-8000-00805f9b34fb.
         */
        private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    }
}
