/*
 * The people, device and approval jobs, each run from a caller's call through the
 * controllers of the devices involved (the library's default path) against the native and service
 * stand-ins, asserting on the published views, the saved state and the service's stored state.
 */
package org.veltetia.core

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Runs the people, device and approval jobs through the controllers of each device involved: the
 * bench administrator, members made with bench.member, and further devices that waiting leaves
 * pending. The flows go from registration and invitation through enrollment, listing, inspection
 * and decision to refresh and login, checking the recovery view and its message, the device's
 * saved state and what the service stored. Each decision here follows an inspectEnrollment of the
 * same id, whose candidate it is compared with. The refused decisions and the revocation with a
 * lost reply also check what was queued or sent.
 */
class PeopleJobsTest {
    /** The administrator registers a person; the view shows the registration. */
    private fun register(bench: Bench, name: String, kind: String = "client"): RegisteredPerson {
        // The registration is read back from the recovery view rather than returned by
        // registerPerson. checkNotNull fails the test if none is shown.
        val admin = bench.admin.second
        runBlocking { admin.refreshDevices(); admin.registerPerson(name, kind, true, bench.scheme) }
        assertEquals("Persona registrada.", admin.recovery.value.message)
        return checkNotNull(admin.recovery.value.shownRegistration)
    }

    /** A further device of [person] that has asked to enroll for [purpose]. */
    private fun waiting(bench: Bench, person: String, purpose: String): Pair<Device, SessionController> {
        // The config names the given person and purpose, so the request stays pending_approval
        // until another device decides on it.
        val device = bench.device(bench.config(purpose = purpose, person = person))
        val controller = device.controller()
        runBlocking { controller.enroll() }
        assertEquals("pending_approval", controller.state.value.enrollmentState)
        return device to controller
    }

    @Test
    fun `an administrator registers a person and issues an invitation with its QR`() = Bench().use { bench ->
        val person = register(bench, "  Clara Cliente ")
        // Spaces around the name are trimmed. On this bench the person is stored as a
        // non-administrator with scheme 1.
        assertEquals(RegisteredPerson(person.personId, "Clara Cliente", "client", 1), person)
        val stored = bench.service.identity.people.getValue(person.personId)
        assertTrue(stored.name == "Clara Cliente" && stored.kind == "client" && !stored.admin && stored.scheme == 1)

        // The invitation takes the API, CA and service id from the administrator's config, and the
        // person id, scheme and name from the registration. The root is the hex SHA3 of the
        // service root.
        val invitation = InvitationSetup.create(bench.admin.first.config, person)
        val root = Encoding.hex(EnvelopeSignatures.sha3(bench.service.rootDer))
        assertEquals(Invitation(bench.service.url, bench.service.url, bench.serviceId, person.personId, 1, root, "Clara Cliente"), invitation)
        val text = InvitationCodec.encode(invitation)
        assertEquals(invitation, InvitationCodec.decode(text))
        val qr = QrCode.encode(text)
        // The matrix is copied module by module into a ZXing BitMatrix and decoded with ZXing's
        // Decoder directly, with no image and no quiet zone.
        val bits = BitMatrix(qr.size).apply { for (y in 0 until qr.size) for (x in 0 until qr.size) if (qr.dark(x, y)) set(x, y) }
        assertEquals(text, Decoder().decode(bits).text)
    }

    @Test
    fun `a device joining from the invitation is listed, inspected and approved, then logs in, and the registration is hidden`() = Bench().use { bench ->
        val admin = bench.admin.second
        val person = register(bench, "Clara Cliente")
        val invitation = InvitationCodec.decode(InvitationCodec.encode(InvitationSetup.create(bench.admin.first.config, person)))
        val config = InvitationSetup.profileConfig(
            invitation, InvitationSetup.pinRoot(invitation, UrlConnectionTransport()), randomHex(16), "desktop", "Portátil de Clara",
        )
        val device = bench.device(config)
        val joining = device.controller()
        runBlocking { joining.enroll() }
        // These are the values the administrator must later see listed and confirm when deciding.
        val id = checkNotNull(joining.state.value.enrollmentId)
        val hash = joining.state.value.signingKeyHash
        val key = joining.state.value.receivingPublicKey

        // pollApprovals fills the approvals list. Its single item must carry the same id, key hash
        // and key with purpose initial, and the registration is not yet marked used.
        runBlocking { admin.pollApprovals() }
        val listed = admin.recovery.value.approvals.single()
        assertEquals(listOf(id, person.personId, "Clara Cliente", "client", "initial", hash, key),
            listOf(listed.id, listed.personId, listed.personName, listed.personKind, listed.purpose, listed.signingKeyHash, listed.receivingPublicKey))
        assertFalse(admin.recovery.value.registrationUsed)
        // listPendingEnrollments for this person returns that same single item. The !! fails the
        // test if it returns null.
        assertEquals(listOf(listed), runBlocking { admin.listPendingEnrollments(person.personId) }!!.items)

        runBlocking { admin.inspectEnrollment(id) }
        val candidate = checkNotNull(admin.recovery.value.candidate)
        assertEquals(listOf(id, config.deviceId, "Portátil de Clara", hash, key, "pending_approval"),
            listOf(candidate.id, candidate.deviceId, candidate.label, candidate.signingKeyHash, candidate.receivingPublicKey, candidate.state))
        assertEquals("Compruebe persona, finalidad y ambas claves antes de decidir.", admin.recovery.value.message)

        // Approving with the candidate's own id, hash and key moves the enrollment to
        // challenge_ready, both in the view and on the service, and leaves no operation shown.
        runBlocking { admin.decideEnrollment(id, hash, key, true) }
        assertEquals("Decisión registrada.", admin.recovery.value.message)
        assertEquals("challenge_ready", admin.recovery.value.candidate!!.state)
        assertEquals("challenge_ready", bench.service.identity.enrollments.getValue(id).state)
        assertNull(admin.recovery.value.operation)

        // The joining device completes its enrollment with refreshEnrollment and then opens a
        // session.
        runBlocking { joining.refreshEnrollment(); joining.login() }
        assertEquals("active", joining.state.value.enrollmentState)
        assertTrue(joining.state.value.authenticated && device.saved.certificates != null)

        // Once the device is active, its approval leaves the list and the registration counts as
        // used. Dismissing the registration hides it, but the registered person stays in the view.
        runBlocking { admin.pollApprovals() }
        assertTrue(admin.recovery.value.approvals.isEmpty() && admin.recovery.value.registrationUsed)
        runBlocking { admin.dismissRegistration(person.personId) }
        assertNull(admin.recovery.value.shownRegistration)
        assertEquals(person, admin.recovery.value.registeredPerson)
    }

    @Test
    fun `a rejected enrollment ends, and restartEnrollment asks again with the same keys`() = Bench().use { bench ->
        val admin = bench.admin.second
        val (member, _) = bench.member("lawyer", "Luis Letrado")
        val (device, second) = waiting(bench, member.config.personId, "link")
        val first = checkNotNull(second.state.value.enrollmentId)
        runBlocking {
            admin.inspectEnrollment(first)
            // The last argument false rejects the enrollment. The candidate and the service both
            // record rejected, and the waiting device learns this on refresh.
            admin.decideEnrollment(first, second.state.value.signingKeyHash, second.state.value.receivingPublicKey, false)
        }
        assertEquals("rejected", admin.recovery.value.candidate!!.state)
        assertEquals("rejected", bench.service.identity.enrollments.getValue(first).state)
        runBlocking { second.refreshEnrollment() }
        assertEquals("rejected", second.state.value.enrollmentState)

        // restartEnrollment files a new request under a new id, with a request equal to the first
        // one. The same signing key therefore needs a fresh approval.
        runBlocking { second.restartEnrollment() }
        assertEquals("Nueva solicitud guardada con las mismas claves. Requiere una nueva aprobación.", second.state.value.message)
        val renewed = bench.service.identity.enrollments.getValue(checkNotNull(second.state.value.enrollmentId))
        assertNotEquals(first, renewed.id)
        assertEquals("pending_approval", renewed.state)
        assertEquals(Encoding.base64(NativeBridge.identityPublic(device.handle)[1]), renewed.request.text("signing_public_key_spki"))
        assertEquals(bench.service.identity.enrollments.getValue(first).request, renewed.request)
    }

    @Test
    fun `refreshDevices and pollDevices list the person's devices, the second approved by its owner`() = Bench().use { bench ->
        val (member, owner) = bench.member("lawyer", "Luis Letrado")
        runBlocking { owner.refreshDevices() }
        val view = owner.recovery.value
        assertEquals("Dispositivos actualizados. Elija un origen y un destino de la misma persona.", view.message)
        assertFalse(view.isAdmin)
        assertEquals(listOf(ManagedDevice(member.config.deviceId, member.config.personId, "Test desktop", "desktop", "active",
            owner.state.value.signingKeyHash, owner.state.value.receivingPublicKey)), view.devices)

        val (linked, second) = waiting(bench, member.config.personId, "link")
        val id = checkNotNull(second.state.value.enrollmentId)
        runBlocking {
            owner.inspectEnrollment(id)
            owner.decideEnrollment(id, second.state.value.signingKeyHash, second.state.value.receivingPublicKey, true)
            second.refreshEnrollment()
            owner.pollDevices()
        }
        assertEquals("Decisión registrada.", owner.recovery.value.message)
        // After the owner approves the link device and that device refreshes, it is listed after
        // the first device and both are active.
        assertEquals(listOf(member.config.deviceId, linked.config.deviceId), owner.recovery.value.devices.map { it.id })
        assertTrue(owner.recovery.value.devices.all { it.state == "active" })
    }

    @Test
    fun `revokeDevice of another device ends its next login, of this device ends the session, and the operation is shown`() = Bench().use { bench ->
        val (lawyer, revokedLater) = bench.member("lawyer", "Luis Letrado")
        // A second controller of the administrator's device whose first revocation reply is lost.
        val admin = bench.admin.first.controller(Failing().apply { fail("POST", "/revocations", lostReply = true) })
        // The injected failure loses the reply to the first revocation POST, so the client keeps a
        // pending mutation. The retry must finish it with the service still holding exactly one
        // operation.
        runBlocking { admin.login(); admin.revokeDevice(lawyer.config.deviceId, "lost") }
        assertTrue(admin.recovery.value.hasPendingMutation)
        runBlocking { admin.retryPendingDeviceOperation() }
        val operation = checkNotNull(admin.recovery.value.operation)
        assertEquals(listOf("revocation", "succeeded"), listOf(operation.kind, operation.state))
        assertEquals(listOf(operation.id), bench.service.people.operations.keys.toList())
        // Revocation covers each certificate serial of the device, so the service's revoked list
        // equals them in the same order.
        val serials = bench.service.identity.devices.getValue(lawyer.config.deviceId).certificates.map { it.first }
        assertEquals(serials, bench.service.identity.revoked)

        // The revoked device's next login fails at certificate checking. last picks the latest run
        // of that step, which must be FAILED with the revoked-device error as its only field.
        CryptoTrace.shared.setEnabled(true)
        try {
            runBlocking { revokedLater.login() }
            val check = CryptoTrace.shared.steps.value.last { it.title == "Verificar certificados" }
            assertEquals(TraceStatus.FAILED, check.status)
            assertEquals(listOf(TraceField.Text("Error", "Dispositivo revocado.")), check.fields)
            assertFalse(revokedLater.state.value.authenticated)
        } finally {
            CryptoTrace.shared.setEnabled(false)
        }

        val (client, own) = bench.member("client", "Clara Cliente")
        // Revoking its own device also ends the caller's session: the view drops authentication
        // and the service keeps no session for that device.
        runBlocking { own.revokeDevice(client.config.deviceId, "compromise") }
        assertEquals("Revocación de este equipo solicitada. Sesión cerrada.", own.state.value.message)
        assertFalse(own.state.value.authenticated)
        assertTrue(bench.service.identity.sessions.values.none { it.deviceId == client.config.deviceId })
        // Four serials in all: those of the first revoked device plus those of this one.
        assertEquals(4, bench.service.identity.revoked.size)

        // The refreshed message shows the operation's state followed by its reason in parentheses.
        runBlocking { admin.refreshDeviceOperation() }
        assertEquals("Operación ${operation.id}: succeeded (crl_published).", admin.recovery.value.message)
    }

    @Test
    fun `a decision by a non-administrator, or one confirming other values than the candidate's, is refused before sending`() = Bench().use { bench ->
        val admin = bench.admin.second
        val (member, owner) = bench.member("client", "Clara Cliente")
        val (_, second) = waiting(bench, member.config.personId, "initial")
        val id = checkNotNull(second.state.value.enrollmentId)
        val hash = second.state.value.signingKeyHash
        val key = second.state.value.receivingPublicKey
        // The owner is not an administrator, so the decision fails a require check ("Failed
        // requirement.") and nothing is queued in its saved recovery state.
        runBlocking { owner.inspectEnrollment(id); owner.decideEnrollment(id, hash, key, true) }
        assertEquals("Failed requirement.", owner.recovery.value.message)
        assertNull(member.saved.recovery.pending)

        runBlocking { admin.inspectEnrollment(id) }
        // Each triple changes one value from the candidate: a different id, a different key hash,
        // or another device's receiving key. Each is refused the same way.
        for ((otherId, otherHash, otherKey) in listOf(Triple(randomHex(16), hash, key), Triple(id, randomHex(32), key), Triple(id, hash, owner.state.value.receivingPublicKey))) {
            runBlocking { admin.decideEnrollment(otherId, otherHash, otherKey, true) }
            assertEquals("Failed requirement.", admin.recovery.value.message)
        }
        // Nothing is queued, the enrollment is still pending, and no reply the service recorded
        // involves this id, so none of the refused decisions was sent.
        assertNull(bench.admin.first.saved.recovery.pending)
        assertEquals("pending_approval", bench.service.identity.enrollments.getValue(id).state)
        assertTrue(bench.service.people.replies.values.none { id in it.first })
    }
}
