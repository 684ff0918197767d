/*
 * Holds one vehicle with its text fields and mileage, and derives a label, a reading profile and a
 * validity check from them; an omitted id gets a random UUID.
 */
package com.evlenor.obdscanner.config

import java.util.UUID

data class GarageVehicle(
    val id: String = UUID.randomUUID().toString(),
    val brand: String,
    val model: String,
    val year: Int,
    val engine: String = "",
    val fuel: String = "",
    val transmission: String = "",
    val nickname: String = "",
    val mileage: Long = 0L
) {
    val label: String
        get() = nickname.ifBlank { "$brand $model $year" }

    val readingProfile: VehicleProfile
        get() = when {
            // Brand and model are compared trimmed and ignoring case, and the engine must start
            // with 1.4 or 1,4, alone or followed by whitespace: "1,4 turbo" matches, "1.4T" does
            // not.
            brand.trim().equals("Suzuki", ignoreCase = true) &&
                model.trim().lowercase() == "vitara" &&
                year == 2020 &&
                engine.trim().matches(Regex("^1[.,]4(?:\\s.*)?$")) -> VehicleProfile.VITARA_2020
            brand.trim().equals("Suzuki", ignoreCase = true) &&
                model.trim().lowercase() == "grand vitara" &&
                year == 2014 -> VehicleProfile.GRAND_VITARA_2014
            else -> VehicleProfile.GENERIC
        }

    /**
     * Engine, fuel, transmission and nickname may be blank, but every text field is capped at 100
     * characters, and the year may run one past currentYear.
     */
    fun valid(currentYear: Int): Boolean =
        brand.isNotBlank() &&
            model.isNotBlank() &&
            year in 1900..(currentYear + 1) &&
            mileage >= 0L &&
            listOf(brand, model, engine, fuel, transmission, nickname).all { it.length <= 100 }
}
