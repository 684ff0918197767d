package com.evlenor.obdscanner.ui

/** Descriptor of a single PID-based query. */
data class PidQuery(
    val pid: String,
    val name: String,
    val parser: (String) -> String
)
