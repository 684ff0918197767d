/*
 * Drives app activities under Robolectric and checks what a user reaches outside the engine
 * screens: the two help pages load their bundled HTML, the update button offers a newer release
 * and opens its download elsewhere, and the classic dashboard connects, reads codes and refuses to
 * clear them. Each test builds or launches its own activity. The update test owns the servers it
 * starts and stops them in finally. After every test the application connection is dropped, so the
 * next test starts disconnected.
 */
package com.evlenor.obdscanner

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evlenor.obdscanner.stubs.host.Host
import com.evlenor.obdscanner.stubs.servers.StandInServers
import com.evlenor.obdscanner.ui.DiagnosticGuideActivity
import com.evlenor.obdscanner.ui.MainActivity
import com.evlenor.obdscanner.ui.WhatsNewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PagesJobsTest {
    /**
     * JUnit runs this after each test, failing ones included, so a connection made in one test
     * does not reach the next.
     */
    @After
    fun disconnect() = SuzukiOBDApp.instance.disconnect()

    private fun page(activity: android.app.Activity, asset: String) {
        val web = activity.findViewById<WebView>(R.id.webView)
        // The URL must be the asset form for this exact file name, so a page loaded from another
        // place or under another name does not match.
        assertEquals("file:///android_asset/$asset", shadowOf(web).lastLoadedUrl)
        // The asset is also read directly and must contain an h1, so an empty or truncated page
        // fails as well.
        assertTrue(activity.assets.open(asset).bufferedReader().readText().contains("<h1>"))
    }

    @Test
    fun whatsNewAndGuidePagesLoadTheirAssets() {
        page(Robolectric.buildActivity(WhatsNewActivity::class.java).setup().get(), "novidades.html")
        page(Robolectric.buildActivity(DiagnosticGuideActivity::class.java).setup().get(), "diagnostico_completo.html")
    }

    @Test
    fun updateCheckOffersTheNewerRelease() {
        val servers = StandInServers.start()
        try {
            val scanner = Host.launch()
            scanner.findViewById<View>(R.id.btnUpdates).performClick()
            // The dialog appears only after the update check has answered, so the test waits for
            // it through Host.idleUntil and asserts that the wait succeeded.
            assertTrue(Host.idleUntil(20) { ShadowDialog.getLatestDialog()?.isShowing == true })
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The newer release number must appear in the dialog title itself, not only in its
            // message.
            assertTrue(dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains("1.15.0"))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the work the positive button posted on the main looper, so the started activity
            // is recorded before it is read.
            ShadowLooper.idleMainLooper()
            val open = shadowOf(scanner).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            // Accepting must hand the download address to another app through ACTION_VIEW.
            assertEquals("https://updates.example/download", open.dataString)
        } finally {
            servers.stop()
        }
    }

    @Test
    fun classicDashboardConnectsReadsAndRefusesClearing() {
        // Installed before MainActivity is built and connected.
        com.evlenor.obdscanner.stubs.elm327.Elm327Bluetooth.install()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.connect(main)
        // Text ending in "rpm" shows that live data has arrived; only then is the status expected
        // to read connected.
        assertTrue(Host.idleUntil { main.findViewById<TextView>(R.id.tvRpm).text.endsWith("rpm") })
        assertEquals(main.getString(R.string.status_connected), main.findViewById<TextView>(R.id.tvStatus).text)
        main.findViewById<View>(R.id.btnReadDtc).performClick()
        // Reading codes gets a longer limit than the rpm wait. The code must appear joined to its
        // description by an em dash.
        assertTrue(Host.idleUntil(30) { main.findViewById<TextView>(R.id.tvDtcCodes).text.contains("P0171 — Sistema muito pobre Banco 1") })
        main.findViewById<View>(R.id.btnClearDtc).performClick()
        // The refusal is a toast saying "somente leitura" (read-only), which may appear at any
        // point within the limit.
        assertTrue(Host.idleUntil(10) { ShadowToast.getTextOfLatestToast()?.contains("somente leitura") == true })
        main.findViewById<View>(R.id.btnViewLogs).performClick()
        // The log button must start the log viewer, checked by class name as a string.
        assertEquals("com.evlenor.obdscanner.ui.LogViewerActivity", shadowOf(main).nextStartedActivity.component!!.className)
    }
}
