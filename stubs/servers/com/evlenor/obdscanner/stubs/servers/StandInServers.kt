// Stand-in: the update server (https://updates.example) and the AI access server, one small HTTPS
// server on this machine only. Its certificate is made when it starts; the JVM trusts that
// certificate alone, and the hosts file beside this folder (jdk.net.hosts.file) maps
// updates.example to 127.0.0.1. GET /version.json serves the release in the file it is given;
// POST /v1/access/redeem always refuses (no invitation is ever valid) and POST /v1/advice refuses
// a request without a token that this server issued, which is every request.
package com.evlenor.obdscanner.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class StandInServers private constructor(private val server: HttpsServer) {
    val port: Int get() = server.address.port
    val aiAddress: String get() = "https://localhost:$port"
    /** The release that /version.json serves. */
    @Volatile var release: File = File("stubs/servers/version.json")

    private fun routes() {
        server.createContext("/version.json") { exchange ->
            if (exchange.requestMethod == "GET") reply(exchange, 200, release.readBytes()) else reply(exchange, 405)
        }
        server.createContext("/v1/access/redeem") { exchange -> reply(exchange, 403) }
        // Only redeem could issue a token and it never does, so no token is valid here.
        server.createContext("/v1/advice") { exchange -> reply(exchange, 401) }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray = ByteArray(0)) {
        exchange.requestBody.readBytes()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts on 127.0.0.1; port 443 serves the fixed update address. */
        fun start(port: Int = 443): StandInServers {
            val password = UUID.randomUUID().toString().toCharArray()
            val directory = Files.createTempDirectory("standin").toFile().apply { deleteOnExit() }
            val keyFile = File(directory, "server.p12")
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,dns:updates.example,ip:127.0.0.1",
                "-keystore", keyFile.path, "-storetype", "PKCS12",
                "-storepass", String(password), "-keypass", String(password)
            ).redirectErrorStream(true).start()
            check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }

            val keys = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, password) } }
            keyFile.delete()
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            val serverContext = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }

            val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("standin", keys.getCertificate("standin"))
            }
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            val clientContext = SSLContext.getInstance("TLS").apply { init(null, trustManagers.trustManagers, null) }
            SSLContext.setDefault(clientContext)
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)

            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.httpsConfigurator = HttpsConfigurator(serverContext)
            return StandInServers(server).apply { routes(); server.start() }
        }
    }
}
