/*
 * Runs one Robolectric flow. It connects, opens InjectionAnalysisActivity from the scanner's
 * button, and collects for 30 seconds until a local summary naming ECU 7E8 appears. It then checks
 * that AI analysis first asks for access, and that a refused invite shows an error and clears the
 * invite field. The servers from StandInServers are stopped in finally whatever the outcome.
 */
package com.evlenor.obdscanner

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evlenor.obdscanner.stubs.host.Host
import com.evlenor.obdscanner.stubs.servers.StandInServers
import com.evlenor.obdscanner.ui.InjectionAnalysisActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InjectionJobTest {
    @After
    fun disconnect() = SuzukiOBDApp.instance.disconnect()

    @Test
    fun collectionSummarisesLocallyAndTheAiStaysBehindAccess() {
        val servers = StandInServers.start()
        try {
            val scanner = connectedScanner()
            scanner.findViewById<android.view.View>(R.id.btnInjection).performClick()
            // The activity is built from the intent the button actually started, so it gets the
            // same extras.
            val screen = Robolectric.buildActivity(
                InjectionAnalysisActivity::class.java, org.robolectric.Shadows.shadowOf(scanner).nextStartedActivity
            ).setup().get()
            Host.tap(screen, "Coletar por 30 segundos")
            // The looper's 30 s span about 12 s of real polling, two or more cycles of readings.
            assertTrue(Host.idleUntil(90) { Host.screen(screen).contains("Resumo local concluído. Nenhum dado enviado.") })
            assertTrue(Host.screen(screen).contains("ECU 7E8"))

            Host.tap(screen, "Analisar resumo com IA")
            // Without activated access, the analysis tap only shows this prompt.
            assertTrue(Host.screen(screen).contains("Ative seu acesso à IA para continuar."))

            val content = screen.findViewById<LinearLayout>(R.id.injectionContent)
            // Searches only direct children of injectionContent for an EditText with the given
            // hint.
            fun input(hint: String) = (0 until content.childCount).map { content.getChildAt(it) }
                .filterIsInstance<EditText>().first { it.hint == hint }
            input("Endereço HTTPS do servidor").setText(servers.aiAddress)
            input("Nome para o acesso").setText("Motorista")
            input("Convite").setText("CONVITE-0000-0000")
            Host.tap(screen, "Ativar acesso à IA")
            // Waits for the server's refusal message.
            assertTrue(Host.idleUntil(40) { Host.screen(screen).contains("Acesso recusado ou expirado. Confira o convite.") })
            // After a refusal, the invite field is emptied.
            assertEquals("", input("Convite").text.toString())
        } finally {
            servers.stop()
        }
    }
}
