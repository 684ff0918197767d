// Stand-in: joins the ELM327 stand-in to the app through Robolectric's Bluetooth shadows. A classic
// adapter appears as a bonded device whose RFCOMM sockets are served, one after another, over
// their piped streams; a BLE adapter appears as a scan result, and its GATT connection gets the
// UART service FFF0 (FFF2 write, FFF1 notify with its 2902 descriptor), the app's writes reaching
// the stand-in and its replies coming back as notifications.
package com.evlenor.obdscanner.stubs.elm327

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

object Elm327Bluetooth {
    const val ADDRESS = "00:1D:A5:68:98:8B"
    const val NAME = "OBDII"
    const val BLE_ADDRESS = "C0:FF:EE:00:0F:F0"
    const val BLE_NAME = "OBDBLE"
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private var current: Any? = null
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /** Puts a paired classic adapter and a BLE adapter for this car in range; returns the classic one. */
    fun install(car: SimulatedCar = SimulatedCar()): BluetoothDevice {
        val context = RuntimeEnvironment.getApplication()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))

        // Robolectric hands every RFCOMM request the same socket until it is reset, so the socket is
        // served as it is made; once the app closes it, a new one takes its place until the next
        // install, whose car serves from then on.
        val elm = Elm327(car)
        val install = Any()
        synchronized(this) { current = install; ShadowBluetoothDevice.reset() }
        daemon {
            var socket: ShadowBluetoothSocket? = null
            while (true) {
                socket = synchronized(this) {
                    if (current !== install) return@daemon
                    if (socket != null) ShadowBluetoothDevice.reset()
                    shadowOf(device.createRfcommSocketToServiceRecord(SPP))
                }
                elm.serve(untilClosed(socket), socket.inputStreamFeeder)
            }
        }

        val ble = adapter.getRemoteDevice(BLE_ADDRESS)
        shadowOf(ble).setName(BLE_NAME)
        shadowOf(ble).setGattConnectionInterceptor { gatt -> serveGatt(gatt, Elm327(car)) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(ble, null, -55, 0L))
        return device
    }

    /** What the app writes to the socket, ending when the app closes it. */
    private fun untilClosed(socket: ShadowBluetoothSocket) = object : InputStream() {
        override fun available() = socket.outputStreamSink.available()
        override fun read(): Int {
            while (ReflectionHelpers.getField<Any>(socket, "state").toString() != "CLOSED") {
                if (available() > 0) return socket.outputStreamSink.read()
                Thread.sleep(20)
            }
            return -1
        }
    }

    private fun serveGatt(gatt: BluetoothGatt, elm: Elm327) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(
            uuid("fff2"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val rx = BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        rx.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)

        val app = shadow.gattCallback
        val written = LinkedBlockingQueue<Int>()
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                if (c.uuid == tx.uuid) c.value.forEach { written.put(it.toInt() and 0xFF) }
                app.onCharacteristicWrite(g, c, status)
            }
        })
        val input = object : InputStream() {
            override fun available() = written.size
            override fun read(): Int {
                while (!shadow.isClosed) written.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
                return -1
            }
        }
        val output = object : OutputStream() {
            override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)
            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                bytes.copyOfRange(offset, offset + length).toList().chunked(20).forEach {
                    if (!shadow.isClosed) app.onCharacteristicChanged(gatt, rx, it.toByteArray())
                }
            }
        }
        daemon {
            // The link comes up after connectGatt has returned, as on a device.
            Thread.sleep(50)
            shadow.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            elm.serve(input, output)
        }
    }

    private fun daemon(body: () -> Unit) = Thread(body).apply { isDaemon = true; start() }
}
