// Stand-in host: what a user and a phone do, done in Robolectric. It starts the launcher, taps
// through the connect flow (connect button, device list, classic or BLE) and reads the screen.
package com.evlenor.obdscanner.stubs.host

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.ui.DeviceListActivity
import com.evlenor.obdscanner.ui.ScannerActivity
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

object Host {
    /**
     * Runs the main looper and real time together until the condition holds or time runs out; the
     * looper's clock moves 50 ms for every 20 ms of real time or more.
     */
    fun idleUntil(seconds: Int = 20, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    fun launch(): ScannerActivity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()

    /**
     * Taps the connect button, then in the device list the paired adapter and the classic link,
     * or a BLE search, the adapter it finds and the BLE link.
     */
    fun connect(activity: Activity, ble: Boolean = false) {
        val button = activity.findViewById<View>(R.id.btnConnectCar) ?: activity.findViewById(R.id.btnConnect)
        button.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, request.intent).setup().get()
        if (ble) {
            list.findViewById<View>(R.id.btnScan).performClick()
            chooseInDialog(1)
        }
        tapFirst(list.findViewById(if (ble) R.id.rvAvailableDevices else R.id.rvPairedDevices))
        chooseInDialog(if (ble) 1 else 0)
        val result = shadowOf(list)
        shadowOf(activity).receiveResult(request.intent, result.resultCode, result.resultIntent ?: Intent())
    }

    fun tapFirst(list: RecyclerView) {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Picks an item of the dialog on screen. */
    fun chooseInDialog(index: Int) {
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(null, index, 0)
        ShadowLooper.idleMainLooper()
    }

    /** Taps the visible view showing this text. */
    fun tap(activity: Activity, text: String) {
        fun find(view: View): View? {
            if (view.visibility != View.VISIBLE) return null
            if (view is TextView && view.text.toString() == text) return view
            return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        }
        requireNotNull(find(activity.window.decorView)) { "Nada mostra \"$text\"" }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Opens the scanner's main menu and picks an item. */
    fun menu(activity: Activity, item: Int) {
        activity.findViewById<View>(R.id.btnMenu).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        ShadowLooper.idleMainLooper()
    }

    /** The texts a user sees on the activity's screen, one per line. */
    fun screen(activity: Activity): String = buildString {
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) appendLine(view.text.toString().replace('\n', ' '))
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }
}
