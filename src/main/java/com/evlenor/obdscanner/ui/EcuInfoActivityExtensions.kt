package com.evlenor.obdscanner.ui

import android.view.View

/** Hides the loading section and re-enables the refresh button. */
internal fun EcuInfoActivity.finishLoading() {
    // GONE also frees the section's layout space, which INVISIBLE would keep.
    binding.loadingSection.visibility = View.GONE
    binding.btnRefresh.isEnabled = true
}
