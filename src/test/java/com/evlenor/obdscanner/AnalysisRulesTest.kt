/*
 * Runs JVM checks of pure rules with no Android runtime, apart from reading
 * BuildConfig.VERSION_CODE. They cover InjectionAccumulator acceptance and summary, the
 * InjectionSummary evidence limit, AppRelease version comparison and validation, CockpitLayout
 * normalize and move, and GarageVehicle profile and validity.
 */
package com.evlenor.obdscanner

import com.evlenor.obdscanner.analysis.InjectionAccumulator
import com.evlenor.obdscanner.analysis.InjectionSummary
import com.evlenor.obdscanner.config.CockpitLayout
import com.evlenor.obdscanner.config.GarageVehicle
import com.evlenor.obdscanner.config.VehicleProfile
import com.evlenor.obdscanner.update.AppRelease
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalysisRulesTest {
    /**
     * A single reading map with a finite RPM, reused by every add() call.
     */
    private val rpm = mapOf("RPM" to 800.0)

    @Test
    fun accumulatorRefusesStaleForeignAndEmptyReadings() {
        val accumulator = InjectionAccumulator(started = 1_000, profile = "Vitara")
        // A first argument equal to `started` (1_000) is refused. A first argument above the
        // second (3_000 against 2_000) is refused next.
        assertFalse(accumulator.add(1_000, 2_000, "7E8", rpm, null))
        assertFalse(accumulator.add(3_000, 2_000, "7E8", rpm, null))
        // A gap of 18_000 between the two times is refused, as is a blank ECU or a map whose RPM
        // is NaN.
        assertFalse(accumulator.add(2_000, 20_000, "7E8", rpm, null))
        assertFalse(accumulator.add(2_000, 2_000, " ", rpm, null))
        assertFalse(accumulator.add(2_000, 2_000, "7E8", mapOf("RPM" to Double.NaN, "Outro" to 1.0), null))
        // This is the first accepted reading, with fuel state 2. It fixes the ECU at 7E8.
        assertTrue(accumulator.add(2_000, 2_000, "7E8", rpm, 2))
        // Repeating the first time with a later second one is refused, so the summary ends with
        // one cycle.
        assertFalse(accumulator.add(2_000, 2_500, "7E8", rpm, 2))
        // Once an ECU is fixed, a different one throws instead of returning false.
        assertThrows(IllegalStateException::class.java) { accumulator.add(3_000, 3_000, "7E9", rpm, 2) }
        val summary = accumulator.finish(4_000)
        assertEquals(1, summary.cycles)
        assertEquals("7E8", summary.ecu)
        assertEquals(setOf(2), summary.fuelStates)
    }

    @Test
    fun evidenceRefusesSummariesOverItsLimit() {
        // A 6_000-character profile pushes evidence() past its limit, and it throws rather than
        // truncating.
        val summary = InjectionAccumulator(0, "x".repeat(6_000)).apply { add(1, 1, "7E8", rpm, null) }.finish(2)
        assertThrows(IllegalArgumentException::class.java) { summary.evidence() }
        // With empty maps and sets, the text reports insufficient evidence.
        val small = InjectionSummary("Vitara", "7E8", 0, 1, 1, emptyMap(), emptySet())
        assertTrue(small.evidence().contains("Evidência insuficiente"))
    }

    @Test
    fun releaseChecks() {
        // These pass only while BuildConfig.VERSION_CODE is at least 11400 and below 11500, so
        // they must move with each version code change.
        assertTrue(AppRelease(11500, "1.15.0", AppRelease.DOWNLOAD).newerThan(BuildConfig.VERSION_CODE))
        assertFalse(AppRelease(11400, "1.14.0", AppRelease.DOWNLOAD).newerThan(BuildConfig.VERSION_CODE))
        // A two-part version name is refused. An address other than AppRelease.DOWNLOAD, such as
        // this one, is also refused.
        assertThrows(IllegalArgumentException::class.java) { AppRelease(11500, "1.15", AppRelease.DOWNLOAD) }
        assertThrows(IllegalArgumentException::class.java) { AppRelease(11500, "1.15.0", "https://updates.example/outro") }
    }

    @Test
    fun cockpitLayoutNormalizesAndMoves() {
        // A list holding a duplicate and an unknown id normalizes to the defaults.
        assertEquals(CockpitLayout.defaults, CockpitLayout.normalize(listOf("rpm", "rpm", "x")))
        // More than eight ids are cut to the first eight, in their order.
        assertEquals(CockpitLayout.available.take(8), CockpitLayout.normalize(CockpitLayout.available))
        assertEquals(listOf("speed", "rpm"), CockpitLayout.move(listOf("rpm", "speed"), 1, -1))
        // Moving index 0 up leaves the list unchanged.
        assertEquals(listOf("rpm", "speed"), CockpitLayout.move(listOf("rpm", "speed"), 0, -1))
    }

    @Test
    fun garageVehicleProfileAndValidity() {
        // A leading space and lowercase in the brand still match. An engine written with a comma,
        // "1,4 turbo", picks the profile, while "1.6" falls back to GENERIC.
        assertEquals(VehicleProfile.VITARA_2020, GarageVehicle(brand = " suzuki", model = "Vitara", year = 2020, engine = "1,4 turbo").readingProfile)
        assertEquals(VehicleProfile.GENERIC, GarageVehicle(brand = "Suzuki", model = "Vitara", year = 2020, engine = "1.6").readingProfile)
        assertEquals(VehicleProfile.GRAND_VITARA_2014, GarageVehicle(brand = "Suzuki", model = "Grand Vitara", year = 2014).readingProfile)
        // valid() accepts one year beyond the given year (2027 with 2026) but not two.
        assertTrue(GarageVehicle(brand = "Fiat", model = "Uno", year = 2027).valid(2026))
        assertFalse(GarageVehicle(brand = "Fiat", model = "Uno", year = 2028).valid(2026))
        assertFalse(GarageVehicle(brand = "", model = "Uno", year = 2010).valid(2026))
        assertFalse(GarageVehicle(brand = "Fiat", model = "Uno", year = 2010, mileage = -1).valid(2026))
    }
}
