/*
 * Drives the garage dialogs: a list of stored cars, a per-car action menu, and a form to create or
 * edit a car. Reads come from the store's current vehicles and active car, and every change goes
 * through the store. After any select, delete or save, the changed callback runs. Selecting or
 * saving first disconnects the app; deleting disconnects only when the deleted car is the active
 * one.
 */
package com.evlenor.obdscanner.ui

import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.config.GarageStore
import com.evlenor.obdscanner.config.GarageVehicle
import java.util.Calendar
import java.util.UUID

/** Diálogos da garagem: escolher, cadastrar, editar e excluir carros. */
class GarageDialogs(
    private val activity: AppCompatActivity,
    private val store: GarageStore,
    private val changed: () -> Unit
) {
    fun show() {
        val vehicles = store.vehicles.value
        // The registration entry is appended after all cars, so its index equals vehicles.size;
        // with two cars, index 2 opens an empty editor.
        val labels = vehicles.map { if (it.id == store.active.value?.id) "Selecionado: ${it.label}" else it.label } + "Cadastrar carro"
        AlertDialog.Builder(activity).setTitle("Minha garagem").setItems(labels.toTypedArray()) { _, which ->
            if (which == vehicles.size) editor(null) else actions(vehicles[which])
        }.setNegativeButton("Voltar", null).show()
    }

    /**
     * The "Voltar" button reopens the garage list, so the user can move back and forth between the
     * two dialogs.
     */
    private fun actions(car: GarageVehicle) {
        AlertDialog.Builder(activity).setTitle(car.label).setItems(arrayOf("Usar este carro", "Editar cadastro", "Excluir carro")) { _, which ->
            when (which) {
                // Disconnects before the active car changes, then lets the caller refresh.
                0 -> { SuzukiOBDApp.instance.disconnect(); store.select(car.id); changed() }
                1 -> editor(car)
                else -> AlertDialog.Builder(activity).setTitle("Excluir ${car.label}?").setPositiveButton("Excluir") { _, _ ->
                    if (store.active.value?.id == car.id) SuzukiOBDApp.instance.disconnect()
                    // Deletion waits for the confirm button; cancelling leaves the store
                    // untouched.
                    store.delete(car.id); changed()
                }.setNegativeButton("Cancelar", null).show()
            }
        }.setNegativeButton("Voltar") { _, _ -> show() }.show()
    }

    /**
     * Uses a null car to create and an existing car to edit, prefilling each field from it.
     */
    private fun editor(car: GarageVehicle?) {
        val form = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 16) }
        val inputs = linkedMapOf<String, TextInputLayout>()
        val brand = field(form, inputs, "brand", "Marca *", car?.brand.orEmpty())
        val model = field(form, inputs, "model", "Modelo *", car?.model.orEmpty())
        val year = field(form, inputs, "year", "Ano-modelo *", car?.year?.toString().orEmpty(), true)
        val engine = field(form, inputs, "engine", "Motor", car?.engine.orEmpty())
        val fuel = field(form, inputs, "fuel", "Combustível", car?.fuel.orEmpty())
        val transmission = field(form, inputs, "transmission", "Tipo de câmbio", car?.transmission.orEmpty())
        val mileage = field(form, inputs, "mileage", "Quilometragem", car?.mileage?.toString().orEmpty(), true)
        val nickname = field(form, inputs, "nickname", "Apelido", car?.nickname.orEmpty())
        val dialog = AlertDialog.Builder(activity).setTitle(if (car == null) "Cadastrar carro" else "Editar carro")
            .setView(ScrollView(activity).apply { addView(form) }).setPositiveButton("Salvar", null).setNegativeButton("Cancelar", null).create()
        // The save listener is attached on show, replacing the builder's null handler, so the
        // dialog stays open while errors are shown.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Errors are cleared first, so the check below sees only this attempt's errors.
                inputs.values.forEach { it.error = null }
                // In year Y, years 1900 through Y+1 pass.
                val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1
                val parsedYear = year.text.toString().toIntOrNull()
                // Pontos de milhar são ignorados; campo vazio vale 0 km
                val kmText = mileage.text.toString().trim().replace(".", "")
                // For example, "12.500" becomes 12500, and "12,5" gives null and an error.
                val parsedKm = if (kmText.isEmpty()) 0L else kmText.toLongOrNull()
                if (brand.text.isBlank()) inputs["brand"]?.error = "Informe a marca"
                if (model.text.isBlank()) inputs["model"]?.error = "Informe o modelo"
                if (parsedYear == null || parsedYear !in 1900..nextYear) inputs["year"]?.error = "Informe um ano válido"
                if (parsedKm == null || parsedKm < 0) inputs["mileage"]?.error = "Informe a quilometragem válida"
                // The non-null assertions below rely on this early return for a missing year or
                // mileage.
                if (inputs.values.any { it.error != null }) return@setOnClickListener
                // An edited car keeps its id; a new car gets a random UUID.
                val vehicle = GarageVehicle(car?.id ?: UUID.randomUUID().toString(), brand.text.toString().trim(), model.text.toString().trim(),
                    parsedYear!!, engine.text.toString().trim(), fuel.text.toString().trim(), transmission.text.toString().trim(),
                    nickname.text.toString().trim(), parsedKm!!)
                // Disconnects, saves and notifies before closing the form.
                SuzukiOBDApp.instance.disconnect(); store.save(vehicle); changed(); dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Wraps each input in an outlined TextInputLayout, registered by key so validation can set
     * errors on it. Returns the EditText so its text can be read. Every field allows at most 100
     * characters; numeric fields use the number input type.
     */
    private fun field(form: LinearLayout, inputs: MutableMap<String, TextInputLayout>, key: String, hint: String, value: String, numeric: Boolean = false): EditText {
        val layout = TextInputLayout(activity).apply { this.hint = hint; setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE) }
        val edit = EditText(activity).apply { setSingleLine(true); setText(value); tag = key; contentDescription = hint; inputType = if (numeric) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; filters = arrayOf(InputFilter.LengthFilter(100)) }
        layout.addView(edit)
        form.addView(layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 12 })
        inputs[key] = layout
        return edit
    }
}
