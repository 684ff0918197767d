/*
 * Shows the metrics chosen by the user as a two-column grid of cards, each with a label and a live
 * value, and lets the user change and reorder that choice. Labels and values come from the rows
 * that a private StandardEngineFragment builds out of OBDManager vehicle data. Each vehicleData
 * emission only rewrites the value TextViews kept in `values`. Choosing or reordering goes through
 * save(), which normalizes the list, stores it in shared preferences and rebuilds every card.
 * onCreateView creates `grid` before calling buildTiles, which needs it.
 */
package com.evlenor.obdscanner.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.config.CockpitLayout
import com.evlenor.obdscanner.obd.OBDManager
import com.evlenor.obdscanner.ui.DeloriaStyle
import com.evlenor.obdscanner.ui.adapter.DataItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Cockpit Deloria: blocos grandes com as métricas escolhidas pelo usuário (até oito).
 * Valores e rótulos vêm de StandardEngineFragment.rows; stft e ltft são do banco 1.
 */
class CockpitFragment : Fragment() {
    /**
     * Used only for its rows() mapping from vehicle data to display rows. It is never added to a
     * fragment manager here.
     */
    private val engine = StandardEngineFragment()
    private lateinit var grid: GridLayout
    /**
     * Ordered metric ids now on screen. It is replaced by the saved list in onCreateView and by
     * every save().
     */
    private var metrics = CockpitLayout.defaults
    /**
     * Maps each shown metric id to its value TextView, so show() can update text without
     * rebuilding cards. buildTiles clears and refills it.
     */
    private val values = mutableMapOf<String, TextView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Loading before buildTiles makes the first grid match the saved choice rather than the
        // defaults.
        metrics = load(context)
        val title = TextView(context).apply {
            text = DeloriaStyle.wordmark()
            textSize = 24f
            DeloriaStyle.heading(this)
            setTextColor(context.getColor(R.color.dark_text_primary))
        }
        val choose = MaterialButton(context).apply { text = "Escolher indicadores"; isAllCaps = false; setOnClickListener { choose() } }
        val order = MaterialButton(context).apply { text = "Ordenar"; isAllCaps = false; setOnClickListener { reorder() } }
        // With two columns, cards fill each row left to right, so eight metrics take four rows.
        grid = GridLayout(context).apply { columnCount = 2 }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            listOf(title, grid, choose, order).forEach { addView(it) }
        }
        // Filled from the current vehicleData value, so cards show data before the first collected
        // emission.
        buildTiles()
        return ScrollView(context).apply { addView(content) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the view lifecycle, so collection stops when the view is destroyed.
        // collectLatest drops an unfinished show() if newer data arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            SuzukiOBDApp.obdManager.vehicleData.collectLatest { show(it) }
        }
    }

    /**
     * Keeps only Value rows and indexes them by id. If two rows share an id, associateBy keeps the
     * last one.
     */
    private fun rowsById(data: OBDManager.VehicleData) =
        engine.rows(data).filterIsInstance<DataItem.Value>().associateBy { it.id }

    /**
     * Cockpit ids stft and ltft map to the bank 1 row ids; any other id passes unchanged, so "rpm"
     * looks up "rpm".
     */
    private fun rowId(metric: String) = when (metric) {
        "stft" -> "stft1"
        "ltft" -> "ltft1"
        else -> metric
    }

    /**
     * Uses the row label without a trailing colon, or the raw metric id when there is no row. For
     * example, "RPM:" becomes "RPM".
     */
    private fun label(row: DataItem.Value?, metric: String) = row?.label?.removeSuffix(":") ?: metric

    private fun buildTiles() {
        val context = requireContext()
        val rows = rowsById(SuzukiOBDApp.obdManager.vehicleData.value)
        // Clearing both together keeps `values` limited to views that are actually in the grid.
        grid.removeAllViews()
        values.clear()
        for (metric in metrics) {
            val row = rows[rowId(metric)]
            val value = TextView(context).apply {
                textSize = 26f
                setTextColor(context.getColor(R.color.dark_text_primary))
                // A metric without a matching row shows "Indisponível" until data supplies one.
                text = row?.value ?: "Indisponível"
            }
            val name = TextView(context).apply {
                text = label(row, metric)
                setTextColor(context.getColor(R.color.dark_text_secondary))
            }
            val tile = MaterialCardView(context).apply {
                setCardBackgroundColor(context.getColor(R.color.dark_surface_elevated))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(24, 32, 24, 32)
                    addView(name)
                    addView(value)
                })
            }
            // Width 0 with column weight 1 makes the two columns share the grid width equally.
            grid.addView(tile, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply { width = 0; setMargins(8, 8, 8, 8) })
            values[metric] = value
        }
    }

    private fun show(data: OBDManager.VehicleData) {
        val rows = rowsById(data)
        // Only metrics that already have a card are updated. A row missing from this emission
        // turns the text back to "Indisponível".
        values.forEach { (metric, view) -> view.text = rows[rowId(metric)]?.value ?: "Indisponível" }
    }

    private fun choose() {
        val context = requireContext()
        val rows = rowsById(SuzukiOBDApp.obdManager.vehicleData.value)
        // Indexed like CockpitLayout.available. It is the dialog's working state and is changed in
        // place by the click listener.
        val checked = BooleanArray(CockpitLayout.available.size) { CockpitLayout.available[it] in metrics }
        val names = CockpitLayout.available.map { label(rows[rowId(it)], it) }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle("Indicadores do cockpit (até 8)")
            .setMultiChoiceItems(names, checked) { dialog, which, isChecked ->
                checked[which] = isChecked
                // A ninth tick is undone in both the array and the list view, so the Save handler
                // never sees more than eight.
                if (isChecked && checked.count { it } > 8) {
                    checked[which] = false
                    (dialog as AlertDialog).listView.setItemChecked(which, false)
                    Toast.makeText(context, "Escolha no máximo 8 indicadores", Toast.LENGTH_SHORT).show()
                }
            }
            .setPositiveButton("Salvar") { _, _ ->
                // Metrics already shown keep their place; new ones go to the end.
                val chosen = CockpitLayout.available.filterIndexed { index, _ -> checked[index] }
                // For example, with metrics [speed, rpm] and a newly ticked id x listed first in
                // available, the result is [speed, rpm, x].
                save(metrics.filter { it in chosen } + chosen.filterNot { it in metrics })
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Each tap moves the tapped metric one place up through CockpitLayout.move with -1, saves, and
     * reopens the dialog in the new order. Tapping the first entry leaves the order unchanged.
     */
    private fun reorder() {
        val rows = rowsById(SuzukiOBDApp.obdManager.vehicleData.value)
        AlertDialog.Builder(requireContext())
            .setTitle("Toque para subir o indicador")
            .setItems(metrics.map { label(rows[rowId(it)], it) }.toTypedArray()) { _, which ->
                save(CockpitLayout.move(metrics, which, -1))
                // Reopening lets the user keep tapping, because an item click closes the list
                // dialog.
                reorder()
            }
            .setNegativeButton("Fechar", null)
            .show()
    }

    private fun save(ids: List<String>) {
        metrics = CockpitLayout.normalize(ids)
        // Ids are joined with commas, and load() splits on the same separator. Normalizing first
        // makes the stored string match the grid.
        prefs(requireContext()).edit().putString(KEY_METRICS, metrics.joinToString(",")).apply()
        buildTiles()
    }

    /**
     * When nothing is stored, split is skipped and normalize receives an empty list and decides
     * what it becomes.
     */
    private fun load(context: Context) =
        CockpitLayout.normalize(prefs(context).getString(KEY_METRICS, null)?.split(",").orEmpty())

    private fun prefs(context: Context) = context.getSharedPreferences("deloria_cockpit", Context.MODE_PRIVATE)

    private companion object {
        const val KEY_METRICS = "metrics"
    }
}
