/*
 * Exercises the scanner launcher through its visible text and menus: the tabs and disconnected
 * status on start, choosing and ordering cockpit metrics, the classic engine page, stored codes,
 * the transmission module and its shared transcript, CSV export of session readings, the About
 * dialog and demo mode. Most tests start from connectedScanner(), then act through Host helpers
 * that tap by label, pick menu items or choose dialog rows. Results are read back from the screen,
 * saved preferences, DataHistory or the intent handed to a share chooser. The application
 * connection is dropped after each test.
 */
package com.evlenor.obdscanner

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.evlenor.obdscanner.config.AppConfig
import com.evlenor.obdscanner.config.VehicleProfile
import com.evlenor.obdscanner.data.DataHistory
import com.evlenor.obdscanner.stubs.host.Host
import com.evlenor.obdscanner.ui.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScannerJobsTest {
    @After
    fun disconnect() = SuzukiOBDApp.instance.disconnect()

    /** The chooser's inner intent. */
    private fun shared(activity: android.app.Activity): Intent =
        shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun launcherStartsWithItsTabs() {
        val scanner = Host.launch()
        val tabs = scanner.findViewById<TabLayout>(R.id.tabLayout)
        // The whole list is compared, so adding, removing or reordering a tab breaks this
        // assertion.
        assertEquals(listOf("Motor", "Falhas", "Câmbio"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertTrue(Host.screen(scanner).contains(scanner.getString(R.string.status_disconnected)))
    }

    @Test
    fun cockpitShowsChosenMetricsInTheirOrder() {
        val scanner = connectedScanner()
        assertTrue(Host.screen(scanner).contains(" rpm"))
        Host.tap(scanner, "Escolher indicadores")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).let {
            // The test expects this click on row index 5 to add engine load ("Carga do motor"),
            // which the saved list and the screen then include.
            it.listView.performItemClick(null, 5, 0)
            it.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Host.tap(scanner, "Ordenar")
        // Picking row 1 of the ordering dialog gives the order checked next. The preference keeps
        // metric keys comma-separated, in display order.
        Host.chooseInDialog(1)
        val saved = scanner.getSharedPreferences("deloria_cockpit", 0).getString("metrics", null)
        assertEquals("speed,rpm,coolant,voltage,load", saved)
        assertTrue(Host.screen(scanner).contains("Carga do motor"))
    }

    @Test
    fun classicViewSwitchesTheEnginePage() {
        val scanner = connectedScanner()
        Host.menu(scanner, R.id.menu_classic_view)
        // The menu item must change the shared AppConfig.modern flag, not only this screen.
        assertEquals(false, AppConfig.modern.value)
        // The classic page shows its "Rotação:" label once rebuilt, so the test waits for it.
        assertTrue(Host.idleUntil(15) { Host.screen(scanner).contains("Rotação:") })
        assertTrue(Host.screen(scanner).contains("Fim do ciclo:"))
    }

    @Test
    fun storedCodesAreReadWithDescriptions() {
        val scanner = connectedScanner()
        scanner.findViewById<android.view.View>(R.id.btnClearDtc).performClick()
        assertTrue(Host.idleUntil(30) { Host.screen(scanner).contains("P0171") })
        // The code is expected together with its description text, not as a bare code.
        assertTrue(Host.screen(scanner).contains("Sistema muito pobre Banco 1"))
    }

    @Test
    fun transmissionModuleIsReadAndShared() {
        // AppConfig is set up and given the profile before connectedScanner() builds the launcher.
        AppConfig.init(RuntimeEnvironment.getApplication())
        AppConfig.setVehicleProfile(VehicleProfile.VITARA_2020)
        val scanner = connectedScanner()
        scanner.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        // This wait's result is not asserted; it only gives the tab time to show its read button
        // before the tap.
        Host.idleUntil(10) { Host.screen(scanner).contains("Ler módulo do câmbio") }
        Host.tap(scanner, "Ler módulo do câmbio")
        // The summary must report four blocks read ("4 blocos lidos").
        assertTrue(Host.idleUntil(40) { Host.screen(scanner).contains("4 blocos lidos") })
        Host.tap(scanner, "Compartilhar transcrição")
        // The chooser's inner intent must carry the transcript as plain text containing 2180.
        assertTrue(shared(scanner).getStringExtra(Intent.EXTRA_TEXT)!!.contains("2180"))
    }

    @Test
    fun sessionReadingsAreExportedAsCsv() {
        // The export goes through FileProvider, so its cached roots are cleared first.
        forgetFileProviderRoots()
        val scanner = connectedScanner()
        // At least two readings are needed, because the check below uses history entry 1.
        assertTrue(Host.idleUntil(30) { DataHistory.getHistory().size >= 2 })
        Host.menu(scanner, R.id.menu_export_data)
        val uri = shared(scanner).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is read back through the content resolver, as a receiving app would read it.
        val csv = scanner.contentResolver.openInputStream(uri)!!.bufferedReader().readText().lines()
        assertTrue(csv.first().contains("RPM", ignoreCase = true))
        // Row 0 is the header, so csv[2] holds history entry 1. The rpm is matched between commas,
        // so it must sit neither in the first nor in the last column.
        assertTrue(csv[2].contains(",${DataHistory.getHistory()[1].data.rpm},"))
    }

    @Test
    fun aboutShowsTheVersion() {
        val scanner = Host.launch()
        Host.menu(scanner, R.id.menu_about)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The expected text comes from BuildConfig, so a version change does not affect this
        // check.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(BuildConfig.VERSION_NAME))
    }

    @Test
    fun demoModeFeedsTheDashboard() {
        val scanner = Host.launch()
        Host.menu(scanner, R.id.menu_demo_mode)
        // Demo mode starts another activity. MainActivity is built from that started intent, so
        // any extras it carries reach the new screen.
        val intent = shadowOf(scanner).nextStartedActivity
        val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(Host.idleUntil(10) { main.findViewById<TextView>(R.id.tvRpm).text.endsWith("rpm") })
        assertTrue(DataHistory.getHistory().isNotEmpty())
        main.finish()
    }
}
