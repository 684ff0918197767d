package com.evlenor.obdscanner.ui.fragments

/**
 * Fragment de Diagnóstico do Motor
 */
class EngineFragment : StandardEngineFragment()
