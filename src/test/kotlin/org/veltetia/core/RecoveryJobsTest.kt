/*
 * The recovery and delivery jobs, each run from a caller's call through the controllers
 * of the devices involved (the library's default path, with each device's in-memory delivery
 * store) against the native and service stand-ins: a client device with documents hands its shares
 * to a replacement device by delivery batches, and a lost device's shares reach a recovering
 * device from its receiving backup. Asserts on the published views, the saved state, the delivery
 * stores and the service's stored batches, items, recoveries and devices.
 */
package org.veltetia.core

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.veltetia.stubs.DocumentFormats
import org.veltetia.stubs.StandInCrypto

class RecoveryJobsTest {
    /** A client whose device uploaded [count] documents to a case with one lawyer, in direct sharing. */
    private class Client(val bench: Bench, count: Int) {
        val device: Device
        val controller: SessionController
        val documents: List<String>

        init {
            val admin = bench.admin.second
            bench.member("client", "Carla Cliente").let { (device, controller) -> this.device = device; this.controller = controller }
            val lawyer = bench.member("lawyer", "Luis Letrado").first.config.personId
            documents = runBlocking {
                admin.refreshCaseAdministration()
                admin.createCase(CaseDraft("C-1", device.config.personId, listOf(lawyer), lawyer, 1, "direct"))
                controller.selectCase(admin.cases.value.cases.single().id)
                val recipients = controller.documents.value.recipients.associate { it.personId to it.devices.single().deviceId }
                List(count) {
                    controller.uploadFile("informe.pdf", "application/pdf", "%PDF-1.7\n%%EOF\n".encodeToByteArray(), recipients, confirmedMode = "direct")
                    controller.documents.value.documents.last().id
                }
            }
        }

        val person get() = device.config.personId
        val id get() = device.config.deviceId
    }

    /** The receiving backup of [controller] exported and verified; the exported pair. */
    private fun backUp(controller: SessionController): Pair<ByteArray, ByteArray> {
        var exported: Pair<ByteArray, ByteArray>? = null
        runBlocking { controller.createReceivingBackup { backup, secret -> exported = backup.copyOf() to secret.copyOf() } }
        val (backup, secret) = exported!!
        runBlocking { controller.verifyReceivingBackup(backup.copyOf(), secret.copyOf(), true) }
        return backup to secret
    }

    private fun ByteArray.flipped() = copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 1).toByte() }

    @Test
    fun `a replacement device receives the old device's shares by batches and is activated`() = Bench().use { bench ->
        val client = Client(bench, 2)
        val oldNet = Failing()
        val old = client.device.controller(oldNet).also { runBlocking { it.login() } }
        val device = bench.device(bench.config("replace", person = client.person).copy(replacesDeviceId = client.id))
        val newNet = Failing()
        val fresh = device.controller(newNet)
        val newId = device.config.deviceId
        runBlocking {
            fresh.enroll()
            val enrollment = fresh.state.value.enrollmentId!!
            old.inspectEnrollment(enrollment)
            old.decideEnrollment(enrollment, fresh.state.value.signingKeyHash, fresh.state.value.receivingPublicKey, true)
            fresh.refreshEnrollment()
            fresh.login()
        }
        assertEquals(listOf("provisioning", "provisioning"), listOf(fresh.state.value.enrollmentState, fresh.state.value.scope))

        // The old device creates a batch of its shares for the new one.
        runBlocking { old.createDeliveryBatch(client.id, newId) }
        val batch = old.recovery.value.batch!!
        assertEquals(listOf(client.id, newId, null, "pending", 2), listOf(batch.sourceDeviceId, batch.targetDeviceId, batch.recoveryId, batch.state, batch.itemCount))
        val stored = bench.service.recovery.batches.getValue(batch.id)
        assertEquals(client.documents, stored.items.map { it.document.id })

        // The new device loads it.
        runBlocking { fresh.loadDeliveryBatch(batch.id) }
        val (a, b) = fresh.recovery.value.items
        assertEquals(batch, fresh.recovery.value.batch)
        assertTrue(fresh.recovery.value.canComplete)
        assertEquals(client.documents, listOf(a, b).map { it.documentId })
        assertEquals(listOf("eligible", "client", 1, fresh.state.value.signingKeyHash, fresh.state.value.receivingPublicKey),
            listOf(a.state, a.role, a.shareIndex, a.targetSigningKeyHash, a.targetReceivingPublicKey))

        // The old device selects the first item and delivers it, re-sealed to the new device.
        runBlocking { old.selectDeliveryItem(a.id) }
        assertEquals(a, old.recovery.value.selectedItem)
        assertTrue(old.recovery.value.canDeliver)
        runBlocking { old.deliverSelected(batch.id, a.id, newId) }
        val storedA = stored.items[0]
        assertEquals(listOf("delivered", client.id), listOf(storedA.state, storedA.actorId))
        assertContentEquals(Encoding.hex(newId, 16), DocumentFormats.SharePacket(storedA.packet!!).device)
        assertEquals("delivered", old.recovery.value.selectedItem?.state)
        assertFalse(old.recovery.value.canDeliver)

        // Rule: a packet whose signature or hash does not match is refused, and nothing is stored.
        runBlocking { fresh.selectDeliveryItem(a.id) }
        assertTrue(fresh.recovery.value.canAccept)
        val (packet, signature) = storedA.packet!! to storedA.signature!!
        for ((p, s) in listOf(packet to signature.flipped(), packet.flipped() to signature)) {
            storedA.packet = p
            storedA.signature = s
            runBlocking { fresh.acceptSelected(batch.id, a.id) }
            assertEquals("La firma o el hash de la entrega no coinciden.", fresh.recovery.value.message)
            assertEquals("delivered", storedA.state)
            assertTrue(device.store.records.isEmpty())
        }
        storedA.packet = packet
        storedA.signature = signature

        // The new device accepts it and keeps the verified record.
        runBlocking { fresh.acceptSelected(batch.id, a.id) }
        assertEquals("accepted", storedA.state)
        assertEquals("accepted", fresh.recovery.value.selectedItem?.state)
        val record = ProfileJson.json.parseToJsonElement(device.store.records.getValue(a.id).decodeToString()).jsonObject
        assertEquals(Encoding.hex(StandInCrypto.sha3(packet)), record.objectAt("delivery").text("packet_hash"))

        // It completes the batch, the second item declared lost.
        runBlocking { fresh.completeDeliveryBatch(setOf(b.id), true) }
        assertEquals("complete_with_losses", fresh.recovery.value.batch?.state)
        assertEquals(listOf("accepted", "lost"), stored.items.map { it.state })
        assertEquals(listOf(batch.id), device.saved.recovery.completedBatchIds)

        // It continues with a new batch, where the accepted share stays accepted.
        runBlocking { fresh.continueDeliveryBatch() }
        val next = fresh.recovery.value.batch!!
        assertNotEquals(batch.id, next.id)
        assertEquals(listOf(client.id, newId, "pending"), listOf(next.sourceDeviceId, next.targetDeviceId, next.state))
        assertEquals(listOf("accepted", "eligible"), fresh.recovery.value.items.map { it.state })
        val storedNext = bench.service.recovery.batches.getValue(next.id)
        assertSame(storedA, storedNext.items[0].acceptedAs)

        // The old device delivers the lost share again; the reply is lost and the retry replays the PUT.
        val second = fresh.recovery.value.items[1].id
        runBlocking { old.loadDeliveryBatch(next.id); old.selectDeliveryItem(second) }
        oldNet.fail("PUT", "/items/$second", lostReply = true)
        runBlocking { old.deliverSelected(next.id, second, newId) }
        assertTrue(old.recovery.value.hasPendingMutation)
        assertEquals(storedNext.items[1].actionId, client.device.saved.recovery.pending?.action)
        runBlocking { old.retryPendingDeviceOperation() }
        assertFalse(old.recovery.value.hasPendingMutation)
        assertNull(client.device.saved.recovery.pending)
        assertEquals("delivered", old.recovery.value.selectedItem?.state)

        // The new device's acknowledgment never leaves; discarding it sends nothing.
        runBlocking { fresh.selectDeliveryItem(second) }
        newNet.fail("POST", "/acknowledgment", lostReply = false)
        runBlocking { fresh.acceptSelected(next.id, second) }
        assertTrue(fresh.recovery.value.hasPendingMutation)
        runBlocking { fresh.discardPendingDeviceOperation(true) }
        assertFalse(fresh.recovery.value.hasPendingMutation)
        assertEquals("Reintento local descartado. Una operación ya aceptada por el servidor conserva su efecto.", fresh.recovery.value.message)
        assertEquals("delivered", storedNext.items[1].state)

        // It cancels the new batch.
        runBlocking { fresh.cancelDeliveryBatch() }
        assertEquals("canceled", fresh.recovery.value.batch?.state)
        assertEquals("canceled", storedNext.state)

        // Rule: activation is refused while the new device's backup is unverified.
        runBlocking { fresh.refreshDevices(); fresh.activateReplacement(true) }
        assertEquals("Verifique primero el respaldo receptor nuevo y su custodia separada.", fresh.recovery.value.message)
        assertEquals("provisioning", bench.service.identity.devices.getValue(newId).state)

        // With its backup verified it activates over the completed batch, then logs in normally.
        backUp(fresh)
        runBlocking { fresh.refreshDevices() }
        assertTrue(fresh.recovery.value.canActivate)
        runBlocking { fresh.activateReplacement(true) }
        assertEquals(listOf("activation", "succeeded"), fresh.recovery.value.operation?.let { listOf(it.kind, it.state) })
        assertEquals("active", bench.service.identity.devices.getValue(newId).state)
        runBlocking { fresh.login() }
        assertEquals("normal", fresh.state.value.scope)
        // It opens the document whose share it accepted.
        runBlocking { fresh.selectCase(bench.service.cases.cases.keys.single()); fresh.requestAccess(client.documents[0], 1) }
        assertEquals("informe.pdf", fresh.documents.value.opened?.name)
    }

    @Test
    fun `a lost device's shares reach a recovering device from its backup`() = Bench().use { bench ->
        val client = Client(bench, 2)

        // The client device exports its receiving backup and verifies it.
        val (backup, secret) = backUp(client.controller)
        assertEquals(listOf(162, 32), listOf(backup.size, secret.size))
        assertTrue(client.controller.recovery.value.backupVerified)
        assertEquals("Restauración del respaldo nuevo verificada.", client.controller.recovery.value.message)

        val device = bench.device(bench.config("recover", person = client.person))
        val recovering = device.controller()
        val id = device.config.deviceId
        runBlocking { recovering.enroll() }
        assertEquals("awaiting_recovery", recovering.state.value.enrollmentState)
        val enrollment = recovering.state.value.enrollmentId!!

        // An administrator authorizes the recovery from the lost device.
        val admin = bench.admin.second
        runBlocking { admin.refreshDevices(); admin.inspectEnrollment(enrollment); admin.authorizeRecovery(enrollment, setOf(client.id), true) }
        val grant = admin.recovery.value.authorization!!
        assertEquals(listOf(enrollment, id, listOf(client.id), "pending"), listOf(grant.enrollmentId, grant.targetDeviceId, grant.sourceDeviceIds, grant.state))
        assertEquals("recovery", admin.recovery.value.operation?.kind)
        assertEquals("disabled", bench.service.identity.devices.getValue(client.id).state)
        assertEquals(grant.batchId, bench.service.recovery.recoveries.getValue(grant.id).batchId)

        // The recovering device, proven into provisioning, loads the grant and its first batch.
        runBlocking { recovering.refreshEnrollment(); recovering.login(); recovering.loadRecovery(grant.id) }
        assertEquals(grant.copy(state = "ready"), recovering.recovery.value.authorization)
        val batch = recovering.recovery.value.batch!!
        assertEquals(listOf(grant.batchId, grant.id, id, 2), listOf(batch.id, batch.recoveryId, batch.targetDeviceId, batch.itemCount))
        val (a, b) = recovering.recovery.value.items
        assertEquals(listOf(client.id, "eligible"), listOf(a.sourceDeviceId, a.state))

        // It restores the lost device's backup and delivers its first share to itself, then accepts it.
        runBlocking { recovering.restoreReceivingBackup(client.id, backup, secret) }
        assertEquals(listOf(client.id), recovering.recovery.value.restoredSourceDeviceIds)
        assertTrue(backup.all { it == 0.toByte() } && secret.all { it == 0.toByte() })
        runBlocking { recovering.selectDeliveryItem(a.id) }
        assertTrue(recovering.recovery.value.canDeliver)
        runBlocking { recovering.deliverSelected(batch.id, a.id, id); recovering.acceptSelected(batch.id, a.id) }
        val storedA = bench.service.recovery.batches.getValue(batch.id).items[0]
        assertEquals(listOf("accepted", id), listOf(storedA.state, storedA.actorId))
        assertTrue(a.id in device.store.records)

        // It clears the restored keys; the other share can no longer be delivered.
        runBlocking { recovering.clearRestoredBackups() }
        assertEquals("Claves receptoras restauradas eliminadas.", recovering.recovery.value.message)
        assertEquals(emptyList(), recovering.recovery.value.restoredSourceDeviceIds)
        runBlocking { recovering.selectDeliveryItem(b.id) }
        assertFalse(recovering.recovery.value.canDeliver)

        // It restarts the inventory: a new batch of the grant, the accepted share kept.
        runBlocking { recovering.restartRecoveryInventory(grant.id) }
        val restarted = recovering.recovery.value.batch!!
        assertNotEquals(batch.id, restarted.id)
        assertEquals(listOf(grant.id, restarted.id), listOf(restarted.recoveryId, recovering.recovery.value.authorization?.batchId))
        assertEquals(listOf("accepted", "eligible"), recovering.recovery.value.items.map { it.state })
        assertEquals("canceled", bench.service.recovery.batches.getValue(batch.id).state)
        assertEquals(restarted.id, bench.service.recovery.recoveries.getValue(grant.id).batchId)

        // It completes the new batch with the other share lost, verifies its own backup and activates.
        runBlocking { recovering.completeDeliveryBatch(setOf(recovering.recovery.value.items[1].id), true) }
        backUp(recovering)
        runBlocking { recovering.refreshDevices() }
        assertTrue(recovering.recovery.value.canActivate)
        runBlocking { recovering.activateReplacement(true) }
        assertEquals(listOf("activation", "succeeded"), recovering.recovery.value.operation?.let { listOf(it.kind, it.state) })
        assertEquals("active", bench.service.identity.devices.getValue(id).state)
        assertTrue(bench.service.recovery.recoveries.getValue(grant.id).completed)
    }
}
