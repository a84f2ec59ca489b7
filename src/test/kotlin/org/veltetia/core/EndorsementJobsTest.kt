/*
 * The endorsement jobs, each run from the callers' calls through the controllers of the
 * devices involved against the native and service stand-ins: a client and the case's responsible
 * lawyer, each with an active, logged-in device, and a joint document that each of them opens with
 * the other's share. Asserts on the published `documents` views, the saved state, the written
 * evidence files and the service's admitted endorsements.
 */
package org.veltetia.core

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.veltetia.stubs.NativeDocumentCrypto

class EndorsementJobsTest {
    /** A joint case of a client and its responsible lawyer (threshold 1), and the note uploaded by [author] (0 client, 1 lawyer). */
    private class Firm(val bench: Bench, author: Int) {
        val people = listOf(bench.member("client", "Carla Cliente"), bench.member("lawyer", "Letrado Uno"))
        val controllers = people.map { it.second }
        val persons = people.map { it.first.config.personId }
        val devices = people.map { it.first.config.deviceId }
        val document: String = runBlocking {
            val admin = bench.admin.second
            admin.refreshCaseAdministration()
            admin.createCase(CaseDraft("C-1", persons[0], listOf(persons[1]), persons[1], 1, "joint"))
            val uploader = controllers[author]
            uploader.selectCase(admin.cases.value.cases.single().id)
            val recipients = uploader.documents.value.recipients.associate { it.personId to it.devices.single().deviceId }
            uploader.uploadFile("nota.txt", "text/plain", note(), recipients, null, null)
            uploader.documents.value.documents.single().id
        }

        /** The service's admitted endorsements of version 1, by person. */
        val admitted get() = bench.service.endorsements.admitted["$document/1"].orEmpty()

        /** Person [who] asks to open version 1; both contribute and it opens. */
        fun open(who: Int) = runBlocking {
            val requester = controllers[who]
            requester.requestAccess(document, 1)
            val id = checkNotNull(requester.documents.value.pendingRequestId) { requester.documents.value.message }
            for (controller in controllers) { controller.inspectRequest(id); controller.contribute(devices[who], id) }
            requester.openDocument()
            assertEquals(OpenedVersion(document, 1, "open", "joint"), requester.documents.value.openedVersion, requester.documents.value.message)
        }
    }

    private fun SessionController.view() = documents.value

    @Test
    fun `the client and the lawyer sign the opened version, a failed send is retried, and both see it complete`() = Bench().use { bench ->
        val firm = Firm(bench, author = 0)
        val (client, lawyer) = firm.controllers

        // Rule: with no opened version nothing is signed.
        runBlocking { lawyer.signOpenedVersion() }
        assertEquals("Abra la versión en este dispositivo antes de firmar.", lawyer.view().message)
        assertTrue(firm.admitted.isEmpty())

        // The lawyer signs while the service is unavailable; the signature stays pending until resent.
        firm.open(1)
        bench.service.endorsements.unavailable = 1
        runBlocking { lawyer.signOpenedVersion() }
        assertEquals("No se pudo enviar una firma pendiente (HTTP 503); se reintentará.", lawyer.view().message)
        assertEquals(1, lawyer.view().pendingEndorsements)
        val pending = firm.people[1].first.saved.pendingEndorsements.single()
        assertEquals(listOf(firm.document, firm.persons[1]), listOf(pending.documentId, pending.personId))
        assertTrue(firm.admitted.isEmpty())
        runBlocking { lawyer.retryPendingEndorsements() }
        assertEquals("Firmas de conformidad pendientes enviadas.", lawyer.view().message)
        assertEquals(0, lawyer.view().pendingEndorsements)
        assertTrue(firm.people[1].first.saved.pendingEndorsements.isEmpty())
        val sent = firm.admitted.getValue(firm.persons[1])
        assertEquals(pending.idempotencyKey, sent.key)
        assertEquals(pending.signedEndorsement, Encoding.base64(sent.sden))

        // The client opens and signs; both signatures commit to the same content.
        firm.open(0)
        runBlocking { client.signOpenedVersion() }
        assertEquals("Firma de conformidad enviada y verificada.", client.view().message)
        assertEquals(firm.persons.toSet(), firm.admitted.keys)
        assertContentEquals(EndorsementResponses.commit(sent.sden), EndorsementResponses.commit(firm.admitted.getValue(firm.persons[0]).sden))
        assertEquals(listOf(1, 2), firm.persons.map { firm.admitted.getValue(it).sden[185].toInt() })

        // The client refreshes and the lawyer polls; each verifies both signatures against its own opening.
        runBlocking { client.refreshEndorsements(firm.document, 1); lawyer.pollEndorsements(firm.document, 1) }
        for (controller in listOf(client, lawyer)) {
            val status = checkNotNull(controller.view().endorsement) { controller.view().message }
            assertTrue(status.completeVerified, status.problem)
            assertEquals("joint", status.sharingMode)
            assertEquals(
                listOf(
                    listOf(firm.persons[0], "client", true, firm.devices[0], true, 1),
                    listOf(firm.persons[1], "lawyer", true, firm.devices[1], true, 1),
                ),
                status.signers.map { listOf(it.personId, it.role, it.verified, it.deviceId, it.matchesLocal, it.certificateStatus) },
            )
            assertEquals(listOf("Carla Cliente", "Letrado Uno"), status.signers.map { it.displayName })
            assertEquals("Firmado por ambas partes; verificado en este dispositivo.", controller.view().message)
        }
    }

    @Test
    fun `the evidence holds the lawyer's endorsement from its upload and the client's, and their commit recomputes`() = Bench().use { bench ->
        val firm = Firm(bench, author = 1)
        val client = firm.controllers[0]

        // The author's endorsement kept at upload was sent once the version was published.
        val author = firm.admitted.getValue(firm.persons[1])
        assertEquals(listOf(2, 0), listOf(author.sden[185].toInt(), author.sden[186].toInt()))
        assertEquals(0, firm.controllers[1].view().pendingEndorsements)

        firm.open(0)
        runBlocking { client.signOpenedVersion() }
        assertEquals("Firma de conformidad enviada y verificada.", client.view().message)
        assertTrue(client.view().endorsement!!.completeVerified)

        val files = linkedMapOf<String, ByteArray>()
        runBlocking { client.exportEndorsementEvidence { written -> written.forEach { (name, bytes) -> files[name] = bytes.copyOf() } } }
        assertEquals("Paquete de evidencia guardado. Contiene el documento en claro; custódielo como el propio documento.", client.view().message)
        val (p, d) = firm.persons to firm.devices
        val names = listOf("content.sdcf", "salt.hex", "envelope.sdev", "endorsement-${p[1]}.sden", "signer-${d[1]}.pem",
            "endorsement-${p[0]}.sden", "signer-${d[0]}.pem", "ca-chain.pem", "evidence.json")
        assertEquals(names, files.keys.toList())
        assertContentEquals(bench.service.documents.documents.getValue(firm.document).versions[0].envelope, files["envelope.sdev"])
        assertContentEquals(note(), files.getValue("content.sdcf").let { it.copyOfRange(it.size - note().size, it.size) })

        val evidence = ProfileJson.json.parseToJsonElement(files.getValue("evidence.json").decodeToString()).jsonObject
        assertEquals(listOf("SDOC-ENDORSEMENT-EVIDENCE-v1", firm.document, "1"), listOf("format", "document_id", "version").map { evidence.text(it) })
        assertEquals(names.dropLast(1), evidence.getValue("files").jsonArray.map { it.jsonPrimitive.content })
        assertEquals(listOf(d[1], "signer-${d[1]}.pem"), listOf("device_id", "certificate").map { evidence.objectAt("author").text(it) })
        val endorsements = evidence.getValue("endorsements").jsonArray.map { it.jsonObject }
        assertEquals(
            listOf(listOf(p[1], d[1], "lawyer"), listOf(p[0], d[0], "client")),
            endorsements.map { e -> listOf("person_id", "device_id", "role").map { e.text(it) } },
        )

        // The commit in every listed endorsement recomputes from the exported content and salt.
        val salt = Encoding.hex(files.getValue("salt.hex").decodeToString().removeSuffix("\n"), 32)
        val commit = EndorsementEvidence.commit(salt, files.getValue("content.sdcf"))
        for (e in endorsements) assertContentEquals(commit, EndorsementResponses.commit(files.getValue(e.text("endorsement"))))
    }

    @Test
    fun `an endorsement over other content is refused by the service and flagged as divergent`() = Bench().use { bench ->
        val firm = Firm(bench, author = 1)
        val client = firm.controllers[0]
        firm.open(0)
        // The client's device committed to other content under the same version.
        val key = NativeDocumentCrypto.openedKey(firm.people[0].first.handle, Encoding.hex(firm.document, 16), 1)
        val opened = NativeDocumentCrypto.opened.getValue(key)
        val other = EndorsementEvidence.commit(opened.salt, "Otro texto.".encodeToByteArray())
        NativeDocumentCrypto.opened[key] = NativeDocumentCrypto.Opened(opened.envelope, opened.role, opened.salt, other)

        runBlocking { client.signOpenedVersion() }
        assertEquals(EndorsementVerification.DIVERGENCE_PROBLEM, client.view().message)
        val status = client.view().endorsement!!
        assertTrue(status.divergence && !status.completeVerified && !status.canSign)
        assertEquals(listOf(firm.persons[0]), client.view().endorsementAlarms.map { it.personId })
        assertEquals(0, client.view().pendingEndorsements)
        assertEquals(setOf(firm.persons[1]), firm.admitted.keys)
    }
}
