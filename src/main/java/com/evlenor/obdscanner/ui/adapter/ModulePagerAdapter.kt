/*
 * Supplies the three pages of a ViewPager2: engine, fault codes and transmission. The modern flag
 * picks which engine screen is built. Each createFragment call returns a new fragment instance,
 * which FragmentStateAdapter then keeps and restores.
 */
package com.evlenor.obdscanner.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.evlenor.obdscanner.ui.fragments.CockpitFragment
import com.evlenor.obdscanner.ui.fragments.DTCFragment
import com.evlenor.obdscanner.ui.fragments.StandardEngineFragment
import com.evlenor.obdscanner.ui.fragments.TransmissionFragment

/**
 * Seletor de módulos do scanner via ViewPager2.
 *
 * - [TAB_ENGINE]  → CockpitFragment ou StandardEngineFragment (Motor)
 * - [TAB_DTC]     → DTCFragment      (Falhas)
 * - [TAB_TRANSMISSION] → TransmissionFragment (Câmbio)
 */
class ModulePagerAdapter(
    activity: FragmentActivity,
    private val modern: Boolean = true
) : FragmentStateAdapter(activity) {

    companion object {
        const val TAB_ENGINE       = 0
        const val TAB_DTC          = 1
        const val TAB_TRANSMISSION = 2

        /**
         * The page count comes from this list, so its order must match the TAB_ constants above.
         */
        val TITLES = listOf("Motor", "Falhas", "Câmbio")
    }

    override fun getItemCount(): Int = TITLES.size

    /**
     * Any position outside the three constants falls back to the same engine screen as TAB_ENGINE.
     */
    override fun createFragment(position: Int): Fragment = when (position) {
        TAB_ENGINE       -> if (modern) CockpitFragment() else StandardEngineFragment()
        TAB_DTC          -> DTCFragment()
        TAB_TRANSMISSION -> TransmissionFragment()
        else             -> if (modern) CockpitFragment() else StandardEngineFragment()
    }
}
