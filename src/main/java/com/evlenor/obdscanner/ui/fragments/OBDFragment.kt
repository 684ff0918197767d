/*
 * Reuses StandardEngineFragment unchanged, adding no members of its own.
 */
package com.evlenor.obdscanner.ui.fragments

class OBDFragment : StandardEngineFragment()
