/*
 * Runs JVM checks of the OBD rules: ElmReply framing, StandardSignals decoding, the
 * ReadOnlyCommands filter, StandardObdSession discovery and TransmissionReadSession. The two
 * sessions take a lambda from command to a reply string, so each test scripts replies and records
 * what was sent.
 */
package com.evlenor.obdscanner

import com.evlenor.obdscanner.obd.ElmReply
import com.evlenor.obdscanner.obd.ReadOnlyCommands
import com.evlenor.obdscanner.obd.StandardObdSession
import com.evlenor.obdscanner.obd.StandardSignals
import com.evlenor.obdscanner.obd.TransmissionReadSession
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ObdRulesTest {
    @Test
    fun elmReplyFrames() {
        // Two single frames with different headers become two messages, and each loses its leading
        // length byte.
        val single = ElmReply.messages("7E8 04 41 0C 1A F8\r7E9 03 41 0D 00\r\r>")
        assertEquals(listOf(ElmReply.Message("7E8", listOf(0x41, 0x0C, 0x1A, 0xF8)), ElmReply.Message("7E9", listOf(0x41, 0x0D, 0x00))), single)
        // Without headers, payload skips the SEARCHING line and strips the 0x41 0x0C prefix,
        // leaving [0x1A, 0xF8].
        assertEquals(listOf(0x1A, 0xF8), ElmReply.payload("SEARCHING...\r41 0C 1A F8\r\r>", 0x41, 0x0C, "ELM"))
        // The first frame starts with 10 14, a length of 0x14 = 20 bytes, followed by frames 21
        // and 22. payload strips 49 02, and drop(1) removes the next byte.
        val vin = "7E8 10 14 49 02 01 4A 53 33\r7E8 21 54 44 35 34 56 38 4C\r7E8 22 34 31 30 30 30 30 31\r\r>"
        assertEquals("JS3TD54V8L4100001", ElmReply.payload(vin, 0x49, 0x02, "7E8")!!.drop(1).map { it.toChar() }.joinToString(""))
        // With headers off, the "014" line carries the same length and the frames are numbered 0:
        // to 2:.
        val bare = "014\r0: 49 02 01 4A 53 33\r1: 54 44 35 34 56 38 4C\r2: 34 31 30 30 30 30 31\r\r>"
        assertEquals(20, ElmReply.messages(bare).single().data.size)
        // A consecutive frame out of order drops the message.
        assertTrue(ElmReply.messages("7E8 10 14 49 02 01 4A 53 33\r7E8 22 34 31 30 30 30 30 31\r>").isEmpty())
        assertTrue(ElmReply.messages("UNABLE TO CONNECT\r\r>").isEmpty())
        // Without the closing '>', the reply yields no messages.
        assertTrue(ElmReply.messages("7E8 04 41 0C 1A F8").isEmpty())
    }

    @Test
    fun standardSignalsDecodeMasksAndCodes() {
        // (0x1A * 256 + 0xF8) / 4 = 6904 / 4 = 1726.
        assertEquals(1726f, StandardSignals.decode(0x0C, listOf(0x1A, 0xF8)))
        assertNull(StandardSignals.decode(0x0C, listOf(0x1A)))
        // A coolant byte of 0 gives 0 - 40 = -40.
        assertEquals(-40f, StandardSignals.decode(0x05, listOf(0)))
        // (0x37 * 256 + 0x14) / 1000 = 14100 / 1000 = 14.1.
        assertEquals(14.1f, StandardSignals.decode(0x42, listOf(0x37, 0x14))!!, 0.001f)
        // A byte above 0xFF makes the decode null.
        assertNull(StandardSignals.decode(0x0C, listOf(0x1A, 0x100)))
        // 0xBE is 10111110, read from the high bit as PIDs 1 to 8, which gives 1, 3, 4, 5, 6 and
        // 7. The last bit of the fourth byte gives 0x20.
        assertEquals(setOf(1, 3, 4, 5, 6, 7, 0x20), StandardSignals.supported(listOf(0xBE, 0, 0, 0x01), 0))
        assertTrue(StandardSignals.supported(listOf(0xFF, 0xFF, 0xFF), 0).isEmpty())
        // On CAN, the first byte is the code count, 2, followed by pairs. The high bits 01 of 0x41
        // give the letter C.
        assertEquals(listOf("P0171", "C0123"), StandardSignals.storedDtcs(listOf(2, 0x01, 0x71, 0x41, 0x23), can = true))
        // A count of 2 with only one pair is refused.
        assertNull(StandardSignals.storedDtcs(listOf(2, 0x01, 0x71), can = true))
        // Without CAN there is no count byte, and the 00 00 pair is dropped. A trailing odd byte
        // makes the result null.
        assertEquals(listOf("P0300"), StandardSignals.storedDtcs(listOf(0x03, 0x00, 0x00, 0x00), can = false))
        assertNull(StandardSignals.storedDtcs(listOf(0x03, 0x00, 0x00), can = false))
    }

    @Test
    fun readOnlyFilterLetsOnlyReadingThrough() {
        assertTrue(ReadOnlyCommands.allows("01 0c"))
        assertTrue(ReadOnlyCommands.allows("ATSH7E1"))
        // Service 04, protocol changes, other ECU headers and service 2E are all refused.
        assertFalse(ReadOnlyCommands.allows("04"))
        assertFalse(ReadOnlyCommands.allows("ATSP5"))
        assertFalse(ReadOnlyCommands.allows("ATSH 8118F1"))
        assertFalse(ReadOnlyCommands.allows("2E F1 90 00"))
    }

    @Test
    fun discoveryPrefersTheEngineAndFollowsRanges() = runBlocking {
        val asked = mutableListOf<String>()
        val session = StandardObdSession { command, _ ->
            asked += command
            when (command) {
                "0100" -> "7E9 06 41 00 00 08 00 00\r7E8 06 41 00 80 00 00 01\r\r>"
                "0120" -> "7E8 06 41 20 00 00 40 00\r\r>"
                else -> "NO DATA\r\r>"
            }
        }
        // 7E9 answers first, but 7E8 is chosen. Its 0100 reply sets PID 0x01 and the 0x20 bit,
        // which leads to asking 0120.
        assertTrue(session.discover())
        assertEquals("7E8", session.ecu)
        // In the 0120 reply, byte 0x40 in the third position marks 0x32. Its last byte is 0, so
        // 0140 is never asked.
        assertEquals(setOf(0x01, 0x32), session.supported)
        assertEquals(listOf("0100", "0120"), asked)
        assertFalse(StandardObdSession { _, _ -> "NO DATA\r\r>" }.discover())
    }

    @Test
    fun transmissionReadNeedsCanAndAlwaysRestoresTheAdapter() = runBlocking {
        val sent = mutableListOf<String>()
        // Protocol "5" is refused before any command is sent.
        val refused = TransmissionReadSession { command, _ -> sent += command; "OK\r\r>" }.read("5", true, "7E8")
        assertTrue(refused.status.contains("indisponível"))
        assertTrue(sent.isEmpty())

        val failing = TransmissionReadSession { command, _ ->
            sent += command
            if (command == "0100") throw IOException("link caiu") else "OK\r\r>"
        }
        // The IOException from 0100 propagates unchanged.
        val error = runCatching { failing.read("6", true, "7E8") }.exceptionOrNull()
        assertEquals("link caiu", error?.message)
        // Even on failure, the read ends by sending these four settings.
        assertEquals(listOf("ATH1", "ATS1", "ATSH7DF", "ATCRA7E8"), sent.takeLast(4))
    }
}
