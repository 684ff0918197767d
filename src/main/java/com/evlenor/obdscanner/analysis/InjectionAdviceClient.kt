/*
 * Stores a server address and access token in private shared preferences and sends JSON POST
 * requests to that server to redeem access and to analyze injection data. configure checks and
 * saves the address, and clears the stored token and name when the address changes. redeem trades
 * a name and invitation code for a token; analyze needs that token and returns the server's
 * message text. Both go through request, which runs on the IO dispatcher, turns statuses outside
 * 200..299 into error messages and caps the response size.
 */
package com.evlenor.obdscanner.analysis

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Cliente do servidor de análise: só HTTPS e sem redirects. */
class InjectionAdviceClient(context: Context) {
    /**
     * Holds the endpoint, token and name keys; endpoint is read on every request, so a new address
     * applies to all later calls.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("scanner_injection_access", Context.MODE_PRIVATE)

    val endpoint: String
        get() = prefs.getString("endpoint", "https://injection-advice.example")!!

    val name: String
        get() = prefs.getString("name", "")!!

    /**
     * True once redeem has saved a non-blank token; configuring a different address makes it false
     * again.
     */
    val authenticated: Boolean
        get() = !prefs.getString("token", "").isNullOrBlank()

    fun configure(address: String) {
        val clean = address.trim().trimEnd('/')
        val url = URL(clean)
        // Só a raiz do servidor HTTPS, sem credenciais, query, fragmento ou caminho.
        require(url.protocol == "https" && url.host.isNotBlank() && url.userInfo == null && url.query == null && url.ref == null && url.path.isEmpty()) {
            "Use somente o endereço HTTPS do servidor."
        }
        // A token belongs to one server, so a different address drops the token and name before
        // the new endpoint is saved.
        if (clean != endpoint) prefs.edit().remove("token").remove("name").apply()
        prefs.edit().putString("endpoint", clean).apply()
    }

    suspend fun redeem(name: String, invitation: String) {
        require(name.trim().length in 2..80 && invitation.trim().length in 12..100) { "Nome: 2 a 80 caracteres. Convite: 12 a 100 caracteres." }
        val body = JSONObject().put("name", name.trim()).put("code", invitation.trim())
        // An empty token makes request send no Authorization header.
        val response = request("/v1/access/redeem", body, "")
        // getString throws if the reply has no token field.
        val token = response.getString("token")
        require(token.isNotBlank()) { "Servidor não concedeu acesso." }
        // Falls back to the trimmed name the user typed when the server sends no name.
        prefs.edit().putString("token", token).putString("name", response.optString("name", name.trim())).apply()
    }

    suspend fun analyze(summary: InjectionSummary): String {
        val token = prefs.getString("token", "")!!
        check(token.isNotBlank()) { "Ative o acesso da IA nesta tela." }
        val body = JSONObject()
            .put("stage", "question")
            .put("demo", false)
            .put("vehicle", JSONObject().put("model", summary.profile))
            .put("evidence", summary.evidence())
            .put("question", "Interprete estes agregados OBD de uma coleta curta de injeção. Separe evidências observadas, dados ausentes, limitações e hipóteses. Considere malha e motor frio/quente somente se os dados permitirem. Não confirme diagnóstico, não invente lambda de banda larga, não proponha comandos ou atuação. Sugira verificações seguras e justificadas.")
        // The limit counts characters of the serialized JSON and is checked before any network
        // call.
        require(body.toString().length <= 6_000) { "Resumo excedeu limite." }
        return request("/v1/advice", body, token).optString("message").ifBlank { error("Servidor retornou uma análise vazia.") }
    }

    private suspend fun request(path: String, body: JSONObject, token: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL("$endpoint$path").openConnection() as HttpURLConnection)
        // Cancelling the coroutine disconnects the connection; the finally block disconnects it on
        // every other path.
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { connection.disconnect() }
            try {
                connection.requestMethod = "POST"; connection.instanceFollowRedirects = false; connection.connectTimeout = 15_000; connection.readTimeout = 60_000
                connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("User-Agent", "Deloria/1.11 Android")
                if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
                // Fixed-length mode is given the UTF-8 byte count, not the character count, so
                // multi-byte text is sized correctly.
                val payload = body.toString().toByteArray(Charsets.UTF_8); connection.doOutput = true; connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
                val code = connection.responseCode
                // For example, 401 or 403 means the token or invitation was refused and 429 a
                // query limit; any other status outside 200..299 reports its code.
                if (code !in 200..299) error(when (code) { 401, 403 -> "Acesso recusado ou expirado. Confira o convite."; 429 -> "Limite de consultas atingido. Tente com uma nova coleta mais tarde."; else -> "Servidor indisponível (HTTP $code)." })
                val text = connection.inputStream.bufferedReader().use { reader ->
                    val out = StringBuilder(); val buffer = CharArray(2_048)
                    while (true) {
                        val read = reader.read(buffer); if (read < 0) break
                        out.appendRange(buffer, 0, read)
                        // The check runs after each chunk of up to 2048 characters, so reading
                        // stops once the text passes 100000 characters.
                        require(out.length <= 100_000) { "Resposta excedeu o limite." }
                    }
                    out.toString()
                }
                // A malformed body makes JSONObject throw before resume and goes to the catch;
                // isActive avoids resuming a continuation that was already cancelled.
                if (continuation.isActive) continuation.resume(JSONObject(text))
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            } finally { connection.disconnect() }
        }
    }
}
