/*
 * Holds a published release, validated at construction so every instance has a positive code and
 * the expected download address.
 */
package com.evlenor.obdscanner.update

data class AppRelease(
    val code: Int,
    val version: String,
    val download: String
) {
    init {
        require(code > 0 && version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[a-zA-Z0-9.]+)?")))
        require(download == DOWNLOAD) { "Endereço de download não reconhecido" }
    }

    /**
     * Compares only the numeric codes; the version text plays no part.
     */
    fun newerThan(installed: Int) = code > installed

    companion object {
        const val DOWNLOAD = "https://updates.example/download"
    }
}
