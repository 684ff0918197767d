/*
 * Lists the reading profiles that GarageVehicle.readingProfile chooses between, each with a
 * Portuguese label and description; GENERIC is returned whenever neither Suzuki rule matches.
 */
package com.evlenor.obdscanner.config

enum class VehicleProfile(
    val label: String,
    val description: String
) {
    GENERIC(
        label = "Outro carro / OBD-II padrão",
        description = "Protocolo automático; somente parâmetros anunciados pela ECU."
    ),
    GRAND_VITARA_2014(
        label = "Suzuki Grand Vitara 2014",
        description = "Motor OBD-II automático. TCM antigo preservado no código, aguardando validação."
    ),
    VITARA_2020(
        label = "Suzuki Vitara 2020 1.4 turbo",
        description = "Motor CAN 11/500 e leitura experimental de blocos do câmbio. ATF, marcha e lockup sem decodificador validado."
    )
}
