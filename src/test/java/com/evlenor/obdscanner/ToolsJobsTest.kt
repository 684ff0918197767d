/*
 * Runs the scanner's tool screens against a connected simulated car: the transmission monitor, the
 * ECU report, the full diagnostic, and the command terminal with its deep scan. Each test first
 * calls connectedScanner() so the application holds a live connection, then builds the tool
 * activity directly. Results are read from text views, the clipboard or the text handed to a share
 * chooser. The connection is dropped after each test, and the wait limits grow with the work, up
 * to 300 for the deep scan.
 */
package com.evlenor.obdscanner

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evlenor.obdscanner.stubs.host.Host
import com.evlenor.obdscanner.ui.AdvancedActivity
import com.evlenor.obdscanner.ui.DiagnosticActivity
import com.evlenor.obdscanner.ui.EcuInfoActivity
import com.evlenor.obdscanner.ui.TransmissionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ToolsJobsTest {
    @After
    fun disconnect() = SuzukiOBDApp.instance.disconnect()

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads the plain text of the intent wrapped inside the share chooser.
     */
    private fun shared(activity: android.app.Activity): String =
        shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!

    @Test
    fun transmissionMonitorScansPidsAndCopiesThem() {
        connectedScanner()
        val monitor = Robolectric.buildActivity(TransmissionActivity::class.java).setup().get()
        fun engineReads(): Boolean {
            // Blanking the field first makes the wait see a fresh reading, not one already on
            // screen.
            monitor.findViewById<TextView>(R.id.tvEngineRpm).text = ""
            return Host.idleUntil(20) { text(monitor, R.id.tvEngineRpm).contains(Regex("\\d")) }
        }
        assertTrue(engineReads())
        // The KWP setup the monitor needs is outside the read-only filter, so Start is refused,
        // and the engine is read again.
        monitor.findViewById<View>(R.id.btnStartTcm).performClick()
        // The exact failure status must appear.
        assertTrue(Host.idleUntil(60) { text(monitor, R.id.tvStatus) == "Falha ao inicializar TCM" })
        assertTrue(engineReads())
        monitor.findViewById<View>(R.id.btnScanPids).performClick()
        assertTrue(Host.idleUntil(60) { text(monitor, R.id.tvStatus).endsWith("PIDs encontrados") })
        // The scan result opens a dialog whose neutral button copies the list.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val clip = (monitor.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied list must begin with the entry for PID 05.
        assertTrue(clip.getItemAt(0).text.startsWith("05: "))
        // Live engine values must still come in after the scan and copy.
        assertTrue(engineReads())
    }

    @Test
    fun ecuReportIsBuiltAndShared() {
        connectedScanner()
        val info = Robolectric.buildActivity(EcuInfoActivity::class.java).setup().get()
        // The report is complete once its loading section is gone.
        assertTrue(Host.idleUntil(120) { info.findViewById<View>(R.id.loadingSection).visibility == View.GONE })
        assertTrue(Host.screen(info).contains("ELM327 v1.5"))
        // Both the adapter version and the car's VIN must appear in the report.
        assertTrue(Host.screen(info).contains("JS3TD54V8L4100001"))
        info.findViewById<View>(R.id.btnShare).performClick()
        // The shared text must include the protocol section header.
        assertTrue(shared(info).contains("=== PROTOCOLO OBD-II ==="))
    }

    @Test
    fun fullDiagnosticRunsEveryPhaseAndExports() {
        connectedScanner()
        val diagnostic = Robolectric.buildActivity(DiagnosticActivity::class.java).setup().get()
        diagnostic.findViewById<View>(R.id.btnStartDiag).performClick()
        // The wait ends when the run stops, pass or fail, so errors and progress are checked
        // separately afterwards.
        assertTrue(Host.idleUntil(120) { !diagnostic.isRunning })
        val log = text(diagnostic, R.id.tvLog)
        assertTrue(log.contains("Diagnóstico concluído!"))
        assertTrue(log.contains("P0171 — Sistema muito pobre Banco 1"))
        assertTrue(log.contains("VIN: JS3TD54V8L4100001"))
        assertTrue(log.contains("2 ECU(s) responderam: 0x7E8, 0x7E9"))
        assertEquals(0, diagnostic.errorCount)
        // A finished run leaves the progress bar at 100 with no errors counted.
        assertEquals(100, diagnostic.findViewById<android.widget.ProgressBar>(R.id.progressBar).progress)
        diagnostic.findViewById<View>(R.id.btnExportDiag).performClick()
        // The exported text must contain the summary section.
        assertTrue(shared(diagnostic).contains("RESUMO"))
    }

    @Test
    fun terminalSendsReadOnlyCommands() {
        connectedScanner()
        val terminal = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        terminal.findViewById<EditText>(R.id.etCommand).setText("010C")
        terminal.findViewById<View>(R.id.btnSend).performClick()
        // A mode 01 request is let through, and its raw reply appears with the 7E8 header.
        assertTrue(Host.idleUntil(20) { text(terminal, R.id.tvConsole).contains("7E8 04 41 0C") })
        terminal.findViewById<EditText>(R.id.etCommand).setText("04")
        terminal.findViewById<View>(R.id.btnSend).performClick()
        // Mode 04 clears codes, so the terminal blocks it and prints BLOQUEADO right after the
        // echoed command.
        assertTrue(Host.idleUntil(20) { text(terminal, R.id.tvConsole).contains("> 04\nBLOQUEADO") })
        terminal.findViewById<View>(R.id.chipAtVersion).performClick()
        // The version chip's command must return the adapter version.
        assertTrue(Host.idleUntil(20) { text(terminal, R.id.tvConsole).contains("ELM327 v1.5") })
        terminal.findViewById<View>(R.id.btnClear).performClick()
        // Clear empties the console completely.
        assertEquals("", text(terminal, R.id.tvConsole))
    }

    @Test
    fun deepScanSavesItsReport() {
        connectedScanner()
        val terminal = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        terminal.findViewById<View>(R.id.btnDeepScan).performClick()
        // The console must report the saved report and include phase 7.
        assertTrue(Host.idleUntil(300) { text(terminal, R.id.tvConsole).contains("Relatório salvo") })
        assertTrue(text(terminal, R.id.tvConsole).contains("FASE 7"))
    }
}
