/*
 * Provides a fixed catalogue of OBD-II Mode 01 parameter definitions, polling groups built from
 * them, and a lookup that turns diagnostic trouble codes into short Portuguese descriptions. Each
 * PidInfo holds the four-hex-character request code, which joins mode 01 with the PID byte, along
 * with labels, a unit, a min/max range and a decoding formula stored only as text. Nothing in this
 * object evaluates that text. Code that decodes response bytes A and B has to apply the formula
 * itself and use the range for scaling or display. All members are immutable vals set up once when
 * the object is first accessed, so shared reads need no ordering or locking.
 */
package com.evlenor.obdscanner.obd

/**
 * Definições de PIDs OBD-II e comandos para Suzuki
 */
object OBDPids {
    
    // =====================================================
    // COMANDOS BÁSICOS OBD-II (Mode 01)
    // =====================================================
    
    // PIDs suportados
    val PIDS_SUPPORTED_01_20 = PidInfo("0100", "PIDs suportados [01-20]", "Bitmask de PIDs suportados", "", 0f, 0f, "bitmask")
    /**
     * Entries whose formula is a marker word ("special", "bitmask" or "dtc") instead of arithmetic
     * have both bounds set to 0f. Any code that uses minValue/maxValue as a scale must check the
     * formula text first, or it will divide by a zero-width range.
     */
    val MONITOR_STATUS = PidInfo("0101", "Status do monitor", "Status desde limpeza de DTCs", "", 0f, 0f, "special")
    /**
     * The "dtc" marker means the response bytes encode a trouble code rather than a measured
     * quantity.
     */
    val FREEZE_DTC = PidInfo("0102", "DTC congelado", "DTC que causou freeze frame", "", 0f, 0f, "dtc")
    val FUEL_SYSTEM_STATUS = PidInfo("0103", "Status sistema combustível", "Open/closed loop", "", 0f, 0f, "special")
    /**
     * Single-byte percentage: A=128 gives 128*100/255 ≈ 50.2 %, and A=255 gives exactly 100,
     * matching maxValue.
     */
    val ENGINE_LOAD = PidInfo("0104", "Carga do motor", "Carga calculada", "%", 0f, 100f, "A*100/255")
    /**
     * Offset of 40: A=0 gives -40 °C, A=255 gives 215 °C (the declared bounds), and A=130 reads as
     * 90 °C.
     */
    val COOLANT_TEMP = PidInfo("0105", "Temp. líquido arref.", "Temperatura do motor", "°C", -40f, 215f, "A-40")
    /**
     * Signed percentage centred on 128: A=128 means no correction, A=0 gives -100, and A=255 gives
     * 127*100/128 ≈ 99.2. The next three trims use the same formula and range.
     */
    val SHORT_TERM_FUEL_TRIM_1 = PidInfo("0106", "Trim combustível curto B1", "Short term fuel trim", "%", -100f, 99.2f, "(A-128)*100/128")
    val LONG_TERM_FUEL_TRIM_1 = PidInfo("0107", "Trim combustível longo B1", "Long term fuel trim", "%", -100f, 99.2f, "(A-128)*100/128")
    val SHORT_TERM_FUEL_TRIM_2 = PidInfo("0108", "Trim combustível curto B2", "Short term fuel trim", "%", -100f, 99.2f, "(A-128)*100/128")
    val LONG_TERM_FUEL_TRIM_2 = PidInfo("0109", "Trim combustível longo B2", "Long term fuel trim", "%", -100f, 99.2f, "(A-128)*100/128")
    /**
     * A=255 gives 255*3 = 765 kPa, the declared maximum.
     */
    val FUEL_PRESSURE = PidInfo("010A", "Pressão combustível", "Pressão (gauge)", "kPa", 0f, 765f, "A*3")
    val INTAKE_MANIFOLD_PRESSURE = PidInfo("010B", "Pressão coletor admissão", "MAP absoluto", "kPa", 0f, 255f, "A")
    /**
     * Two bytes, A high and B low, in quarter-rpm steps. For A=26 and B=248: (26*256+248)/4 =
     * 6904/4 = 1726 rpm. All bits set gives 65535/4 = 16383.75.
     */
    val ENGINE_RPM = PidInfo("010C", "RPM do motor", "Rotações por minuto", "rpm", 0f, 16383.75f, "((A*256)+B)/4")
    val VEHICLE_SPEED = PidInfo("010D", "Velocidade", "Velocidade do veículo", "km/h", 0f, 255f, "A")
    /**
     * Half-degree steps centred on 128: A=0 gives -64°, A=128 gives 0°, and A=255 gives 63.5°.
     */
    val TIMING_ADVANCE = PidInfo("010E", "Avanço de ignição", "Timing advance", "°", -64f, 63.5f, "(A-128)/2")
    val INTAKE_AIR_TEMP = PidInfo("010F", "Temp. ar admissão", "IAT", "°C", -40f, 215f, "A-40")
    /**
     * A 16-bit raw value in hundredths of g/s, so 65535 gives 655.35, the declared maximum.
     */
    val MAF_FLOW_RATE = PidInfo("0110", "Fluxo MAF", "Fluxo de ar", "g/s", 0f, 655.35f, "((A*256)+B)/100")
    val THROTTLE_POSITION = PidInfo("0111", "Posição acelerador", "TPS", "%", 0f, 100f, "A*100/255")
    val SECONDARY_AIR_STATUS = PidInfo("0112", "Status ar secundário", "Commanded secondary air", "", 0f, 0f, "special")
    val O2_SENSORS_PRESENT = PidInfo("0113", "Sensores O2 presentes", "Bitmask em 2 bancos", "", 0f, 0f, "bitmask")
    /**
     * Only byte A is scaled here, in 5 mV steps: A=90 gives 0.45 V, and A=255 gives 1.275 V. The
     * eight sensor entries differ only in PID code and in the bank/sensor label.
     */
    val O2_SENSOR_1_VOLTAGE = PidInfo("0114", "Sensor O2 B1S1", "Voltagem e trim", "V", 0f, 1.275f, "A/200")
    val O2_SENSOR_2_VOLTAGE = PidInfo("0115", "Sensor O2 B1S2", "Voltagem e trim", "V", 0f, 1.275f, "A/200")
    val O2_SENSOR_3_VOLTAGE = PidInfo("0116", "Sensor O2 B1S3", "Voltagem e trim", "V", 0f, 1.275f, "A/200")
    val O2_SENSOR_4_VOLTAGE = PidInfo("0117", "Sensor O2 B1S4", "Voltagem e trim", "V", 0f, 1.275f, "A/200")
    val O2_SENSOR_5_VOLTAGE = PidInfo("0118", "Sensor O2 B2S1", "Voltagem e trim", "V", 0f, 1.275f, "A/200")
    val O2_SENSOR_6_VOLTAGE = PidInfo("0119", "Sensor O2 B2S2", "Voltagem e trim", "V", 0f, 1.275f, "A/200")
    val O2_SENSOR_7_VOLTAGE = PidInfo("011A", "Sensor O2 B2S3", "Voltagem e trim", "V", 0f, 1.275f, "A/200")
    val O2_SENSOR_8_VOLTAGE = PidInfo("011B", "Sensor O2 B2S4", "Voltagem e trim", "V", 0f, 1.275f, "A/200")
    /**
     * Marked "special": the byte is a code for the OBD standard, not a quantity, hence the zero
     * range.
     */
    val OBD_STANDARDS = PidInfo("011C", "Padrões OBD", "Tipo de OBD suportado", "", 0f, 0f, "special")
    /**
     * A plain 16-bit count with A as the high byte: A=1, B=44 gives 300 s. The same pattern and
     * 65535 ceiling apply to the distance and minute counters below.
     */
    val RUN_TIME_SINCE_START = PidInfo("011F", "Tempo desde partida", "Segundos", "s", 0f, 65535f, "(A*256)+B")
    
    // PIDs 21-40
    val PIDS_SUPPORTED_21_40 = PidInfo("0120", "PIDs suportados [21-40]", "Bitmask de PIDs suportados", "", 0f, 0f, "bitmask")
    val DISTANCE_WITH_MIL = PidInfo("0121", "Distância com MIL", "km com luz check engine", "km", 0f, 65535f, "(A*256)+B")
    /**
     * Raw 16-bit value times 0.079: 65535*0.079 ≈ 5177.27 kPa, which gives the stored maximum.
     */
    val FUEL_RAIL_PRESSURE = PidInfo("0122", "Pressão rail combustível", "Relativa ao vácuo", "kPa", 0f, 5177.27f, "((A*256)+B)*0.079")
    /**
     * Steps of 10 kPa, so the 16-bit ceiling is 655350. The absolute rail pressure entry further
     * down uses the same scale.
     */
    val FUEL_RAIL_GAUGE_PRESSURE = PidInfo("0123", "Pressão rail (diesel)", "Gauge pressure", "kPa", 0f, 655350f, "((A*256)+B)*10")
    val COMMANDED_EGR = PidInfo("012C", "EGR comandado", "Recirculação gases", "%", 0f, 100f, "A*100/255")
    /**
     * Same signed, 128-centred scaling as the fuel trims, so 0 means commanded and actual EGR
     * agree.
     */
    val EGR_ERROR = PidInfo("012D", "Erro EGR", "Diferença comando/real", "%", -100f, 99.2f, "(A-128)*100/128")
    val COMMANDED_EVAP_PURGE = PidInfo("012E", "Purga EVAP comandada", "Purge valve", "%", 0f, 100f, "A*100/255")
    val FUEL_TANK_LEVEL = PidInfo("012F", "Nível tanque combustível", "Nível em porcentagem", "%", 0f, 100f, "A*100/255")
    /**
     * The raw byte is used directly as a count with no unit, up to 255.
     */
    val WARM_UPS_SINCE_CLEAR = PidInfo("0130", "Aquecimentos desde clear", "Ciclos de aquecimento", "", 0f, 255f, "A")
    val DISTANCE_SINCE_CLEAR = PidInfo("0131", "Distância desde clear", "km desde clear DTCs", "km", 0f, 65535f, "(A*256)+B")
    val EVAP_SYSTEM_VAPOR_PRESSURE = PidInfo("0132", "Pressão vapor EVAP", "Pressão do sistema EVAP", "Pa", -8192f, 8191.75f, "((A*256)+B)/4")
    val ABSOLUTE_BAROMETRIC_PRESSURE = PidInfo("0133", "Pressão barométrica", "Pressão atmosférica", "kPa", 0f, 255f, "A")
    /**
     * Tenths of a degree with a 40 offset: raw 4000 (A=15, B=160) gives 400-40 = 360 °C, and 65535
     * gives 6513.5. The next three catalyst entries share this scaling.
     */
    val CATALYST_TEMP_B1S1 = PidInfo("013C", "Temp. catalisador B1S1", "Temperatura catalisador", "°C", -40f, 6513.5f, "((A*256)+B)/10-40")
    val CATALYST_TEMP_B2S1 = PidInfo("013D", "Temp. catalisador B2S1", "Temperatura catalisador", "°C", -40f, 6513.5f, "((A*256)+B)/10-40")
    val CATALYST_TEMP_B1S2 = PidInfo("013E", "Temp. catalisador B1S2", "Temperatura catalisador", "°C", -40f, 6513.5f, "((A*256)+B)/10-40")
    val CATALYST_TEMP_B2S2 = PidInfo("013F", "Temp. catalisador B2S2", "Temperatura catalisador", "°C", -40f, 6513.5f, "((A*256)+B)/10-40")
    
    // PIDs 41-60
    val PIDS_SUPPORTED_41_60 = PidInfo("0140", "PIDs suportados [41-60]", "Bitmask de PIDs suportados", "", 0f, 0f, "bitmask")
    /**
     * Millivolts to volts: raw 14200 (A=55, B=120) gives 14.2 V, and 65535 gives 65.535.
     */
    val CONTROL_MODULE_VOLTAGE = PidInfo("0142", "Voltagem módulo controle", "Voltagem ECU", "V", 0f, 65.535f, "((A*256)+B)/1000")
    /**
     * A percentage over a 16-bit raw value, so the ceiling is 65535*100/255 = 25700. Unlike the
     * single-byte percentages, readings can go well beyond 100.
     */
    val ABSOLUTE_LOAD_VALUE = PidInfo("0143", "Carga absoluta", "Absolute load value", "%", 0f, 25700f, "((A*256)+B)*100/255")
    /**
     * A ratio where raw 32768 means exactly 1.0. The top raw value 65535 gives just under 2, which
     * is rounded to the stored maximum of 2.
     */
    val FUEL_AIR_COMMANDED_RATIO = PidInfo("0144", "Razão ar/combustível", "Commanded ratio", "", 0f, 2f, "((A*256)+B)/32768")
    val RELATIVE_THROTTLE_POSITION = PidInfo("0145", "Acelerador relativo", "Relative throttle", "%", 0f, 100f, "A*100/255")
    val AMBIENT_AIR_TEMP = PidInfo("0146", "Temp. ar ambiente", "Temperatura externa", "°C", -40f, 215f, "A-40")
    val ABSOLUTE_THROTTLE_POSITION_B = PidInfo("0147", "TPS absoluto B", "Throttle B", "%", 0f, 100f, "A*100/255")
    val ABSOLUTE_THROTTLE_POSITION_C = PidInfo("0148", "TPS absoluto C", "Throttle C", "%", 0f, 100f, "A*100/255")
    val ACCELERATOR_PEDAL_POSITION_D = PidInfo("0149", "Pedal acelerador D", "APP D", "%", 0f, 100f, "A*100/255")
    val ACCELERATOR_PEDAL_POSITION_E = PidInfo("014A", "Pedal acelerador E", "APP E", "%", 0f, 100f, "A*100/255")
    val ACCELERATOR_PEDAL_POSITION_F = PidInfo("014B", "Pedal acelerador F", "APP F", "%", 0f, 100f, "A*100/255")
    val COMMANDED_THROTTLE_ACTUATOR = PidInfo("014C", "Atuador acelerador cmd", "Commanded throttle", "%", 0f, 100f, "A*100/255")
    val TIME_RUN_WITH_MIL = PidInfo("014D", "Tempo com MIL", "Minutos com check engine", "min", 0f, 65535f, "(A*256)+B")
    val TIME_SINCE_TROUBLE_CLEARED = PidInfo("014E", "Tempo desde clear", "Minutos desde clear DTCs", "min", 0f, 65535f, "(A*256)+B")
    /**
     * Single-byte percentage, like engine load: A=51 gives 20 %.
     */
    val ETHANOL_FUEL_PERCENT = PidInfo("0152", "Etanol %", "Porcentagem de etanol", "%", 0f, 100f, "A*100/255")
    val FUEL_RAIL_ABSOLUTE_PRESSURE = PidInfo("0159", "Pressão rail absoluta", "Absolute fuel rail", "kPa", 0f, 655350f, "((A*256)+B)*10")
    val RELATIVE_ACCELERATOR_PEDAL = PidInfo("015A", "Pedal acelerador relativo", "Relative APP", "%", 0f, 100f, "A*100/255")
    val HYBRID_BATTERY_REMAINING = PidInfo("015B", "Bateria híbrido", "Carga bateria híbrido", "%", 0f, 100f, "A*100/255")
    /**
     * Same 40-degree offset as coolant temperature, but the stored maximum is 210.
     */
    val ENGINE_OIL_TEMP = PidInfo("015C", "Temp. óleo motor", "Temperatura do óleo", "°C", -40f, 210f, "A-40")
    /**
     * Signed degrees in 1/128 steps with an offset of 26880: raw 26880 gives 0°, raw 0 gives
     * -210°, and 65535 gives 38655/128 ≈ 301.99°.
     */
    val FUEL_INJECTION_TIMING = PidInfo("015D", "Timing injeção", "Fuel injection timing", "°", -210f, 301.99f, "(((A*256)+B)-26880)/128")
    /**
     * Steps of 0.05 L/h: raw 200 (A=0, B=200) gives 10 L/h.
     */
    val ENGINE_FUEL_RATE = PidInfo("015E", "Consumo combustível", "Taxa de consumo", "L/h", 0f, 3212.75f, "((A*256)+B)*0.05")
    
    // =====================================================
    // GRUPOS DE PIDs PARA POLLING
    // =====================================================
    
    /** PIDs de alta prioridade - consulta rápida */
    val FAST_POLL_PIDS = listOf(
        ENGINE_RPM,
        VEHICLE_SPEED,
        THROTTLE_POSITION,
        ENGINE_LOAD
    )
    
    /** PIDs de baixa prioridade - consulta lenta */
    val SLOW_POLL_PIDS = listOf(
        COOLANT_TEMP,
        INTAKE_AIR_TEMP,
        FUEL_TANK_LEVEL,
        AMBIENT_AIR_TEMP,
        ENGINE_OIL_TEMP
    )
    
    /** Conjunto geral de PIDs para leitura */
    val ALL_PIDS = listOf(
        ENGINE_LOAD, COOLANT_TEMP, SHORT_TERM_FUEL_TRIM_1, LONG_TERM_FUEL_TRIM_1,
        FUEL_PRESSURE, INTAKE_MANIFOLD_PRESSURE, ENGINE_RPM, VEHICLE_SPEED,
        TIMING_ADVANCE, INTAKE_AIR_TEMP, MAF_FLOW_RATE, THROTTLE_POSITION,
        O2_SENSOR_1_VOLTAGE, RUN_TIME_SINCE_START, FUEL_TANK_LEVEL,
        ABSOLUTE_BAROMETRIC_PRESSURE, CONTROL_MODULE_VOLTAGE, AMBIENT_AIR_TEMP,
        ENGINE_OIL_TEMP, ENGINE_FUEL_RATE
    )
    
    /**
     * Definição de um PID: código, nome, descrição, unidade, faixa de valores e fórmula
     */
    data class PidInfo(
        val pid: String,
        val name: String,
        val description: String,
        val unit: String,
        val minValue: Float,
        val maxValue: Float,
        val formula: String
    )
    
    // =====================================================
    // DESCRIÇÕES DE DTCs
    // =====================================================
    
    /**
     * Mapeamento de códigos DTC para descrições curtas
     */
    val DTC_DESCRIPTIONS = mapOf(
        // Powertrain - Fuel and Air Flow
        "P0100" to "Circuito MAF - Defeito",
        "P0101" to "MAF - Fora de alcance/performance",
        "P0102" to "MAF - Entrada baixa",
        "P0103" to "MAF - Entrada alta",
        "P0104" to "MAF - Intermitente",
        "P0105" to "MAP - Circuito com defeito",
        "P0106" to "MAP - Fora de alcance/performance",
        "P0107" to "MAP - Entrada baixa",
        "P0108" to "MAP - Entrada alta",
        "P0110" to "IAT - Circuito com defeito",
        "P0111" to "IAT - Fora de alcance",
        "P0112" to "IAT - Entrada baixa",
        "P0113" to "IAT - Entrada alta",
        "P0115" to "ECT - Circuito com defeito",
        "P0116" to "ECT - Fora de alcance",
        "P0117" to "ECT - Entrada baixa",
        "P0118" to "ECT - Entrada alta",
        "P0120" to "TPS A - Circuito com defeito",
        "P0121" to "TPS A - Fora de alcance",
        "P0122" to "TPS A - Entrada baixa",
        "P0123" to "TPS A - Entrada alta",
        "P0125" to "Temp. insuficiente para controle combustível",
        
        // Powertrain - Fuel and Air Metering
        "P0130" to "Sensor O2 B1S1 - Circuito com defeito",
        "P0131" to "Sensor O2 B1S1 - Voltagem baixa",
        "P0132" to "Sensor O2 B1S1 - Voltagem alta",
        "P0133" to "Sensor O2 B1S1 - Resposta lenta",
        "P0134" to "Sensor O2 B1S1 - Sem atividade",
        "P0135" to "Sensor O2 B1S1 - Aquecedor com defeito",
        "P0136" to "Sensor O2 B1S2 - Circuito com defeito",
        "P0137" to "Sensor O2 B1S2 - Voltagem baixa",
        "P0138" to "Sensor O2 B1S2 - Voltagem alta",
        "P0139" to "Sensor O2 B1S2 - Resposta lenta",
        "P0140" to "Sensor O2 B1S2 - Sem atividade",
        "P0141" to "Sensor O2 B1S2 - Aquecedor com defeito",
        "P0171" to "Sistema muito pobre Banco 1",
        "P0172" to "Sistema muito rico Banco 1",
        "P0174" to "Sistema muito pobre Banco 2",
        "P0175" to "Sistema muito rico Banco 2",
        
        // Powertrain - Misfire
        "P0300" to "Falha de ignição aleatória/múltiplos cilindros",
        "P0301" to "Falha de ignição - Cilindro 1",
        "P0302" to "Falha de ignição - Cilindro 2",
        "P0303" to "Falha de ignição - Cilindro 3",
        "P0304" to "Falha de ignição - Cilindro 4",
        "P0305" to "Falha de ignição - Cilindro 5",
        "P0306" to "Falha de ignição - Cilindro 6",
        "P0325" to "Sensor de detonação 1 - Circuito com defeito",
        "P0327" to "Sensor de detonação 1 - Entrada baixa",
        "P0328" to "Sensor de detonação 1 - Entrada alta",
        "P0335" to "Sensor posição virabrequim A - Circuito",
        "P0336" to "Sensor posição virabrequim A - Performance",
        "P0340" to "Sensor posição comando A - Circuito",
        "P0341" to "Sensor posição comando A - Performance",
        
        // Powertrain - EGR
        "P0400" to "EGR - Fluxo com defeito",
        "P0401" to "EGR - Fluxo insuficiente",
        "P0402" to "EGR - Fluxo excessivo",
        
        // Powertrain - Catalyst
        "P0420" to "Catalisador B1 - Eficiência abaixo do limite",
        "P0421" to "Catalisador B1 - Warm-up abaixo limite",
        "P0430" to "Catalisador B2 - Eficiência abaixo do limite",
        
        // Powertrain - EVAP
        "P0440" to "Sistema EVAP - Defeito",
        "P0441" to "Sistema EVAP - Purga incorreta",
        "P0442" to "Sistema EVAP - Vazamento pequeno",
        "P0443" to "Válvula purga EVAP - Circuito com defeito",
        "P0446" to "Sistema EVAP - Controle ventilação",
        "P0455" to "Sistema EVAP - Vazamento grande",
        
        // Powertrain - VSS and Idle
        "P0500" to "Sensor velocidade - Defeito",
        "P0501" to "Sensor velocidade - Fora de alcance",
        "P0505" to "Controle marcha lenta - Defeito",
        "P0506" to "Marcha lenta - RPM abaixo esperado",
        "P0507" to "Marcha lenta - RPM acima esperado",
        
        // Transmission
        "P0700" to "Sistema transmissão - Defeito",
        "P0715" to "Sensor velocidade entrada transmissão",
        "P0720" to "Sensor velocidade saída transmissão",
        
        // Suzuki Specific
        "P1400" to "Suzuki: Sistema EGR - Específico",
        "P1410" to "Suzuki: Válvula ar secundário",
        "P1450" to "Suzuki: Sistema EVAP - Pressão",
        "P1500" to "Suzuki: Motor de partida - Sinal",
        "P1600" to "Suzuki: ECM/PCM - Memória",
        "P1700" to "Suzuki: Transmissão - Específico"
    )
    
    /**
     * Retorna a descrição de um DTC ou uma mensagem padrão
     */
    fun getDTCDescription(code: String): String {
        // An exact, case-sensitive key match in DTC_DESCRIPTIONS wins: "P0420" returns its
        // catalyst text. Only codes missing from the map fall through to the prefix checks.
        return DTC_DESCRIPTIONS[code] ?: when {
            // The fallback looks only at the first two characters. "P0999" is not in the map, so
            // it gets the generic powertrain text, while "P1234" gets the manufacturer-specific
            // text. The prefixes do not overlap, so the order of these branches does not change
            // any result.
            code.startsWith("P0") -> "Código genérico powertrain"
            code.startsWith("P1") -> "Código específico fabricante (powertrain)"
            code.startsWith("P2") -> "Código genérico powertrain reservado"
            // Both generic and manufacturer-specific P3 codes share this one message, because the
            // text cannot tell them apart.
            code.startsWith("P3") -> "Código genérico/específico"
            // Chassis codes are recognised only with a second character of 0 or 1. C2 and C3 codes
            // reach the default branch.
            code.startsWith("C0") -> "Código genérico chassis"
            code.startsWith("C1") -> "Código específico fabricante (chassis)"
            // Body codes follow the same rule: only B0 and B1 are classified.
            code.startsWith("B0") -> "Código genérico carroceria"
            code.startsWith("B1") -> "Código específico fabricante (carroceria)"
            // Network codes likewise: only U0 and U1 get a category.
            code.startsWith("U0") -> "Código genérico rede"
            // Anything else returns the unknown-code text. That covers an empty string, lowercase
            // input such as "p0100" (startsWith is case-sensitive), and second digits above 1 for
            // C, B and U or above 3 for P.
            code.startsWith("U1") -> "Código específico fabricante (rede)"
            else -> "Código desconhecido"
        }
    }
}
