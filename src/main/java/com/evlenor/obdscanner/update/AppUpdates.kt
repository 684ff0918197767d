/*
 * Fetches the release manifest over HTTP on the IO dispatcher and turns it into a validated
 * AppRelease. A non-200 status, an oversized body, malformed JSON or an invalid field all reach
 * the caller as exceptions, and the connection is closed either way.
 */
package com.evlenor.obdscanner.update

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdates {
    suspend fun latest() = withContext(Dispatchers.IO) {
        val connection = (URL("https://updates.example/version.json").openConnection() as HttpURLConnection)
        try {
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Cache-Control", "no-cache")
            check(connection.responseCode == 200) { "Não foi possível consultar a versão" }
            // Reads the response body, rejecting anything larger than 16 KiB
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The check runs before writing, so 16000 buffered bytes plus a 1024-byte read
                    // (17024) throws rather than growing past 16384.
                    check(output.size() + count <= 16 * 1024) { "Resposta de atualização inválida" }
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            val json = JSONObject(String(body, Charsets.UTF_8))
            AppRelease(
                code = json.getInt("version_code"),
                version = json.getString("version"),
                download = json.getString("download_url")
            )
        } finally {
            connection.disconnect()
        }
    }
}
