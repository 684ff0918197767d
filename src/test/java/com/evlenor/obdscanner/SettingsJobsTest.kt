/*
 * Drives SettingsActivity and LogViewerActivity through their dialogs. It covers the technical
 * options (connection mode, extra debug and version line), the garage of cars, and the log
 * viewer's raw-line copy, share and clear. In the garage, adding, validating, editing, selecting
 * and deleting must keep AppConfig's vehicle profile in step with the active car. Every screen
 * from settings() is remembered, so close() can destroy it. The dialog helpers act on the latest
 * dialog shown: field() finds inputs by tag in its window, and save() presses its positive button
 * and runs the main looper. Each step must therefore open the right dialog before using them.
 */
package com.evlenor.obdscanner

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evlenor.obdscanner.config.AppConfig
import com.evlenor.obdscanner.config.VehicleProfile
import com.evlenor.obdscanner.stubs.host.Host
import com.evlenor.obdscanner.ui.LogViewerActivity
import com.evlenor.obdscanner.ui.SettingsActivity
import com.google.android.material.textfield.TextInputLayout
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

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Controllers are kept rather than activities, so close() can take each screen through
     * destroy.
     */
    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<SettingsActivity>>()

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { screens += it }.get()

    /** AppConfig outlives the test; a settings screen left open would follow the next test's changes. */
    @After
    fun close() = screens.forEach { it.destroy() }

    @Test
    fun connectionModeDebugAndVersion() {
        val screen = settings()
        Host.tap(screen, "Suporte e opções avançadas")
        // Tapping the support row must reveal the hidden technical options panel.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.technicalOptions).visibility)
        screen.findViewById<View>(R.id.cardCanProtocol).performClick()
        // Clicking the card alone must change the mode held in AppConfig and check the matching
        // radio button.
        assertEquals(AppConfig.ConnectionMode.CAN_PROTOCOL, AppConfig.currentMode.value)
        assertTrue(screen.findViewById<RadioButton>(R.id.rbCanProtocol).isChecked)
        screen.findViewById<View>(R.id.switchExtraDebug).performClick()
        assertTrue(AppConfig.extraDebug.value)
        // The version text is compared literally here, unlike the About test, which reads
        // BuildConfig.
        assertEquals("Versão 1.14.0", screen.findViewById<TextView>(R.id.tvAppVersion).text)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Inputs are looked up by tag across the whole dialog window, so each form field needs a tag
     * equal to its key.
     */
    private fun field(key: String) = dialog().window!!.decorView.findViewWithTag<EditText>(key)

    private fun save() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the positive button posted, so validation errors or saved changes are visible
        // to the next line.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun garageAddsEditsSelectsAndDeletesCars() {
        val screen = settings()
        val garage = SuzukiOBDApp.instance.garage
        screen.findViewById<View>(R.id.btnVehicleProfile).performClick()
        // With no cars saved, row 0 is the add entry. The garage list shows cars first and the add
        // entry after them, so with one car the add entry is row 1.
        Host.chooseInDialog(0)
        field("year").setText("1850")
        save()
        // Saving with no brand and year 1850 triggers validation. Each error sits on the
        // TextInputLayout two parents above its EditText.
        assertEquals("Informe a marca", (field("brand").parent.parent as TextInputLayout).error)
        assertEquals("Informe um ano válido", (field("year").parent.parent as TextInputLayout).error)
        field("brand").setText("Suzuki"); field("model").setText("Vitara"); field("year").setText("2020"); field("engine").setText("1.4 turbo")
        save()
        // Saving the first car makes it active, and its details select the matching reading
        // profile.
        assertEquals(VehicleProfile.VITARA_2020, AppConfig.vehicleProfile.value)
        val vitara = garage.active.value!!

        screen.findViewById<View>(R.id.btnVehicleProfile).performClick()
        // One car now exists, so row 1 is the add entry.
        Host.chooseInDialog(1)
        field("brand").setText("Fiat"); field("model").setText("Uno"); field("year").setText("2010"); field("nickname").setText("Unão")
        save()
        // The profile switches to GENERIC, which shows that the newly added car became active.
        assertEquals(VehicleProfile.GENERIC, AppConfig.vehicleProfile.value)
        // The screen must show the new car's nickname.
        assertTrue(Host.screen(screen).contains("Unão"))

        screen.findViewById<View>(R.id.btnVehicleProfile).performClick()
        // Row 0 opens the first car. In its action dialog, row 1 edits, while row 0 selects and
        // row 2 deletes in the steps below.
        Host.chooseInDialog(0)
        Host.chooseInDialog(1)
        field("nickname").setText("Vitara da família")
        save()
        // An edit keeps the car's id, so the car is found by id, and its label now gives the
        // nickname.
        assertEquals("Vitara da família", garage.vehicles.value.first { it.id == vitara.id }.label)

        // Saving moves the edited car to the end: the Uno is first now.
        screen.findViewById<View>(R.id.btnVehicleProfile).performClick()
        // Row 0 now holds the other car, and action 0 selects it.
        Host.chooseInDialog(0)
        Host.chooseInDialog(0)
        assertEquals("Unão", garage.active.value!!.label)
        // Selecting a car moves the reading profile with it.
        assertEquals(VehicleProfile.GENERIC, AppConfig.vehicleProfile.value)

        // Deleting the active car selects the one left, and the reading profile follows it.
        screen.findViewById<View>(R.id.btnVehicleProfile).performClick()
        // Action 2 deletes the car after a confirmation dialog, whose positive button is pressed
        // next.
        Host.chooseInDialog(0)
        Host.chooseInDialog(2)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Only the first car's id remains. It becomes active again and brings its profile back.
        assertEquals(listOf(vitara.id), garage.vehicles.value.map { it.id })
        assertEquals(vitara.id, garage.active.value!!.id)
        assertEquals(VehicleProfile.VITARA_2020, AppConfig.vehicleProfile.value)
    }

    @Test
    fun logsShowRawDataCopyClearAndShare() {
        // Sharing logs goes through FileProvider, so its cached roots are cleared first.
        forgetFileProviderRoots()
        var heard = 0
        // An object expression is used so that this names the listener itself, which a lambda
        // cannot do, letting the listener remove itself on its first call.
        Logger.addListener(object : (Logger.LogEntry) -> Unit {
            override fun invoke(entry: Logger.LogEntry) { heard++; Logger.removeListener(this) }
        })
        Logger.obdReceive("7E8 04 41 0C 0C 30")
        // The count is checked straight after the call, so delivery must happen before obdReceive
        // returns.
        assertEquals(1, heard)
        val screen = settings()
        screen.findViewById<View>(R.id.btnSupportLogs).performClick()
        // The log viewer is built from the intent the support button started, so it keeps that
        // intent's extras.
        val logs = Robolectric.buildActivity(LogViewerActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val list = logs.findViewById<RecyclerView>(R.id.rvLogs)
        // RecyclerView creates children only after measure and layout. The very tall bounds let it
        // bind every row, so the raw line is among the children.
        list.measure(0, 0); list.layout(0, 0, 1000, 100_000)
        val raw = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvMessage).text.contains("7E8 04 41 0C") }
        raw.performClick()
        ShadowLooper.idleMainLooper()
        // In the row's dialog the neutral button copies; the clip must equal the whole received
        // line.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        val clip = (logs.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("7E8 04 41 0C 0C 30", clip.getItemAt(0).text)

        logs.findViewById<View>(R.id.btnShareLogs).performClick()
        // The chooser wraps the send intent in EXTRA_INTENT, and the log file is read through its
        // stream URI.
        val send = shadowOf(logs).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val file = logs.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!
            .bufferedReader().readText()
        assertTrue(file.contains("7E8 04 41 0C 0C 30"))

        logs.findViewById<View>(R.id.btnClearLogs).performClick()
        // Clearing asks for confirmation. Afterwards both the list and Logger's stored entries
        // must lack the raw line.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(Logger.getLogs().none { it.message.contains("7E8 04 41 0C") })
    }
}
