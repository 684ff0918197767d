/*
 * Reuses UnavailableModuleFragment, passing it only the "ABS / ESP" label.
 */
package com.evlenor.obdscanner.ui.fragments

class ABSFragment : UnavailableModuleFragment("ABS / ESP")
