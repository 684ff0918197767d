package com.evlenor.obdscanner.ui.fragments

import com.evlenor.obdscanner.ui.adapter.DataItem

/**
 * Módulo sem leitura nesta versão: mostra o nome do módulo e que a leitura está indisponível.
 */
open class UnavailableModuleFragment(private val label: String) : BaseDataFragment() {
    override fun observeData() {
        updateData(listOf(
            DataItem.Header(label),
            DataItem.Value("status", "Leitura:", "Indisponível nesta versão")
        ))
    }
}
