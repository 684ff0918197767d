/*
 * Keeps a bounded, time-stamped log of vehicle readings in a process-wide singleton and derives
 * session statistics, recent per-metric series and CSV exports from it. Callers start a session,
 * feed each reading through addDataPoint, and later query or export; every query reads the same
 * shared list, which is capped at the newest 3600 points. Statistics use the session start time,
 * which stays 0 until startSession has run.
 */
package com.evlenor.obdscanner.data

import com.evlenor.obdscanner.obd.OBDManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stores historical OBD data for analysis and export
 */
object DataHistory {
    
    /**
     * Copy-on-write lets readers iterate while another thread appends, at the cost of copying the
     * array on each add and each trim removal.
     */
    private val history = CopyOnWriteArrayList<DataPoint>()
    private var sessionStartTime: Long = 0
    private val maxHistorySize = 3600
    
    data class DataPoint(
        val timestamp: Long,
        val data: OBDManager.VehicleData
    ) {
        /**
         * Each point builds its own formatter, so no formatter instance is shared between points;
         * it is declared outside the constructor, so it does not affect equality.
         */
        private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        
        fun formattedTime(): String {
            return dateFormat.format(Date(timestamp))
        }
    }
    
    fun startSession() {
        history.clear()
        // Unlike clear, this also resets the start time reported by getSessionStats.
        sessionStartTime = System.currentTimeMillis()
    }
    
    fun addDataPoint(data: OBDManager.VehicleData) {
        history.add(DataPoint(System.currentTimeMillis(), data))
        
        // Trim if too large
        while (history.size > maxHistorySize) {
            // Removing index 0 drops the oldest point first, so with 3601 entries one removal
            // restores the cap.
            history.removeAt(0)
        }
    }
    
    fun getHistory(): List<DataPoint> = history.toList()
    
    fun getRecentHistory(seconds: Int): List<DataPoint> {
        // For example, seconds = 60 sets the cutoff to now minus 60000 ms, keeping points at or
        // after that instant.
        val cutoff = System.currentTimeMillis() - (seconds * 1000)
        return history.filter { it.timestamp >= cutoff }
    }
    
    fun getSessionStats(): SessionStats? {
        // With no points there are no statistics at all; a metric with no readings falls back to
        // 0, except fuel levels, which stay null.
        if (history.isEmpty()) return null
        
        // Readings are taken only from retained points, so a session longer than the cap reports
        // on its newest 3600 points.
        val rpms = history.mapNotNull { it.data.rpm }
        val speeds = history.mapNotNull { it.data.speed }
        val temps = history.mapNotNull { it.data.coolantTemp }
        val fuels = history.mapNotNull { it.data.fuelLevel }
        
        return SessionStats(
            startTime = sessionStartTime,
            endTime = System.currentTimeMillis(),
            dataPoints = history.size,
            maxRpm = rpms.maxOrNull() ?: 0,
            maxSpeed = speeds.maxOrNull() ?: 0,
            avgRpm = if (rpms.isNotEmpty()) rpms.average().toFloat() else 0f,
            avgSpeed = if (speeds.isNotEmpty()) speeds.average().toFloat() else 0f,
            maxCoolantTemp = temps.maxOrNull() ?: 0,
            minFuelLevel = fuels.minOrNull(),
            maxFuelLevel = fuels.maxOrNull()
        )
    }
    
    data class SessionStats(
        val startTime: Long,
        val endTime: Long,
        val dataPoints: Int,
        val maxRpm: Int,
        val maxSpeed: Int,
        val avgRpm: Float,
        val avgSpeed: Float,
        val maxCoolantTemp: Int,
        val minFuelLevel: Float?,
        val maxFuelLevel: Float?
    )
    
    /**
     * Get RPM history
     */
    fun getRpmHistory(seconds: Int = 60): List<Pair<Long, Int>> {
        /**
         * Points lacking RPM are skipped rather than emitted with a placeholder.
         */
        return getRecentHistory(seconds)
            .mapNotNull { point -> point.data.rpm?.let { point.timestamp to it } }
    }
    
    /**
     * Get Speed history
     */
    fun getSpeedHistory(seconds: Int = 60): List<Pair<Long, Int>> {
        return getRecentHistory(seconds)
            .mapNotNull { point -> point.data.speed?.let { point.timestamp to it } }
    }
    
    /**
     * Export data to CSV string
     */
    fun exportToCsv(): String {
        val sb = StringBuilder()
        
        // Header
        sb.appendLine("Timestamp,DateTime,RPM,Speed_kmh,Coolant_C,Throttle_%,EngineLoad_%,IntakeTemp_C,FuelLevel_%,Voltage_V")
        
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        
        history.forEach { point ->
            val data = point.data
            // A missing value leaves an empty cell; throttle, load and fuel are truncated (45.9
            // becomes 45), and voltage always uses a dot, e.g. 12.6 becomes 12.60.
            sb.appendLine(
                "${point.timestamp}," +
                "${dateFormat.format(Date(point.timestamp))}," +
                "${data.rpm ?: ""}," +
                "${data.speed ?: ""}," +
                "${data.coolantTemp ?: ""}," +
                "${data.throttle?.toInt() ?: ""}," +
                "${data.engineLoad?.toInt() ?: ""}," +
                "${data.intakeTemp ?: ""}," +
                "${data.fuelLevel?.toInt() ?: ""}," +
                "${data.voltage?.let { "%.2f".format(Locale.US, it) } ?: ""}"
            )
        }
        
        return sb.toString()
    }
    
    /**
     * Save CSV to file
     */
    @Throws(IOException::class)
    fun exportToCsv(directory: File): File {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The name has one-second resolution, so two exports within the same second target the
        // same file and the second overwrites it.
        val file = File(directory, "obd_data_$timestamp.csv")
        file.writeText(exportToCsv())
        return file
    }
    
    fun clear() {
        history.clear()
    }
}
