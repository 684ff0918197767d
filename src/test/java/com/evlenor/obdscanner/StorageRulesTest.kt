/*
 * Checks storage and parsing rules that need an Android context but no screen. The garage store
 * reloads saved cars and clears the active one on delete, AppConfig falls back from unknown stored
 * names, and the advice client accepts only an https root. The Logger writes to a file, the CSV
 * keeps its layout under a Portuguese locale, and OBDManager refuses an adapter that answers every
 * command with "?". Each test uses the Robolectric application as context, and several rely on
 * state kept in SharedPreferences or in singletons such as AppConfig and DataHistory.
 */
package com.evlenor.obdscanner

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.evlenor.obdscanner.analysis.InjectionAdviceClient
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import com.evlenor.obdscanner.config.AppConfig
import com.evlenor.obdscanner.config.GarageStore
import com.evlenor.obdscanner.config.GarageVehicle
import com.evlenor.obdscanner.config.VehicleProfile
import com.evlenor.obdscanner.data.DataHistory
import com.evlenor.obdscanner.obd.OBDManager
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun garageStoreLoadsSavedCarsAndDropsTheActiveOne() {
        // Each new GarageStore reads what was stored, so building another one below shows what was
        // persisted.
        val first = GarageStore(context)
        val uno = GarageVehicle(brand = "Fiat", model = "Uno", year = 2010)
        first.save(uno)
        // A year of 1800 is refused with IllegalArgumentException, and the reload below shows the
        // refused car was not kept.
        assertThrows(IllegalArgumentException::class.java) { first.save(GarageVehicle(brand = "Fiat", model = "Uno", year = 1800)) }
        val loaded = GarageStore(context)
        assertEquals(listOf(uno), loaded.vehicles.value)
        // The only saved car is loaded as the active one.
        assertEquals(uno.id, loaded.active.value?.id)
        loaded.delete(uno.id)
        assertNull(GarageStore(context).active.value)
        // Deleting the active car leaves none active and moves AppConfig to the GENERIC profile.
        assertEquals(VehicleProfile.GENERIC, AppConfig.vehicleProfile.value)
    }

    @Test
    fun storedConnectionModeFallsBackToStandard() {
        // Unknown names are written straight into the preferences that AppConfig.init reads.
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("connection_mode", "TURBO").putString("vehicle_profile", "OUTRO").apply()
        AppConfig.init(context)
        // "TURBO" names no connection mode, so init falls back to STANDARD, and the unknown
        // profile falls back to GENERIC.
        assertEquals(AppConfig.ConnectionMode.STANDARD, AppConfig.currentMode.value)
        assertEquals(VehicleProfile.GENERIC, AppConfig.vehicleProfile.value)
        AppConfig.setConnectionMode(AppConfig.ConnectionMode.CAN_PROTOCOL)
        // init runs again so the mode is read back from storage; CAN_PROTOCOL then gives "CAN" as
        // the protocol.
        AppConfig.init(context)
        assertEquals("CAN", AppConfig.getObdProtocol())
    }

    @Test
    fun adviceClientTakesOnlyAnHttpsRoot() {
        val client = InjectionAdviceClient(context)
        // Plain http is refused, and so is an https address that carries a path.
        assertThrows(IllegalArgumentException::class.java) { client.configure("http://localhost:443") }
        assertThrows(IllegalArgumentException::class.java) { client.configure("https://localhost:443/v1") }
        context.getSharedPreferences("scanner_injection_access", Context.MODE_PRIVATE).edit().putString("token", "t").apply()
        // The token is stored before configure, which must pick it up and report authenticated.
        client.configure("https://injection-advice.example/")
        assertTrue(client.authenticated)
        // Moving to another root drops authentication, and the new root is kept exactly as given.
        client.configure("https://localhost:443")
        assertFalse(client.authenticated)
        assertEquals("https://localhost:443", client.endpoint)
    }

    @Test
    fun loggerWritesItsFile() {
        Logger.init(context)
        Logger.warning("TESTE", "linha no arquivo")
        // The warning must reach the log file content, not only memory.
        assertTrue(Logger.getLogFileContent().contains("linha no arquivo"))
        assertTrue(Logger.getAllLogFiles(context).isNotEmpty())
    }

    @Test
    fun csvKeepsTenColumnsInPortuguese() {
        val previous = Locale.getDefault()
        // Brazilian Portuguese writes decimals with a comma, which would split a column; the
        // previous locale is restored in finally.
        Locale.setDefault(Locale("pt", "BR"))
        try {
            DataHistory.startSession()
            DataHistory.addDataPoint(OBDManager.VehicleData(rpm = 800, voltage = 14.12f, throttle = 45.9f))
            val rows = DataHistory.exportToCsv().trim().lines()
            assertEquals(2, rows.size)
            // Ten columns after splitting on commas shows that 14.12 kept its dot.
            assertEquals(10, rows[1].split(',').size)
            // Unset values are empty columns: rpm 800, two empty, throttle 45.9 written as 45,
            // three empty, then voltage 14.12 last.
            assertTrue(rows[1].endsWith(",800,,,45,,,,14.12"))
        } finally {
            Locale.setDefault(previous)
        }
    }

    @Test
    fun initializeRefusesAnAdapterThatDoesNotConfirm() = runBlocking {
        // A clone adapter that answers "?" to everything.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // The serial-port profile UUID; Robolectric's shadow socket exposes pipes for both
        // directions.
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        socket.connect()
        val shadow = shadowOf(socket)
        Thread {
            // Ends when the test's pipes close.
            runCatching {
                while (true) {
                    // Each command ends with a carriage return, so every CR gets one "?" reply
                    // followed by the prompt.
                    if (shadow.outputStreamSink.read() == '\r'.code) {
                        shadow.inputStreamFeeder.write("?\r\r>".toByteArray()); shadow.inputStreamFeeder.flush()
                    }
                }
            }
        }.apply { isDaemon = true }.start()
        val manager = BluetoothManager(context).apply {
            // The socket, streams and CONNECTED state are set directly, so the manager skips its
            // own connect.
            bluetoothSocket = socket
            inputStream = socket.inputStream
            outputStream = socket.outputStream
            _connectionState.value = BluetoothManager.ConnectionState.CONNECTED
        }
        val obd = OBDManager(manager)
        // initialize() must return false, report that the adapter did not confirm ATD, and leave
        // isInitialized false.
        assertFalse(obd.initialize())
        assertEquals("Adaptador não confirmou ATD", obd.readStatus.value)
        assertFalse(obd.isInitialized.value)
    }
}
