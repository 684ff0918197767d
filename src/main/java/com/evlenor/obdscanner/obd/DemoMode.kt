/*
 * Produces fake vehicle readings on a timer so the app can run without a real adapter. start
 * launches a coroutine that, every 250 ms, advances a scenario state machine, builds a noisy
 * VehicleData from it and passes it to the callback. All simulation state lives in this
 * singleton's mutable fields, which the loop, start and stop share, and start resets them. A
 * scenario ends once its elapsed time exceeds getScenarioDuration, and nextScenario then picks the
 * next one.
 */
package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * DemoMode - Simula dados OBD para testes sem conexão real
 */
object DemoMode {
    private const val TAG = "DEMO"
    
    /**
     * The loop re-checks this flag on every pass, so clearing it in stop ends the loop even apart
     * from job cancellation.
     */
    private var isRunning = false
    private var job: Job? = null
    
    /**
     * These values persist between ticks and across scenario changes, because every scenario
     * nudges the previous values. For example, DECELERATION starts from whatever speed HIGHWAY or
     * ACCELERATION left behind.
     */
    private var simulatedRpm = 800
    private var simulatedSpeed = 0
    private var simulatedThrottle = 0f
    private var time = 0L
    
    // Cenários de simulação
    enum class Scenario {
        IDLE,           // Parado, ligado
        CITY_DRIVING,   // Dirigindo na cidade
        HIGHWAY,        // Estrada
        ACCELERATION,   // Aceleração
        DECELERATION    // Desaceleração
    }
    
    private var currentScenario = Scenario.IDLE
    private var scenarioTime = 0L
    
    fun start(scope: CoroutineScope, onDataUpdate: (OBDManager.VehicleData) -> Unit) {
        // A second start while running is ignored and keeps the first callback. A loop whose
        // scope was cancelled without stop() no longer counts as running.
        if (isRunning && job?.isActive == true) {
            Logger.warning(TAG, "Demo já está rodando")
            return
        }
        
        isRunning = true
        Logger.info(TAG, "Iniciando modo demo")
        
        // Reset estado
        simulatedRpm = 800
        simulatedSpeed = 0
        simulatedThrottle = 0f
        time = 0
        currentScenario = Scenario.IDLE
        scenarioTime = 0
        
        // The callback runs before the first delay, so the first reading arrives right after
        // start. It runs on the coroutine inside the caller's scope.
        job = scope.launch {
            while (isRunning) {
                val data = generateSimulatedData()
                onDataUpdate(data)
                
                delay(250) // 4Hz
                
                // Atualizar tempo e mudar cenário se necessário
                time += 250 // 4 leituras por segundo
                scenarioTime += 250
                
                // The comparison is strictly greater-than, so IDLE (5000 ms) emits 21 readings, at
                // scenarioTime 0 through 5000, before switching.
                if (scenarioTime > getScenarioDuration()) {
                    nextScenario()
                }
            }
        }
    }
    
    fun stop() {
        Logger.info(TAG, "Parando modo demo")
        isRunning = false
        job?.cancel()
        job = null
    }
    
    private fun generateSimulatedData(): OBDManager.VehicleData {
        updateSimulation()
        
        // Adicionar ruído dos sensores
        val rpmNoise = Random.nextInt(-30, 30)
        val speedNoise = Random.nextInt(-1, 2)
        
        // Temperaturas simuladas
        val coolantTemp = (75 + (time / 60000) * 10).coerceIn(75, 95) // Aquece gradualmente
        val intakeTemp = (25 + (time / 120000) * 5).coerceIn(25, 45)  // Ar fica mais quente
        
        // Combustível (simular consumo)
        val fuelLevel = (75f - (time / 600000f)).coerceIn(50f, 75f) // Consome muito devagar
        
        // Carga do motor baseada em RPM e acelerador
        val engineLoad = ((simulatedThrottle * 0.7f) + ((simulatedRpm - 800) / 60f)).coerceIn(0f, 100f)
        
        // Voltagem
        val voltage = (if (simulatedRpm > 1000) 14.2f else 12.6f) + (Random.nextFloat() * 0.3f - 0.15f)
        
        return OBDManager.VehicleData(
            rpm = (simulatedRpm + rpmNoise).coerceIn(600, 7000),
            speed = (simulatedSpeed + speedNoise).coerceIn(0, 180),
            coolantTemp = coolantTemp.toInt(),
            throttle = simulatedThrottle,
            engineLoad = engineLoad,
            intakeTemp = intakeTemp.toInt(),
            fuelLevel = fuelLevel,
            voltage = voltage,
            lastUpdate = System.currentTimeMillis()
        )
    }
    
    private fun updateSimulation() {
        when (currentScenario) {
            Scenario.IDLE -> {
                // Marcha lenta estável
                simulatedRpm = 800 + (sin(time / 1000.0) * 50).toInt()
                simulatedSpeed = 0
                simulatedThrottle = 5f + Random.nextFloat() * 3f
            }
            
            Scenario.CITY_DRIVING -> {
                // Trânsito urbano: acelera, para, acelera
                val phase = (scenarioTime / 5000) % 4
                when (phase.toInt()) {
                    0 -> { // Acelerando
                        simulatedThrottle = (simulatedThrottle + 2f).coerceIn(0f, 45f)
                        simulatedRpm = (simulatedRpm + 100).coerceIn(800, 3500)
                        simulatedSpeed = (simulatedSpeed + 2).coerceIn(0, 60)
                    }
                    1 -> { // Velocidade constante
                        simulatedThrottle = 25f + Random.nextFloat() * 5f
                        simulatedRpm = 2000 + Random.nextInt(-100, 100)
                    }
                    2 -> { // Desacelerando
                        simulatedThrottle = (simulatedThrottle - 3f).coerceIn(0f, 45f)
                        simulatedRpm = (simulatedRpm - 150).coerceIn(800, 3500)
                        simulatedSpeed = (simulatedSpeed - 3).coerceIn(0, 60)
                    }
                    3 -> { // Parado (semáforo)
                        simulatedThrottle = 5f
                        simulatedRpm = 800
                        simulatedSpeed = 0
                    }
                }
            }
            
            Scenario.HIGHWAY -> {
                // Estrada: velocidade constante alta
                val cruiseSpeed = 110
                val cruiseRpm = 2800
                
                // Cruise noise can drop speed to 108 or 109. The next tick then takes this ramp
                // branch again and snaps speed back up to 110.
                if (simulatedSpeed < cruiseSpeed) {
                    simulatedThrottle = 60f
                    simulatedSpeed = (simulatedSpeed + 3).coerceIn(0, cruiseSpeed)
                    simulatedRpm = (simulatedRpm + 80).coerceIn(800, cruiseRpm)
                } else {
                    simulatedThrottle = 30f + Random.nextFloat() * 10f
                    simulatedSpeed = cruiseSpeed + Random.nextInt(-2, 3)
                    simulatedRpm = cruiseRpm + Random.nextInt(-100, 100)
                }
            }
            
            Scenario.ACCELERATION -> {
                // Aceleração agressiva
                simulatedThrottle = (simulatedThrottle + 5f).coerceIn(0f, 95f)
                simulatedRpm = (simulatedRpm + 300).coerceIn(800, 6500)
                simulatedSpeed = (simulatedSpeed + 4).coerceIn(0, 150)
            }
            
            Scenario.DECELERATION -> {
                // Freada
                simulatedThrottle = 0f
                simulatedRpm = (simulatedRpm - 200).coerceIn(800, 6500)
                simulatedSpeed = (simulatedSpeed - 5).coerceIn(0, 150)
            }
        }
    }
    
    private fun getScenarioDuration() = when (currentScenario) {
        Scenario.IDLE -> 5000L       // 5 segundos
        Scenario.CITY_DRIVING -> 20000L   // 20 segundos
        Scenario.HIGHWAY -> 15000L   // 15 segundos
        Scenario.ACCELERATION -> 8000L    // 8 segundos
        Scenario.DECELERATION -> 6000L    // 6 segundos
    }
    
    private fun nextScenario() {
        scenarioTime = 0
        currentScenario = when (currentScenario) {
            Scenario.IDLE -> Scenario.CITY_DRIVING
            Scenario.CITY_DRIVING -> if (Random.nextBoolean()) Scenario.HIGHWAY else Scenario.ACCELERATION
            Scenario.HIGHWAY -> Scenario.DECELERATION
            Scenario.ACCELERATION -> Scenario.DECELERATION
            // DECELERATION runs 25 ticks of -5, so it removes at most 125. Only a starting speed
            // of 135 or more leaves speed at 10 or above and returns to CITY_DRIVING.
            Scenario.DECELERATION -> if (simulatedSpeed < 10) Scenario.IDLE else Scenario.CITY_DRIVING
        }
        Logger.debug(TAG, "Cenário: $currentScenario")
    }
}
