/*
 * Keeps the user's vehicles as a JSON array in its own SharedPreferences file and tracks the
 * active one, both exposed as StateFlows. Saving, selecting or deleting pushes the active
 * vehicle's reading profile into AppConfig, so AppConfig.init must run before construction. On
 * first use, the old AppConfig profile is migrated once into a garage entry.
 */
package com.evlenor.obdscanner.config

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GarageStore(context: Context) {
    private val prefs = context.getSharedPreferences("deloria_garage", Context.MODE_PRIVATE)
    /**
     * Initializers run in declaration order, so prefs exists before load(). A stored active id
     * that matches no vehicle yields null.
     */
    private val _vehicles = MutableStateFlow(load())
    val vehicles: StateFlow<List<GarageVehicle>> = _vehicles
    private val _active = MutableStateFlow(_vehicles.value.firstOrNull { it.id == prefs.getString("active", null) })
    val active: StateFlow<GarageVehicle?> = _active
    init {
        if (!prefs.getBoolean("migrated", false)) {
            val legacy = when (AppConfig.vehicleProfile.value) {
                VehicleProfile.VITARA_2020 -> GarageVehicle(brand = "Suzuki", model = "Vitara", year = 2020, engine = "1.4 turbo")
                VehicleProfile.GRAND_VITARA_2014 -> GarageVehicle(brand = "Suzuki", model = "Grand Vitara", year = 2014)
                else -> null
            }
            // The legacy vehicle is only added to an empty garage, and save also makes it active.
            // The migrated flag is set either way.
            if (_vehicles.value.isEmpty() && legacy != null) save(legacy)
            prefs.edit().putBoolean("migrated", true).apply()
        }
        _active.value?.let { AppConfig.setVehicleProfile(it.readingProfile) }
    }
    fun save(vehicle: GarageVehicle) {
        require(vehicle.valid(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)))
        // Filtering out the same id first turns save into an update, and the saved vehicle always
        // moves to the end of the list.
        _vehicles.value = _vehicles.value.filterNot { it.id == vehicle.id } + vehicle
        persist(); select(vehicle.id)
    }
    fun select(id: String) {
        // first throws NoSuchElementException for an unknown id.
        val vehicle = _vehicles.value.first { it.id == id }
        _active.value = vehicle; prefs.edit().putString("active", id).apply(); AppConfig.setVehicleProfile(vehicle.readingProfile)
    }
    fun delete(id: String) {
        _vehicles.value = _vehicles.value.filterNot { it.id == id }; persist()
        // When the active vehicle is removed, the first remaining vehicle becomes active. With an
        // empty garage, the profile stays GENERIC.
        if (_active.value?.id == id) { _active.value = null; prefs.edit().remove("active").apply(); AppConfig.setVehicleProfile(VehicleProfile.GENERIC); _vehicles.value.firstOrNull()?.let { select(it.id) } }
    }
    private fun persist() = prefs.edit().putString("vehicles", org.json.JSONArray().apply { _vehicles.value.forEach { put(org.json.JSONObject().apply { put("id", it.id); put("brand", it.brand); put("model", it.model); put("year", it.year); put("engine", it.engine); put("fuel", it.fuel); put("transmission", it.transmission); put("nickname", it.nickname); put("mileage", it.mileage) }) } }.toString()).apply()
    /**
     * Any parse error yields an empty list, and missing optional fields become empty strings, or 0
     * for mileage.
     */
    private fun load(): List<GarageVehicle> = runCatching { val array = org.json.JSONArray(prefs.getString("vehicles", "[]")); (0 until array.length()).map { val json = array.getJSONObject(it); GarageVehicle(json.getString("id"), json.getString("brand"), json.getString("model"), json.getInt("year"), json.optString("engine"), json.optString("fuel"), json.optString("transmission"), json.optString("nickname"), json.optLong("mileage")) } }.getOrDefault(emptyList())
}
