/*
 * The access, opening and rotation jobs and the crypto trace of an upload and a joint
 * opening, each run from the callers' calls through the controllers of the devices involved
 * against the native and service stand-ins: a client and three lawyers, each with an active,
 * logged-in device, and a document the client uploaded. Asserts on the published `documents`
 * views, the written file, the trace steps and the service's stored requests and versions.
 */
package org.veltetia.core

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

internal fun note() = "Informe confidencial del caso.\n".encodeToByteArray()

class AccessJobsTest {
    /** The client and three lawyers; a case of the client and the first [caseLawyers] lawyers. */
    private class Firm(val bench: Bench, val mode: String = "joint", val threshold: Int = 2, caseLawyers: Int = 3) {
        val people = listOf(bench.member("client", "Carla Cliente")) + (1..3).map { bench.member("lawyer", "Letrado $it") }
        val controllers = people.map { it.second }
        val persons = people.map { it.first.config.personId }
        val devices = people.map { it.first.config.deviceId }
        val case = runBlocking {
            val admin = bench.admin.second
            admin.refreshCaseAdministration()
            admin.createCase(draft(caseLawyers))
            admin.cases.value.cases.single().id
        }

        fun draft(lawyers: Int) = CaseDraft("C-1", persons[0], persons.subList(1, 1 + lawyers), persons[1], threshold, mode)

        /** The administrator puts all three lawyers into the case's policy. */
        fun addThirdLawyer() = runBlocking {
            val admin = bench.admin.second
            admin.refreshCaseAdministration()
            admin.updateCasePolicy(admin.cases.value.cases.single(), draft(3))
        }

        /** The recipients the client's view offers for the case: one device per person. */
        fun recipients(): Map<String, String> = runBlocking {
            controllers[0].selectCase(case)
            controllers[0].documents.value.recipients.associate { it.personId to it.devices.single().deviceId }
        }

        /** The client uploads the note as version 1 of a new document; its id. */
        fun upload(): String = runBlocking {
            controllers[0].uploadFile("nota.txt", "text/plain", note(), recipients(), null, mode.takeIf { it == "direct" })
            controllers[0].documents.value.documents.single().id
        }

        fun decisions(vararg states: String) = states.mapIndexed { i, state -> AccessDecisionItem(persons[i], devices[i], state) }
    }

    private fun SessionController.view() = documents.value

    private fun List<TraceStep>.text(title: String, name: String, status: TraceStatus = TraceStatus.DONE) =
        first { it.title == title && it.status == status }.fields.filterIsInstance<TraceField.Text>().single { it.name == name }.value

    @Test
    fun `a lawyer opens a joint document with the client and a second lawyer while the third declines`() = Bench().use { bench ->
        val firm = Firm(bench)
        val (client, first, second, third) = firm.controllers
        val trace = CryptoTrace.shared
        trace.setEnabled(true)
        try {
            val document = firm.upload()
            runBlocking { first.requestAccess(document, 1) }
            val id = checkNotNull(first.view().pendingRequestId) { first.view().message }
            val stored = bench.service.access.requests.getValue(id)
            val requested = first.view().selectedRequest!!
            assertEquals(AccessItem(id, document, 1, firm.persons[1], firm.devices[1], "pending", stored.expires, "open", firm.decisions("pending", "pending", "pending", "pending")), requested)
            assertTrue(first.view().canOpen)
            assertEquals(listOf(firm.devices[1], "open"), listOf(stored.deviceId, stored.body.text("intent")))

            // The others list and poll the request, and a lawyer inspects it.
            runBlocking { client.listAccessRequests(); second.pollAccessRequests(); second.inspectRequest(id) }
            assertEquals(listOf(requested), client.view().requests)
            assertEquals("Solicitudes autorizadas actualizadas.", client.view().message)
            assertEquals(listOf(requested), second.view().requests)
            assertEquals(requested, second.view().selectedRequest)
            assertTrue(second.view().canContribute && second.view().canDecline)

            // Rule: once the signed request's bytes are altered, the lawyer's contribution is refused.
            stored.signedRequest[210] = (stored.signedRequest[210].toInt() xor 1).toByte()
            runBlocking { second.inspectRequest(id); second.contribute(firm.devices[1], id) }
            assertTrue(stored.contributions.isEmpty())
            assertTrue(trace.steps.value.any { it.title == "Aportar la parte" && it.status == TraceStatus.FAILED })
            stored.signedRequest[210] = (stored.signedRequest[210].toInt() xor 1).toByte()

            // The client and the requester contribute; Rule: one lawyer is below the threshold, nothing opens.
            runBlocking { client.inspectRequest(id); client.contribute(firm.devices[1], id); first.contribute(firm.devices[1], id) }
            runBlocking { first.openDocument() }
            assertEquals("Aportaciones: cliente 1/1; abogados 1/2.", first.view().message)
            assertNull(first.view().opened)
            assertEquals("pending", stored.state)

            // The third lawyer declines.
            runBlocking { third.inspectRequest(id); third.declineRequest(id) }
            assertEquals("declined", stored.decisions.getValue(firm.persons[3]).decision)
            assertFalse(third.view().canDecline || third.view().canContribute)

            // The second lawyer contributes and the requester's refresh shows the quorum.
            runBlocking { second.inspectRequest(id); second.contribute(firm.devices[1], id); first.refreshAccess(); client.pollAccess() }
            val quorum = firm.decisions("contributed", "contributed", "contributed", "declined")
            assertEquals(quorum, first.view().selectedRequest!!.decisions)
            assertEquals(quorum, client.view().selectedRequest!!.decisions)
            assertTrue(first.view().canOpen)

            // The requester opens the document and the request is completed.
            runBlocking { first.openDocument() }
            assertEquals(OpenedFileInfo("nota.txt", "text/plain", note().size, note().decodeToString()), first.view().opened)
            assertEquals(OpenedVersion(document, 1, "open", "joint"), first.view().openedVersion)
            assertEquals("completed", stored.state)

            // The opened file is written out, equal to the uploaded bytes.
            val file = File.createTempFile("opened", ".txt").apply { deleteOnExit() }
            runBlocking { first.exportOpenedFile { name, _, bytes -> assertEquals("nota.txt", name); file.writeBytes(bytes) } }
            assertContentEquals(note(), file.readBytes())
            assertEquals("Copia local exportada. Su custodia queda fuera del almacén cifrado.", first.view().message)

            // Clearing drops the file; nothing is left to export.
            runBlocking { first.clearOpenedFile(); first.exportOpenedFile { _, _, _ -> error("written") } }
            assertNull(first.view().opened)
            assertNull(first.view().openedVersion)

            // The upload and the joint opening left their steps, read from the stand-in's wire layouts.
            val steps = trace.steps.value
            val titles = listOf("Cifrar el documento y entregar la clave", "Publicar la versión", "Solicitar el acceso", "Aportar la parte", "Recibir una aportación", "Reconstruir la clave y descifrar")
            assertEquals(titles, steps.filter { it.title in titles && it.status == TraceStatus.DONE }.map { it.title }.distinct())
            val short = firm.persons.map { it.take(8) + "…" }
            assertEquals("Shamir 2 de 2 (cliente · despacho); despacho: 2 de 3 abogados", steps.text(titles[0], "Reparto"))
            assertEquals("abogado · índice 3 · ${short[3]}", steps.text(titles[0], "Destinatario 4"))
            assertEquals("cliente + 2 de 3", steps.text(titles[2], "Quórum"))
            assertEquals("900 s", steps.text(titles[2], "Vigencia"))
            assertEquals("cliente · índice 1 · ${short[0]}", steps.text(titles[3], "Aporta"))
            assertEquals("cliente · índice 1 · ${short[0]}", steps.text(titles[4], "Aporta"))
            assertEquals("cliente 1/1 · abogados 2/2", steps.text(titles[5], "Aportaciones"))
            // Rule: a layout of several megabytes is drawn in proportion to its segments.
            assertEquals(listOf(794, 206), TraceFormat.stripWidths(TraceField.Layout("Sobre", listOf(Segment("a", 4_000_000), Segment("b", 1_000_000))), 1000, 10))
        } finally {
            trace.setEnabled(false)
        }
    }

    @Test
    fun `a recipient opens a direct document alone, and a device that is not a recipient is refused`() = Bench().use { bench ->
        val firm = Firm(bench, "direct", 1, caseLawyers = 2)
        val document = firm.upload()
        val lawyer = firm.controllers[2]
        var opened = ByteArray(0)
        runBlocking { lawyer.requestAccess(document, 1); lawyer.exportOpenedFile { _, _, bytes -> opened = bytes.copyOf() } }
        assertEquals(OpenedVersion(document, 1, "open", "direct"), lawyer.view().openedVersion)
        assertEquals("nota.txt", lawyer.view().opened?.name)
        assertContentEquals(note(), opened)
        assertTrue(bench.service.access.requests.isEmpty())

        firm.addThirdLawyer()
        val newcomer = firm.controllers[3]
        runBlocking { newcomer.requestAccess(document, 1) }
        assertEquals(NOT_A_RECIPIENT, newcomer.view().message)
        assertNull(newcomer.view().opened)
    }

    @Test
    fun `the requester cancels its pending request`() = Bench().use { bench ->
        val firm = Firm(bench)
        val (client, lawyer) = firm.controllers
        val document = firm.upload()
        runBlocking { lawyer.requestAccess(document, 1) }
        val id = lawyer.view().pendingRequestId!!
        runBlocking { lawyer.cancelAccess() }
        assertEquals("canceled", bench.service.access.requests.getValue(id).state)
        assertEquals("Material local eliminado. Consulte la solicitud para confirmar el cierre remoto.", lawyer.view().message)
        assertNull(lawyer.view().pendingRequestId)
        assertFalse(lawyer.view().canOpen)

        runBlocking { client.inspectRequest(id) }
        assertEquals("canceled", client.view().selectedRequest?.state)
        assertFalse(client.view().canContribute)
    }

    @Test
    fun `after a lawyer joins the case, the client rotates its document to a version for the new recipients`() = Bench().use { bench ->
        val firm = Firm(bench, caseLawyers = 2)
        val (client, first, second) = firm.controllers
        val document = firm.upload()
        firm.addThirdLawyer()
        runBlocking { client.requestRotation(document, 1) }
        val id = checkNotNull(client.view().pendingRequestId) { client.view().message }
        assertEquals("rotate", client.view().selectedRequest?.intent)
        runBlocking {
            client.contribute(firm.devices[0], id)
            for (lawyer in listOf(first, second)) { lawyer.inspectRequest(id); lawyer.contribute(firm.devices[0], id) }
            client.openDocument()
        }
        assertEquals(OpenedVersion(document, 1, "rotate", "joint"), client.view().openedVersion)
        assertTrue(client.view().canRotateOpened)

        val recipients = firm.recipients()
        assertEquals(firm.persons.toSet(), recipients.keys)
        runBlocking { client.publishOpenedRotation(recipients) }
        val versions = bench.service.documents.documents.getValue(document).versions
        assertEquals(listOf(1L, 2L), versions.map { it.number })
        assertEquals(firm.devices, WireLayouts.envelope(versions[1].envelope)!!.packets.map { it!!.device })
        assertEquals(2, client.view().documents.single().currentVersion)
        assertNull(client.view().opened)
        assertFalse(client.view().canRotateOpened)
    }
}
