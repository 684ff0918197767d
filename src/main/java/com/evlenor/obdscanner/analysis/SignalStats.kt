/*
 * Holds one signal's reading count, minimum, maximum and mean.
 */
package com.evlenor.obdscanner.analysis

data class SignalStats(val count: Int, val min: Double, val max: Double, val mean: Double)
