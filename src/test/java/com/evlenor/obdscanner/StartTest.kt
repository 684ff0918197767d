package com.evlenor.obdscanner

import com.evlenor.obdscanner.ui.ScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsTabs() {
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        assertEquals(3, tabs.tabCount)
        assertEquals("Motor", tabs.getTabAt(0)!!.text)
    }
}
