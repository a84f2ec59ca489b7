/*
 * Test helpers: a Bench starts a service stand-in and trusts its certificate, and makes devices
 * the way an app does: a vault through NativeBridge (the native stand-in behind the JNI shim), its
 * handle, a ProfileConfig and SessionControllers with the library's defaults, the saved state kept
 * in memory. `admin` is the first administrator's device, enrolled and logged in; `member` makes
 * another person through it and that person's active device. Each device keeps its delivery
 * records in a MemoryDeliveryStore. Intercepting, Failing and ShiftedClock are the injected parts
 * a few tests need.
 */
package org.veltetia.core

import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.veltetia.stubs.PersonSettings
import org.veltetia.stubs.ServiceSettings
import org.veltetia.stubs.StandInService

internal fun randomHex(bytes: Int): String = Encoding.hex(ByteArray(bytes).also(SecureRandom()::nextBytes))

internal class Bench(
    val scheme: Int = 1,
    val serviceId: String = randomHex(32),
    val adminId: String = randomHex(16),
) : AutoCloseable {
    val service = StandInService(ServiceSettings(serviceId, PersonSettings(adminId, "Ana Admin", scheme))).start()

    init {
        StandInService.trustCertificate()
    }

    fun config(purpose: String = "initial", root: ByteArray = service.rootDer, person: String = adminId) = ProfileConfig(
        apiUrl = service.url,
        caUrl = service.url,
        rootDer = Encoding.base64(root),
        serviceId = serviceId,
        personId = person,
        deviceId = randomHex(16),
        deviceClass = "desktop",
        label = "Test desktop",
        enrollmentPurpose = purpose,
        signatureScheme = scheme,
    )

    /** A device of [config]'s person: a new vault opened with its password. */
    fun device(config: ProfileConfig = config()): Device {
        val expected = Encoding.hex(config.personId, 16) + Encoding.hex(config.deviceId, 16)
        val password = "vault password".encodeToByteArray()
        val vault = NativeBridge.vaultCreate(expected.copyOfRange(0, 16), expected.copyOfRange(16, 32), password, config.signatureScheme)
        return Device(config, NativeBridge.vaultOpen(vault, expected, password))
    }

    /** A device whose enrollment has reached active, with its controller. */
    fun enrolled(): Pair<Device, SessionController> {
        val device = device()
        val controller = device.controller()
        runBlocking { controller.enroll() }
        check(device.saved.certificates != null) { controller.state.value.message }
        return device to controller
    }

    /** The first administrator's first device, active and logged in (made on first use). */
    val admin: Pair<Device, SessionController> by lazy {
        enrolled().also { (_, controller) -> runBlocking { controller.login() } }
    }

    /**
     * A person of [kind] registered by [admin]'s controller, and a device of theirs that enrolls,
     * is approved by that controller (inspectEnrollment, decideEnrollment) and reaches active;
     * its controller is logged in.
     */
    fun member(kind: String, name: String): Pair<Device, SessionController> {
        val admin = this.admin.second
        val person = runBlocking {
            if (!admin.state.value.authenticated) admin.login()
            admin.refreshDevices()
            admin.registerPerson(name, kind, true, scheme)
            checkNotNull(admin.recovery.value.registeredPerson) { admin.recovery.value.message }.personId
        }
        val device = device(config(person = person))
        val controller = device.controller()
        runBlocking {
            controller.enroll()
            val candidate = checkNotNull(controller.state.value.enrollmentId) { controller.state.value.message }
            admin.inspectEnrollment(candidate)
            admin.decideEnrollment(candidate, controller.state.value.signingKeyHash, controller.state.value.receivingPublicKey, true)
            controller.refreshEnrollment()
            controller.login()
        }
        check(controller.state.value.authenticated) { "${admin.recovery.value.message} / ${controller.state.value.message}" }
        return device to controller
    }

    override fun close() = service.close()
}

internal class Device(val config: ProfileConfig, val handle: Long) {
    var saved = PublicClientState()
    val store = MemoryDeliveryStore()

    /** The library's default path with this device's store; the transport and clock only where a test injects them. */
    fun controller(transport: HttpTransport? = null, clock: ClientClock? = null): SessionController =
        if (transport == null && clock == null) SessionController(config, handle, saved, { saved = it }, deliveryStore = store)
        else SessionController(config, handle, saved, { saved = it }, transport ?: UrlConnectionTransport(), clock ?: SystemClientClock, store)
}

/** The caller's durable delivery store, in memory: it keeps copies, as DeliveryPackets zeroes the arrays. */
internal class MemoryDeliveryStore : DurableDeliveryStore {
    val records = mutableMapOf<String, ByteArray>()

    override fun put(itemId: String, record: ByteArray) {
        records[itemId] = record.copyOf()
    }

    override fun read(itemId: String): ByteArray? = records[itemId]?.copyOf()
}

/** UrlConnectionTransport that can fail the next request of a method whose URL ends with a path. */
internal class Failing : HttpTransport {
    private val inner = UrlConnectionTransport()
    private var failing: Triple<String, String, Boolean>? = null

    /** Fails the next [method] request to [path]: before sending it, or once sent when [lostReply]. */
    fun fail(method: String, path: String, lostReply: Boolean) {
        failing = Triple(method, path, lostReply)
    }

    override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpReply {
        val (failMethod, path, lostReply) = failing ?: return inner.request(method, url, headers, body)
        if (method != failMethod || !url.endsWith(path)) return inner.request(method, url, headers, body)
        failing = null
        if (lostReply) inner.request(method, url, headers, body)
        throw IOException("Conexión interrumpida.")
    }

    override fun cancel() = inner.cancel()
}

/** UrlConnectionTransport behind a hook that may change a request's URL and body, or fail it. */
internal class Intercepting(private val change: (method: String, url: String, body: ByteArray?) -> Pair<String, ByteArray?>) : HttpTransport {
    private val inner = UrlConnectionTransport()

    override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpReply {
        val (target, sent) = change(method, url, body)
        return inner.request(method, target, headers, sent)
    }

    override fun cancel() = inner.cancel()
}

/** The system clock moved forward by [shift] seconds, on both the wall and the monotonic reading. */
internal class ShiftedClock : ClientClock {
    @Volatile
    var shift = 0L

    override fun seconds() = SystemClientClock.seconds() + shift

    override fun monotonicNanos() = SystemClientClock.monotonicNanos() + shift * 1_000_000_000
}
