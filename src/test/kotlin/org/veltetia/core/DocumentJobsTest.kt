/*
 * The case and document jobs, each run from a caller's call through SessionController's
 * default path against the native and service stand-ins: an administrator, a client and two
 * lawyers, each with an active, logged-in device. Asserts on the published views (`cases`,
 * `documents`), written files and the service's stored cases, documents and envelopes.
 */
package org.veltetia.core

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.veltetia.stubs.StandInCrypto

/**
 * A minimal PDF body. Each call returns a new array, so bytes changed in one upload cannot reach
 * another.
 */
private fun pdf() = "%PDF-1.7\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".encodeToByteArray()

class DocumentJobsTest {
    /** The firm: the administrator's controller, a client and two lawyers. */
    private class Firm(val bench: Bench) {
        /**
         * Bench pairs are used as (member with its config, SessionController); only the second
         * element is ever called.
         */
        val admin = bench.admin.second
        val client = bench.member("client", "Carla Cliente")
        val lawyers = listOf(bench.member("lawyer", "Luis Letrado"), bench.member("lawyer", "Lola Letrada"))
        /**
         * Ids are read from each member's config and used to build drafts and to check views and
         * stored records.
         */
        val clientId = client.first.config.personId
        val lawyerIds = lawyers.map { it.first.config.personId }

        /**
         * The defaults make a joint case whose threshold 2 equals the number of lawyers, with the
         * first lawyer as manager.
         */
        fun draft(code: String = "C-1", mode: String = "joint", threshold: Int = 2) =
            CaseDraft(code, clientId, lawyerIds, lawyerIds[0], threshold, mode)

        /** The administrator creates a case from [draft]; its id. */
        fun case(draft: CaseDraft = draft()): String = runBlocking {
            // The administration view is refreshed before creating. The new id is then found by
            // code, so codes must be unique within a Firm for single to succeed.
            admin.refreshCaseAdministration()
            admin.createCase(draft)
            admin.cases.value.cases.single { it.code == draft.code }.id
        }

        /** [controller] selects [case] and uploads the PDF, as a new document or a version of [document]. */
        fun upload(controller: SessionController = client.second, case: String, document: String? = null, mode: String = "joint") = runBlocking {
            // Selecting the case fills the recipients list that the upload reads on the next line.
            controller.selectCase(case)
            // Each recipient person maps to exactly one device; single fails if a member has none
            // or several.
            val recipients = controller.documents.value.recipients.associate { it.personId to it.devices.single().deviceId }
            // A sharing mode is passed only for direct; for joint the argument is null. A non-null
            // document makes the upload a new version of that document.
            controller.uploadFile("informe.pdf", "application/pdf", pdf(), recipients, document, mode.takeIf { it == "direct" })
            // Returns the last listed document, or null when the view lists none, for example
            // after a failed upload.
            controller.documents.value.documents.lastOrNull()
        }

        /** Version 1 of a document the client uploaded to a joint case; its id. */
        fun published(): String = upload(case = case())!!.id
    }

    @Test
    fun `a case, its policy and the global policy are administered and a refresh shows all three`() = Bench().use { bench ->
        val firm = Firm(bench)
        val admin = firm.admin
        // Creation publishes a message and a CaseItem at revision 1 carrying the draft's values.
        firm.case()
        val created = admin.cases.value.cases.single()
        assertEquals("Caso C-1 creado.", admin.cases.value.message)
        assertEquals(CaseItem(created.id, "C-1", 1, firm.clientId, firm.lawyerIds, 2, false, "joint", firm.lawyerIds[0]), created)

        // Rule: a threshold above the number of lawyers is refused, for a new case or a change.
        runBlocking { admin.createCase(firm.draft("C-2", threshold = 3)) }
        assertEquals("El umbral debe estar entre 1 y el número de abogados.", admin.cases.value.message)
        runBlocking { admin.updateCasePolicy(created, firm.draft(threshold = 3)) }
        assertEquals("El umbral debe estar entre 1 y el número de abogados.", admin.cases.value.message)
        // Both refusals left the service holding only the first case.
        assertEquals(listOf(created.id), bench.service.cases.cases.keys.toList())

        // One change of code, manager and policy: the PATCH, then the PUT.
        val manager = firm.lawyerIds[1]
        // One call changes code, mode, threshold and manager. The stored case ends at revision 3
        // and its policy at revision 2 with threshold 1.
        runBlocking { admin.updateCasePolicy(created, firm.draft("C-1-B", "direct", 1).copy(managerPersonId = manager)) }
        assertEquals("Política del caso actualizada.", admin.cases.value.message)
        val stored = bench.service.cases.cases.getValue(created.id)
        assertEquals(listOf(3L, 2L, 1L), listOf(stored.revision, stored.policy.revision, stored.policy.threshold.toLong()))
        assertEquals("C-1-B" to manager, stored.code to stored.manager)

        runBlocking { admin.updateGlobalPolicy(2, 8) }
        assertEquals(GlobalPolicyInfo(2, 8, 2), admin.cases.value.global)
        assertEquals("Política global actualizada.", admin.cases.value.message)

        // A second controller on the administrator's device starts empty. After login and refresh,
        // its view shows what the service holds, not the first controller's state.
        val other = bench.admin.first.controller()
        runBlocking { other.login(); other.refreshCaseAdministration() }
        val view = other.cases.value
        assertEquals(setOf(bench.adminId, firm.clientId) + firm.lawyerIds, view.people.map { it.personId }.toSet())
        assertEquals(listOf(created.copy(code = "C-1-B", revision = 3, threshold = 1, sharingMode = "direct", managerPersonId = manager)), view.cases)
        assertEquals(GlobalPolicyInfo(2, 8, 2), view.global)
    }

    @Test
    fun `the client lists and polls its cases, selects one and polls its documents`() = Bench().use { bench ->
        val firm = Firm(bench)
        val client = firm.client.second
        val case = firm.case()
        // listCases publishes the authorised cases together with a message.
        runBlocking { client.listCases() }
        assertEquals(listOf(case), client.documents.value.cases.map { it.id })
        assertEquals("Casos autorizados actualizados.", client.documents.value.message)
        runBlocking { client.selectCase(case) }
        val selected = client.documents.value
        assertEquals(case, selected.selectedCase?.id)
        // Recipients are listed client first, then the lawyers in draft order, each with the one
        // device checked below.
        assertEquals(listOf(firm.clientId) + firm.lawyerIds, selected.recipients.map { it.personId })
        assertEquals(listOf("client", "lawyer", "lawyer"), selected.recipients.map { it.kind })
        assertEquals(firm.client.first.config.deviceId, selected.recipients[0].devices.single().deviceId)
        assertEquals("Conjunto: cliente + 2 abogados. Elija un receptor por persona; el autor usa este dispositivo.", selected.message)

        // A second case is created and a lawyer uploads to the first case without the client
        // acting, so the client's polls must pick up both.
        val second = firm.case(firm.draft("C-2"))
        val document = firm.upload(firm.lawyers[0].second, case)
        runBlocking { client.pollCases(); client.pollDocuments() }
        assertEquals(listOf(case, second), client.documents.value.cases.map { it.id })
        assertEquals(listOf(document), client.documents.value.documents)
        // Polling keeps the message set by the earlier selection.
        assertEquals(selected.message, client.documents.value.message)
    }

    @Test
    fun `the client uploads a PDF as version 1 of a new document and then version 2, with joint and direct sharing`() = Bench().use { bench ->
        val firm = Firm(bench)
        // This is the expected packet order in the envelope: the client's device, then each
        // lawyer's.
        val devices = listOf(firm.client.first.config.deviceId) + firm.lawyers.map { it.first.config.deviceId }

        // Rule: bytes that are not a PDF are refused before any request is sent.
        var sent = 0
        // Every request through this controller increments sent and is passed on unchanged.
        val counted = firm.client.first.controller(Intercepting { _, url, body -> sent++; url to body })
        runBlocking { counted.login(); counted.selectCase(firm.case(firm.draft("C-0"))) }
        // The counter is reset after login and selection, so only requests made by the refused
        // upload would be counted.
        sent = 0
        // Non-PDF bytes with an empty recipient map send no request, and the service stores
        // nothing.
        runBlocking { counted.uploadFile("informe.pdf", "application/pdf", "not a pdf".encodeToByteArray(), emptyMap()) }
        assertEquals(0, sent)
        assertTrue(bench.service.documents.documents.isEmpty())

        // Each mode runs on its own case: joint with threshold 2, direct with threshold 1.
        for ((mode, threshold) in listOf("joint" to 2, "direct" to 1)) {
            val case = firm.case(firm.draft("C-$mode", mode, threshold))
            val first = firm.upload(case = case, mode = mode)!!
            assertEquals(DocumentItem(first.id, case, firm.clientId, 1), first)
            // Passing the first document's id makes this version 2 of the same document rather
            // than a new document.
            val second = firm.upload(case = case, document = first.id, mode = mode)
            assertEquals(first.copy(currentVersion = 2), second)
            assertEquals("Documento ${first.id}, versión 2, publicado.", firm.client.second.documents.value.message)
            val stored = bench.service.documents.documents.getValue(first.id)
            assertEquals(listOf(1L, 2L), stored.versions.map { it.number })
            // The stored version 2 envelope is parsed to check the mode and threshold it carries
            // and that it has one packet per device.
            val envelope = WireLayouts.envelope(stored.versions[1].envelope)!!
            assertEquals(SharingModes.name(envelope.mode), mode)
            assertEquals(threshold, envelope.threshold)
            assertEquals(devices, envelope.packets.map { it!!.device })
            // Packets pair role and index: the client is role 1 index 1, and the two lawyers are
            // role 2 with indices 1 and 2.
            assertEquals(listOf(1 to 1, 2 to 1, 2 to 2), envelope.packets.map { it!!.role to it.index })
        }
    }

    @Test
    fun `an upload whose POST failed is published by retryUpload`() = Bench().use { bench ->
        val firm = Firm(bench)
        val client = firm.client.second
        // The service refuses the next document request with HTTP 503, so the first POST fails and
        // the upload stays pending.
        bench.service.documents.unavailable = 1
        firm.upload(case = firm.case())
        assertTrue(client.documents.value.uploadPending)
        assertEquals("La API rechazó la solicitud (HTTP 503).", client.documents.value.message)
        assertTrue(bench.service.documents.documents.isEmpty())

        // retryUpload resends the pending upload without a new selection. Afterwards exactly one
        // upload is stored and listed as version 1.
        runBlocking { client.retryUpload() }
        assertFalse(client.documents.value.uploadPending)
        val upload = bench.service.documents.uploads.values.single()
        assertEquals(listOf(DocumentItem(upload.document.id, upload.document.caseId, firm.clientId, 1)), client.documents.value.documents)
    }

    @Test
    fun `inspectSignature shows the signer and profile, and refuses an envelope altered by one byte`() = Bench().use { bench ->
        val firm = Firm(bench)
        val document = firm.published()
        val lawyer = firm.lawyers[0].second
        // A lawyer inspects version 1 of the client's upload. The expected key id and envelope
        // digest are hex SHA3 values from the same sha3 helper.
        runBlocking { lawyer.inspectSignature(document, 1) }
        val envelope = bench.service.documents.documents.getValue(document).versions[0].envelope
        // Element 1 of the client's identity public data is the key whose digest identifies the
        // signer.
        val spki = NativeBridge.identityPublic(firm.client.first.handle)[1]
        val info = lawyer.documents.value.signature!!
        assertEquals(firm.client.first.config.deviceId, info.authorDeviceId)
        assertEquals(1, info.profile)
        assertEquals(Encoding.hex(StandInCrypto.sha3(spki)), info.signerKeyId)
        assertEquals(Encoding.hex(StandInCrypto.sha3(envelope)), info.envelopeSha3)

        // Flips the lowest bit of the middle byte of the stored envelope array in place, so the
        // next inspection reads the altered bytes.
        envelope[envelope.size / 2] = (envelope[envelope.size / 2].toInt() xor 1).toByte()
        runBlocking { lawyer.inspectSignature(document, 1) }
        // A failed check drops the signature shown earlier instead of keeping it.
        assertNull(lawyer.documents.value.signature)
        assertEquals("No se pudo verificar la firma de esta versión.", lawyer.documents.value.message)
    }

    @Test
    fun `exportSignature writes the envelope and a sidecar whose signature verifies over the bytes it names`() = Bench().use { bench ->
        val firm = Firm(bench)
        val document = firm.published()
        val lawyer = firm.lawyers[1].second
        var files: Pair<ByteArray, ByteArray>? = null
        runBlocking {
            lawyer.inspectSignature(document, 1)
            // The writer receives the envelope and the sidecar; the copies give the test its own
            // arrays, independent of those passed in.
            lawyer.exportSignature("informe.sdev") { envelope, sidecar -> files = envelope.copyOf() to sidecar.copyOf() }
        }
        assertEquals("Guardados informe.sdev y informe.sdev.sig.json.", lawyer.documents.value.message)
        val (envelope, sidecar) = files!!
        assertContentEquals(bench.service.documents.documents.getValue(document).versions[0].envelope, envelope)
        val json = ProfileJson.json.parseToJsonElement(sidecar.decodeToString()).jsonObject
        // The signature covers only the first signed_length bytes of the envelope, as read from
        // the sidecar.
        val signed = envelope.copyOf(json.getValue("signed_length").jsonPrimitive.int)
        // The sidecar's digest is taken over the whole envelope, not just the signed prefix.
        assertEquals(Encoding.hex(StandInCrypto.sha3(envelope)), json.text("envelope_sha3_256"))
        // The signer key and signature come from the sidecar and must verify, under the fixed
        // context string, over that prefix.
        assertTrue(
            StandInCrypto.verify(
                Encoding.base64(json.text("signer_spki"), 4096), Encoding.base64(json.text("signature"), 512),
                "SDOC-DOCUMENT-SIGN-v1".encodeToByteArray(), signed,
            ),
        )
    }

    @Test
    fun `clearSignature drops the inspected signature`() = Bench().use { bench ->
        val firm = Firm(bench)
        val document = firm.published()
        val client = firm.client.second
        runBlocking { client.inspectSignature(document, 1); client.clearSignature() }
        assertNull(client.documents.value.signature)
        // The writer throws if it is called, so this message shows the export stopped before
        // writing anything.
        runBlocking { client.exportSignature("informe.sdev") { _, _ -> error("written") } }
        assertEquals("Consulte primero la firma.", client.documents.value.message)
    }
}
