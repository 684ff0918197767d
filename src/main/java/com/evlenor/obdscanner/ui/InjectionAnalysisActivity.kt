/*
 * Collects a local summary of injection readings over a timed window, lets the user review it,
 * sends only that summary to a remote advice service, and activates that service with an
 * invitation. onCreate builds the whole screen in code into one LinearLayout and starts watchers
 * on the connection, the OBD session and the vehicle profile. startCollection runs collectCycles
 * into an InjectionAccumulator, and the resulting InjectionSummary enables analyze; activate
 * redeems an invitation through the same client. collectionJob and networkJob are checked before
 * new work starts, attempted limits the summary to one query, and invalidate throws away the
 * collection, summary and answer whenever the context changes. onStop cancels any job still
 * running.
 */
package com.evlenor.obdscanner.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.analysis.InjectionAccumulator
import com.evlenor.obdscanner.analysis.InjectionAdviceClient
import com.evlenor.obdscanner.analysis.InjectionSummary
import com.evlenor.obdscanner.config.AppConfig
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class InjectionAnalysisActivity : AppCompatActivity() {
    /**
     * These members are internal rather than private, so other classes in the same module can read
     * and set them.
     */
    internal lateinit var client: InjectionAdviceClient
    internal lateinit var status: TextView
    private lateinit var collectButton: Button
    private lateinit var cancelButton: Button
    private lateinit var summaryText: TextView
    private lateinit var analyzeButton: Button
    private lateinit var answer: TextView
    private lateinit var endpoint: EditText
    private lateinit var userName: EditText
    private lateinit var invitation: EditText
    private lateinit var accessButton: Button
    private lateinit var accessFields: List<View>
    /**
     * Non-null and active only while a collection runs; cancelCollection cancels it and sets it
     * back to null.
     */
    internal var collectionJob: Job? = null
    /**
     * Shared by analyze and activate, so each refuses to start while the other's request is still
     * active.
     */
    private var networkJob: Job? = null
    /**
     * Stays null until a collection ends with at least one cycle; a new collection or invalidate
     * clears it.
     */
    private var summary: InjectionSummary? = null
    /**
     * Last vehicle profile name seen; an empty value means no name has been recorded yet, and the
     * watcher below does not invalidate in that case.
     */
    internal var profile = ""
    /** Uma consulta à IA por coleta local. */
    private var attempted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Deloria IA"
        setContentView(R.layout.activity_injection_analysis)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Created before the status text, because that text and the access label read
        // client.authenticated.
        client = InjectionAdviceClient(this)

        // Every view below is appended to this container in call order, so the order of the calls
        // is the order on screen.
        val content = findViewById<LinearLayout>(R.id.injectionContent)

        // Cabecalho do cockpit: seta de voltar + wordmark Deloria IA.
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val back = ImageButton(this).apply {
            setImageResource(R.drawable.ic_arrow_back)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            imageTintList = ColorStateList.valueOf(getColor(R.color.dark_text_primary))
            contentDescription = "Voltar ao cockpit"
            setOnClickListener { finish() }
        }
        // Both sides are converted with dp, so the back button's touch area is 48 by 48 dp on any
        // density.
        header.addView(back, LinearLayout.LayoutParams(dp(48), dp(48)))
        val wordmark = TextView(this).apply {
            text = DeloriaStyle.wordmark()
            textSize = 28f
            DeloriaStyle.heading(this)
            setTextColor(getColor(R.color.dark_text_primary))
        }
        header.addView(wordmark)
        val ia = TextView(this).apply {
            text = "  IA"; textSize = 14f; setTextColor(DeloriaStyle.brand)
        }
        header.addView(ia)
        content.addView(header)

        addSection(content, "Análise de injeção")
        // Reads the active garage vehicle once; when none is active the generic label is shown.
        val vehicle = SuzukiOBDApp.instance.garage.active.value
        addText(content, vehicle?.label ?: "Seu carro")
        addText(
            content,
            "Resumo das leituras + análise com IA. As conclusões são hipóteses para investigar."
        )

        addSection(content, "01 · Preparar evidências")
        addText(content, "Janela de 30 segundos · carro parado")
        // The polite live region makes screen readers announce each later status change.
        status = addText(
            content,
            if (client.authenticated)
                "Acesso à IA ativo. Conecte e valide o carro antes de coletar."
            else "Conecte e valide o carro antes de coletar."
        ).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        collectButton = addButton(content, "Coletar por 30 segundos") { startCollection() }
        // Stays hidden and disabled until startCollection shows it.
        cancelButton = addButton(content, "Cancelar coleta") {
            cancelCollection("Coleta cancelada; nenhum dado enviado.")
        }.apply { isEnabled = false; visibility = View.GONE }
        summaryText = addText(content, "").apply {
            setTextIsSelectable(true)
            visibility = View.GONE
        }

        addSection(content, "02 · Analisar com IA")
        addText(content, "Envio do resumo, após sua revisão. As leituras completas ficam no aparelho.")
        // Disabled until a summary exists and has not yet been sent.
        analyzeButton = addButton(content, "Analisar resumo com IA") { analyze() }.apply { isEnabled = false }
        answer = addText(content, "").apply {
            setTextIsSelectable(true)
            visibility = View.GONE
            setTextColor(getColor(R.color.dark_text_primary))
            textSize = 16f
        }

        addSection(content, "Acesso à IA")
        addText(
            content,
            if (client.authenticated) "Ativo neste aparelho"
            else "Ative seu acesso com um convite individual."
        )
        // Formulário de convite, oculto até "Configurar acesso à IA".
        endpoint = addInput(content, "Endereço HTTPS do servidor", client.endpoint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        userName = addInput(content, "Nome para o acesso", client.name)
        // The password variation masks the invitation while it is typed.
        invitation = addInput(content, "Convite", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        accessButton = addButton(content, "Ativar acesso à IA") { activate() }
        accessFields = listOf(endpoint, userName, invitation, accessButton)
        // The invitation form starts hidden; analyze also reveals it when access is missing.
        accessFields.forEach { it.visibility = View.GONE }
        addButton(content, "Configurar acesso à IA") {
            accessFields.forEach {
                // Each field flips on its own, but all four start hidden and always change
                // together, so the form shows or hides as one unit.
                it.visibility = if (it.visibility == View.GONE) View.VISIBLE else View.GONE
            }
        }

        // Seeded before collecting, so the first value that collect delivers has the same name and
        // does not trigger invalidate.
        profile = AppConfig.vehicleProfile.value.name
        lifecycleScope.launch {
            AppConfig.vehicleProfile.collect {
                // Example: profile is "A" and the flow emits "B", so invalidate runs and profile
                // becomes "B"; a repeated "B" does nothing.
                if (profile.isNotEmpty() && profile != it.name) {
                    invalidate("Carro alterado nas configurações; colete novamente.")
                }
                profile = it.name
            }
        }
        lifecycleScope.launch {
            // Any change after subscribing discards the collection, summary and answer; the
            // current value delivered on subscribing is skipped.
            SuzukiOBDApp.connectionState.drop(1).collect {
                invalidate("A conexão mudou; colete novamente para preservar a evidência.")
            }
        }
        lifecycleScope.launch {
            // Same drop(1) pattern as the connection watcher: only a later change of the OBD
            // session flag invalidates.
            SuzukiOBDApp.obdManager.isInitialized.drop(1).collect {
                invalidate("A sessão OBD mudou; colete novamente.")
            }
        }
    }

    /**
     * Truncates toward zero: at density 2.625, 48 becomes 126 and 6 becomes 15 (from 15.75).
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Appends a muted body text and returns it, so callers can keep a reference and change it
     * later.
     */
    private fun addText(content: LinearLayout, value: String): TextView {
        val view = TextView(this)
        view.text = value
        view.textSize = 14f
        view.setTextColor(DeloriaStyle.muted) // cinza do cockpit
        view.letterSpacing = 0f
        view.setPadding(0, dp(8), 0, dp(8))
        content.addView(view)
        return view
    }

    /**
     * Reuses addText and then overrides its size, colour, font and top padding for headings.
     */
    private fun addSection(content: LinearLayout, value: String): TextView =
        addText(content, value).apply {
            textSize = 18f
            setTextColor(getColor(R.color.dark_text_primary))
            DeloriaStyle.heading(this)
            setPadding(0, dp(24), 0, dp(8))
        }

    private fun addButton(content: LinearLayout, label: String, action: () -> Unit): MaterialButton {
        val button = MaterialButton(this)
        button.text = label
        button.isAllCaps = false
        button.cornerRadius = dp(6)
        // The button fills the width at a fixed height of 52 dp.
        content.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
        button.setOnClickListener { action() }
        return button
    }

    private fun addInput(content: LinearLayout, hint: String, value: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT): EditText {
        val input = EditText(this)
        input.hint = hint
        // The hint doubles as the accessibility label.
        input.contentDescription = hint
        input.inputType = inputType
        input.setText(value)
        content.addView(input)
        return input
    }

    private fun startCollection() {
        // Ignores taps while a collection or a network request is running.
        if (collectionJob?.isActive == true) return
        if (networkJob?.isActive == true) return
        val connected = SuzukiOBDApp.instance.isConnected()
        // Needs both a live transport connection and an initialised OBD session.
        if (!connected || !SuzukiOBDApp.obdManager.isInitialized.value) {
            status.text = "Conecte e valide a ECU primeiro."
            return
        }
        summary = null
        // Resetting attempted lets the fresh summary get its own single query.
        attempted = false
        summaryText.text = ""
        summaryText.visibility = View.GONE
        answer.text = ""
        answer.visibility = View.GONE
        analyzeButton.isEnabled = false
        collectButton.isEnabled = false
        cancelButton.isEnabled = true
        cancelButton.visibility = View.VISIBLE
        // Launched in lifecycleScope; cancelCollection, invalidate and onStop can cancel it.
        collectionJob = lifecycleScope.launch {
            try {
                val started = System.currentTimeMillis()
                val garageVehicle = SuzukiOBDApp.instance.garage.active.value
                // Joins brand, model, year and engine with spaces; without an active garage
                // vehicle the profile label is used.
                val vehicle = garageVehicle?.let {
                    "${it.brand} ${it.model} ${it.year} ${it.engine}"
                } ?: AppConfig.vehicleProfile.value.label
                val accumulator = InjectionAccumulator(started, vehicle)
                // coroutineScope returns only after every child launched on it ends, which is why
                // collectCycles cancels its watchers before returning.
                coroutineScope { collectCycles(accumulator, this) }
                // With zero cycles no summary is built, and analyzeButton stays disabled.
                if (accumulator.cycles == 0) {
                    status.text = "Nenhum ciclo novo com dados válidos. Confira conexão e aguarde novas leituras."
                    return@launch
                }
                summary = accumulator.finish(System.currentTimeMillis())
                summaryText.text = summary!!.display()
                summaryText.visibility = View.VISIBLE
                status.text = "Resumo local concluído. Nenhum dado enviado."
                analyzeButton.isEnabled = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                summary = null
                summaryText.text = ""
                status.text = failure(error)
            } finally {
                collectButton.isEnabled = true
                cancelButton.isEnabled = false
                cancelButton.visibility = View.GONE
            }
        }
    }

    internal fun cancelCollection(message: String) {
        // The buttons are restored here at once; the job's own finally block later applies the
        // same states again.
        collectionJob?.cancel()
        collectionJob = null
        collectButton.isEnabled = true
        cancelButton.isEnabled = false
        cancelButton.visibility = View.GONE
        status.text = message
    }

    /**
     * Resets everything derived from the current context; collectButton is re-enabled through
     * cancelCollection.
     */
    internal fun invalidate(message: String) {
        cancelCollection(message)
        networkJob?.cancel()
        networkJob = null
        summary = null
        summaryText.text = ""
        summaryText.visibility = View.GONE
        answer.text = ""
        answer.visibility = View.GONE
        attempted = false
        analyzeButton.isEnabled = false
        // A cancelled activation would otherwise leave the access button disabled until its
        // finally block ran.
        accessButton.isEnabled = true
    }

    private fun analyze() {
        // Nothing to send until a collection has produced a summary.
        val currentSummary = summary ?: return
        if (attempted) return
        if (networkJob?.isActive == true) return
        // Without access, the invitation form is shown instead of sending.
        if (!client.authenticated) {
            status.text = "Ative seu acesso à IA para continuar."
            accessFields.forEach { it.visibility = View.VISIBLE }
            return
        }
        // Set before launching, so a second tap cannot send twice; it stays true after a failure,
        // so another query needs a new collection.
        attempted = true
        analyzeButton.isEnabled = false
        collectButton.isEnabled = false
        accessButton.isEnabled = false
        networkJob = lifecycleScope.launch {
            try {
                status.text = "Enviando somente o resumo agregado. Aguardando IA…"
                // 80_000 ms is 80 s; when it runs out, withTimeout throws
                // TimeoutCancellationException, which the next catch handles.
                val response = withTimeout(80_000) { sendSummary(this@InjectionAnalysisActivity, currentSummary) }
                answer.text = response
                answer.visibility = View.VISIBLE
                status.text = "Análise recebida. Hipóteses precisam de verificação; resultado reutilizado nesta tela."
            } catch (_: TimeoutCancellationException) {
                status.text = "Tempo de espera do servidor esgotado. Faça uma nova coleta para outra consulta."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status.text = "${failure(error)} Faça uma nova coleta para outra consulta."
            } finally {
                // analyzeButton is left disabled because attempted is already true.
                collectButton.isEnabled = true
                accessButton.isEnabled = true
            }
        }
    }

    private fun activate() {
        // Refuses to start while a request or a collection is active.
        if (networkJob?.isActive == true) return
        if (collectionJob?.isActive == true) return
        try {
            // If configure throws on the entered endpoint, its message is shown and nothing is
            // launched.
            client.configure(endpoint.text.toString())
        } catch (error: Exception) {
            status.text = failure(error)
            return
        }
        val name = userName.text.toString()
        // Both values are read before the field is cleared, so the invitation is cleared whatever
        // the outcome, and a failed activation needs it typed again.
        val code = invitation.text.toString()
        invitation.text.clear() // limpa o convite do campo
        accessButton.isEnabled = false
        collectButton.isEnabled = false
        analyzeButton.isEnabled = false
        networkJob = lifecycleScope.launch {
            try {
                withTimeout(80_000) { activateAccess(this@InjectionAnalysisActivity, name, code) }
                status.text = "Acesso à IA ativado para o scanner."
                accessFields.forEach { it.visibility = View.GONE }
            } catch (_: TimeoutCancellationException) {
                status.text = "Tempo de espera do servidor esgotado."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status.text = failure(error)
            } finally {
                accessButton.isEnabled = true
                collectButton.isEnabled = true
                // Example: a summary exists and was not yet sent, so analyze becomes available
                // again; after a query, attempted keeps it off.
                analyzeButton.isEnabled = summary != null && !attempted
            }
        }
    }

    /**
     * Order matters: SocketTimeoutException is an IOException and must match the timeout case
     * first; other errors show their own message or a generic one.
     */
    private fun failure(error: Exception): String = when (error) {
        is SocketTimeoutException, is TimeoutCancellationException ->
            "Tempo de espera do servidor esgotado."
        is IOException -> "Falha de rede. Confira internet e o servidor HTTPS."
        else -> error.message ?: "Não foi possível concluir a operação."
    }

    override fun onStop() {
        // A running collection is discarded, and its partial data is never turned into a summary.
        if (collectionJob?.isActive == true) {
            cancelCollection("Coleta interrompida ao sair da tela; faça uma nova coleta.")
        }
        if (networkJob?.isActive == true) {
            networkJob?.cancel()
            // The request may already have reached the server, so the status does not claim that
            // nothing was processed.
            status.text = "Operação interrompida ao sair. Uma consulta enviada pode ter sido processada."
        }
        super.onStop()
    }

    /**
     * Runs the 30 s collection. While it runs, a lost connection, the end of the OBD session or a
     * profile change cancels it; the watchers stop with the collection.
     */
    private suspend fun collectCycles(accumulator: InjectionAccumulator, scope: CoroutineScope) {
        // Launched on the caller's scope and kept in a list, so they can be cancelled when the
        // collection ends.
        val watchers = listOf(
            scope.launch { SuzukiOBDApp.connectionState.collect(ConnectionLossCollector(this@InjectionAnalysisActivity)) },
            scope.launch { SuzukiOBDApp.obdManager.isInitialized.collect(SessionEndCollector(this@InjectionAnalysisActivity)) },
            scope.launch { AppConfig.vehicleProfile.collect(ProfileChangeCollector(this@InjectionAnalysisActivity)) }
        )
        try {
            // CollectionAction gets the accumulator and this activity and runs the collection
            // itself.
            CollectionAction(accumulator, this).run()
        } finally {
            // Cancelling in finally lets the enclosing coroutineScope complete after a normal end
            // or a failure.
            watchers.forEach { it.cancel() }
        }
    }

    /**
     * Returns the text that analyze shows in the answer view.
     */
    private suspend fun sendSummary(activity: InjectionAnalysisActivity, summary: InjectionSummary): String =
        AnalyzeAction(activity, summary).run()

    private suspend fun activateAccess(activity: InjectionAnalysisActivity, name: String, code: String) =
        RedeemCodeAction(activity, name, code).run()

    /**
     * Up navigation closes the screen, just like the header's back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
