/*
 * Runs Robolectric tests of the device list, classic and BLE connections, disconnecting through
 * the connect button, and a command cancelled mid-flight. They use Elm327Bluetooth and Host
 * helpers, and connectedScanner supplies a scanner activity that the asserts treat as connected.
 * SuzukiOBDApp holds process-wide connection state, so the @After disconnect keeps one test's
 * session out of the next.
 */
package com.evlenor.obdscanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlenor.obdscanner.bluetooth.BluetoothManager.ConnectionState
import com.evlenor.obdscanner.stubs.elm327.Elm327Bluetooth
import com.evlenor.obdscanner.stubs.host.Host
import com.evlenor.obdscanner.ui.DeviceListActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @After
    fun disconnect() = SuzukiOBDApp.instance.disconnect()

    @Test
    fun deviceListShowsPairedDiscoveredAndBleAdapters() {
        // Installed before the activity is built, so its paired list can include the adapter.
        Elm327Bluetooth.install()
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        // A fixed measure and layout make the RecyclerView bind view holders. Without a layout,
        // findViewHolderForAdapterPosition returns null.
        fun names(id: Int) = list.findViewById<RecyclerView>(id).let { view ->
            view.measure(0, 0); view.layout(0, 0, 1000, 1000)
            (0 until view.adapter!!.itemCount).map {
                view.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvDeviceName).text.toString()
            }
        }
        assertEquals(listOf(Elm327Bluetooth.NAME), names(R.id.rvPairedDevices))

        list.findViewById<android.view.View>(R.id.btnScan).performClick()
        // After choice 0, the found device is delivered as an ACTION_FOUND broadcast. After choice
        // 1, further down, the list holds only the BLE adapter.
        Host.chooseInDialog(0)
        val found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66")
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
        )
        // Waits until one available device appears, bounded by the first argument.
        Host.idleUntil(2) { names(R.id.rvAvailableDevices).size == 1 }
        assertEquals(1, names(R.id.rvAvailableDevices).size)

        list.findViewById<android.view.View>(R.id.btnScan).performClick()
        Host.chooseInDialog(1)
        assertEquals(listOf(Elm327Bluetooth.BLE_NAME), names(R.id.rvAvailableDevices))
    }

    @Test
    fun classicConnectionValidatesAndPolls() {
        val scanner = connectedScanner()
        assertEquals(ConnectionState.CONNECTED, SuzukiOBDApp.connectionState.value)
        // A status starting with "ECU 7E8" shows that validation picked that ECU.
        assertTrue(SuzukiOBDApp.obdManager.readStatus.value.startsWith("ECU 7E8"))
        assertEquals("ELM327 v1.5", SuzukiOBDApp.elmVersion.value)
        assertTrue(Host.screen(scanner).contains("rpm"))
    }

    @Test
    fun bleConnectionValidatesAndPolls() {
        connectedScanner(ble = true)
        assertTrue(SuzukiOBDApp.bluetoothManager.bleTransport!!.isConnected)
        assertEquals("7E8", SuzukiOBDApp.obdManager.vehicleData.value.ecu)
    }

    @Test
    fun connectButtonDisconnects() {
        val scanner = connectedScanner()
        scanner.findViewById<android.view.View>(R.id.btnConnectCar).performClick()
        // The predicate is always false, so this idles for the whole bound and gives the
        // disconnect time to finish.
        Host.idleUntil(2) { false }
        assertEquals(ConnectionState.DISCONNECTED, SuzukiOBDApp.connectionState.value)
        assertNull(SuzukiOBDApp.obdManager.vehicleData.value.rpm)
        assertEquals(scanner.getString(R.string.btn_connect), scanner.findViewById<TextView>(R.id.btnConnectCar).text)

        // Polling must resume after reconnecting, and a non-null rpm is the sign that it did.
        Host.connect(scanner)
        assertTrue(Host.idleUntil(60) { SuzukiOBDApp.obdManager.vehicleData.value.rpm != null })
    }

    @Test
    fun commandCancelledAfterWritingLeavesNoReplyForTheNext() = runBlocking {
        connectedScanner()
        // Stopping polling leaves the link to this test's commands only.
        SuzukiOBDApp.instance.stopPolling()
        val adapter = SuzukiOBDApp.bluetoothManager
        adapter.sendCommand("ATI")
        // LAZY defers the send until join, which comes after the listener is registered.
        val live = launch(Dispatchers.IO, CoroutineStart.LAZY) { adapter.sendCommand("0105") }
        // The job is cancelled as soon as the 0105 write is logged, so its reply is still due on
        // the link.
        val cancelOnWrite: (Logger.LogEntry) -> Unit = { if (it.tag == "OBD_TX" && it.rawData == "0105") live.cancel() }
        Logger.addListener(cancelOnWrite)
        try { live.join() } finally { Logger.removeListener(cancelOnWrite) }
        val voltage = adapter.sendCommand("ATRV")
        // The next command must get its own voltage reply, for example "12.6V", not the leftover
        // 0105 answer.
        assertTrue(voltage, voltage.matches(Regex("\\d+\\.\\dV")))
    }
}
