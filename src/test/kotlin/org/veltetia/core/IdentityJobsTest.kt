/*
 * The identity and session jobs, each run from a caller's call through
 * SessionController's default path (UrlConnectionTransport, ClientCryptography()) against the
 * native and service stand-ins, asserting on the published view, the saved state and the
 * service's stored state.
 */
package org.veltetia.core

import java.io.IOException
import java.io.StringReader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.veltetia.stubs.StandInCrypto

/**
 * Runs each identity and session job of SessionController end to end (enrollment, login, logout,
 * lock, key export, joining from an invitation and the session tick) and checks three places after
 * each: the controller's published state, what the device saved and what the service stored. Each
 * test opens its own Bench with use, so whatever it creates is closed when the test ends. Tests
 * that need an unfinished enrollment call interrupted, which loses the first status read so the
 * request stays pending until a later refresh or poll completes it. Tests that read
 * CryptoTrace.shared switch it on and switch it off again in finally, because that trace is shared
 * between tests.
 */
class IdentityJobsTest {
    /**
     * The bench administrator's first device goes straight to active and keeps its certificates,
     * while a second device configured for the link purpose stays pending_approval with nothing
     * saved.
     */
    @Test
    fun `enroll takes the first administrator's device to active and a second device waits`() = Bench().use { bench ->
        val (device, controller) = bench.enrolled()
        val view = controller.state.value
        assertEquals("active", view.enrollmentState)
        assertEquals("Solicitud guardada. Comparta el ID con quien autoriza el alta y consulte su estado.", view.message)
        // The service keys enrollments by the id in the view. The stored request must carry the
        // base64 of element 1 of identityPublic, and the saved signing certificate must equal the
        // first certificate the service issued.
        val stored = bench.service.identity.enrollments.getValue(view.enrollmentId!!)
        assertEquals(Encoding.base64(NativeBridge.identityPublic(device.handle)[1]), stored.request.text("signing_public_key_spki"))
        assertEquals(Encoding.base64(stored.device!!.certificates[0].second), device.saved.certificates!!.signing)
        // The trust number is saved as text, so it is compared with the string "1".
        assertEquals("1", device.saved.trust!!.number)

        val second = bench.device(bench.config(purpose = "link"))
        val waiting = second.controller()
        runBlocking { waiting.enroll() }
        assertEquals("pending_approval", waiting.state.value.enrollmentState)
        assertNull(second.saved.certificates)
    }

    /** A device whose enrollment request was stored but whose first read was lost. */
    private fun interrupted(bench: Bench): Pair<Device, SessionController> {
        // Only the first GET of an enrollment status is dropped. The flag flips before the throw,
        // so every later request, including later status reads, comes back from the interceptor
        // with its URL and body unchanged.
        var lost = false
        val device = bench.device()
        val controller = device.controller(Intercepting { method, url, body ->
            if (!lost && method == "GET" && "/enrollments/" in url) {
                lost = true
                throw IOException("connection lost")
            }
            url to body
        })
        // The request is stored before the lost read, so the view still shows pending_approval and
        // the caller gets a controller in the middle of enrollment.
        runBlocking { controller.enroll() }
        assertEquals("pending_approval", controller.state.value.enrollmentState)
        return device to controller
    }

    /**
     * An explicit refresh finishes the interrupted enrollment. The saved pair must hold the base64
     * of both certificates the service stored for this device, in the same order.
     */
    @Test
    fun `refreshEnrollment answers the challenge and stores the certificates`() = Bench().use { bench ->
        val (device, controller) = interrupted(bench)
        runBlocking { controller.refreshEnrollment() }
        assertEquals("Estado de alta: active.", controller.state.value.message)
        val certificates = bench.service.identity.devices.getValue(device.config.deviceId).certificates
        assertEquals(StoredCertificates(Encoding.base64(certificates[0].second), Encoding.base64(certificates[1].second)), device.saved.certificates)
    }

    /**
     * pollEnrollment alone, with no refresh, must bring the device to active. Once it does, the
     * saved proof ciphertext is null and the certificates are kept.
     */
    @Test
    fun `pollEnrollment proves on its own`() = Bench().use { bench ->
        val (device, controller) = interrupted(bench)
        runBlocking { controller.pollEnrollment() }
        assertEquals("active", controller.state.value.enrollmentState)
        assertTrue(device.saved.certificates != null && device.saved.enrollment!!.proofCiphertext == null)
    }

    /**
     * The lease runs 900 seconds from creation on the service: the view's expiresAt must equal the
     * stored session's, which is its createdAt plus 900.
     */
    @Test
    fun `login opens a normal session of 900 seconds`() = Bench().use { bench ->
        val (device, controller) = bench.enrolled()
        runBlocking { controller.login() }
        val view = controller.state.value
        // single fails unless login left exactly one session on the service.
        val session = bench.service.identity.sessions.values.single()
        assertTrue(view.authenticated)
        assertEquals("normal", view.scope)
        assertEquals(session.expiresAt, view.expiresAt)
        assertEquals(session.createdAt + 900, view.expiresAt)
        assertEquals(device.config.deviceId, session.deviceId)
    }

    /**
     * Logout must do two things: clear authenticated in the view and remove the session from the
     * service's store.
     */
    @Test
    fun `logout closes the session on the service`() = Bench().use { bench ->
        val (_, controller) = bench.enrolled()
        runBlocking { controller.login(); controller.logout() }
        assertEquals("Sesión cerrada.", controller.state.value.message)
        assertTrue(!controller.state.value.authenticated && bench.service.identity.sessions.isEmpty())
    }

    /**
     * After lock, the next login is refused. The whole view must equal a ClientView with only
     * locked and the lock message set, so the refused login leaves no scope, expiry or session
     * behind.
     */
    @Test
    fun `lock closes the session and the handle, and refuses later operations`() = Bench().use { bench ->
        val (device, controller) = bench.enrolled()
        runBlocking { controller.login(); controller.lock(); controller.login() }
        assertEquals(ClientView(locked = true, message = "Almacén bloqueado."), controller.state.value)
        assertTrue(bench.service.identity.sessions.isEmpty())
        // Once lock has closed the handle, identityPublic on that handle must fail.
        assertFails { NativeBridge.identityPublic(device.handle) }
    }

    @Test
    fun `exportSigningKeys writes the encrypted RSA-PSS key and its public key`() = Bench(scheme = 2).use { bench ->
        val device = bench.device()
        val controller = device.controller()
        val files = mutableListOf<String>()
        // This writer throws if it is ever called, so the test passes only if the 5-byte password
        // is refused before any write. The message asks for at least 12 characters.
        runBlocking { controller.exportSigningKeys("short".encodeToByteArray()) { _, _ -> error("written") } }
        assertEquals("La contraseña no es válida. Use al menos 12 caracteres.", controller.state.value.message)
        val password = "a long export password"
        runBlocking {
            controller.exportSigningKeys(password.encodeToByteArray()) { private, public -> files += private.decodeToString(); files += public.decodeToString() }
        }
        assertEquals("Par de claves de firma exportado.", controller.state.value.message)
        // Bouncy Castle decrypts the first written file as an encrypted PKCS#8 PEM using the same
        // password. This shows the private key can be opened with that password.
        val encrypted = PEMParser(StringReader(files[0])).readObject() as PKCS8EncryptedPrivateKeyInfo
        val key: PrivateKeyInfo = encrypted.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(StandInCrypto.provider).build(password.toCharArray()))
        assertEquals("1.2.840.113549.1.1.1", key.privateKeyAlgorithm.algorithm.id)
        // The PEM armour lines and blank lines are dropped and the base64 body is joined. The
        // result must equal the SPKI the native bridge reports for this handle.
        val spki = files[1].lines().filter { it.isNotEmpty() && !it.startsWith("-----") }.joinToString("")
        assertEquals(Encoding.base64(NativeBridge.identityPublic(device.handle)[1]), spki)
    }

    /**
     * A device joins from an invitation text. pinRoot must refuse an invitation whose root value
     * does not match and return the root DER when it does, and a device configured from that
     * invitation enrolls to active against the bench URL.
     */
    @Test
    fun `a device joins from an invitation text`() = Bench().use { bench ->
        val root = Encoding.hex(EnvelopeSignatures.sha3(bench.service.rootDer))
        val text = InvitationCodec.encode(Invitation(bench.service.url, bench.service.url, bench.serviceId, bench.adminId, 1, root, "Ana Admin"))
        val invitation = InvitationCodec.decode(text)
        // A random root value cannot match the service root's digest, so pinRoot throws
        // ClientProblem.
        assertFailsWith<ClientProblem> { InvitationSetup.pinRoot(invitation.copy(root = randomHex(32)), UrlConnectionTransport()) }
        val rootDer = InvitationSetup.pinRoot(invitation, UrlConnectionTransport())
        val config = InvitationSetup.profileConfig(invitation, rootDer, randomHex(16), "desktop", "Portátil de Ana")
        val device = bench.device(config)
        val controller = device.controller()
        runBlocking { controller.enroll() }
        assertEquals("active", controller.state.value.enrollmentState)
        assertEquals(bench.service.url, device.config.apiUrl)
    }

    /**
     * The tick reads the controller's clock. Shifting that clock 901 seconds after login, one
     * second past the 900-second lease, must make the published state drop authentication without
     * any further call.
     */
    @Test
    fun `the tick drops a lease once it expires`() = Bench().use { bench ->
        val (device, _) = bench.enrolled()
        val clock = ShiftedClock()
        val controller = device.controller(UrlConnectionTransport(), clock)
        runBlocking {
            controller.login()
            assertTrue(controller.state.value.authenticated)
            clock.shift = 901
            // first suspends until a state with authenticated false is published. withTimeout
            // fails the test if that takes more than 5000 ms of real time.
            val view = withTimeout(5_000) { controller.state.first { !it.authenticated } }
            assertEquals(SESSION_EXPIRED_MESSAGE, view.message)
        }
    }

    /**
     * With the shared trace on, enrollment and login must leave each named step DONE, and the
     * recorded fields must carry the expected sizes for the transcript, the challenge and the
     * session scope.
     */
    @Test
    fun `the crypto trace records the enrollment and login steps`() = Bench().use { bench ->
        CryptoTrace.shared.setEnabled(true)
        try {
            val (device, controller) = bench.enrolled()
            runBlocking { controller.login() }
            // associateBy keeps the last step for each title, so a title that appears more than
            // once is checked by its latest run.
            val steps = CryptoTrace.shared.steps.value.associateBy { it.title }
            val titles = listOf("Solicitar alta", "Responder el reto", "Verificar certificados", "Firmar el reto", "Abrir la sesión")
            assertTrue(steps.keys.containsAll(titles) && titles.all { steps.getValue(it).status == TraceStatus.DONE })
            val spki = NativeBridge.identityPublic(device.handle)[1]
            val transcript = steps.getValue("Responder el reto").fields.first { it.name == "Transcript T" } as TraceField.Bytes
            // The transcript is a fixed part plus the signing SPKI, so its size is
            // TRANSCRIPT_FIXED_BYTES plus the SPKI length.
            assertEquals(TRANSCRIPT_FIXED_BYTES + spki.size, transcript.size)
            val challenge = steps.getValue("Firmar el reto").fields.first { it.name == "Reto" } as TraceField.Bytes
            // The challenge recorded for signing has a fixed size of 166 bytes.
            assertEquals(166, challenge.size)
            assertTrue(steps.getValue("Abrir la sesión").fields.contains(TraceField.Text("Alcance", "normal")))
        } finally {
            CryptoTrace.shared.setEnabled(false)
        }
    }

    /**
     * Two benches share the service and administrator ids. A device that enrolls with the other
     * service while pinning home's root must save no certificates, and a home login whose
     * challenge is swapped for the stranger's must open no session.
     */
    @Test
    fun `a root other than the configured one and a login challenge for another device are refused`() = Bench().use { home ->
        Bench(serviceId = home.serviceId, adminId = home.adminId).use { other ->
            // The other service issues this device's pair, but the profile pins home's root.
            val stranger = other.device(other.config(root = home.service.rootDer))
            runBlocking { stranger.controller().enroll() }
            // The other service marks the enrollment active, so the refusal to save certificates
            // happens on the device.
            assertEquals("active", other.service.identity.enrollments.values.single().state)
            assertNull(stranger.saved.certificates)
            // Home's device asks for a login challenge, and the other service's one for the stranger comes back.
            val (device, _) = home.enrolled()
            // Only POST requests to /auth/challenge are rewritten. Each is sent to the other
            // service with the stranger's device id in place of this device's id, so the challenge
            // that comes back names another device.
            val controller = device.controller(Intercepting { method, url, body ->
                if (method != "POST" || !url.endsWith("/auth/challenge")) url to body
                else url.replace(home.service.url, other.service.url) to
                    body!!.decodeToString().replace(device.config.deviceId, stranger.config.deviceId).encodeToByteArray()
            })
            // The trace shows which steps ran before the refusal. It is turned off in finally so
            // later tests start without it.
            CryptoTrace.shared.setEnabled(true)
            try {
                runBlocking { controller.login() }
                assertTrue(!controller.state.value.authenticated && home.service.identity.sessions.isEmpty())
                // The library refuses the challenge itself, before the native signer is asked.
                assertTrue(CryptoTrace.shared.steps.value.none { it.title == "Firmar el reto" })
            } finally {
                CryptoTrace.shared.setEnabled(false)
            }
        }
    }
}
