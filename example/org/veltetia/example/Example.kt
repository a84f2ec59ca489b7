/*
 * The library's start, run against the stand-ins: it starts the service stand-in, creates and
 * opens a vault through NativeBridge (served by the native stand-in), builds the ProfileConfig and
 * a SessionController with the library's defaults, and runs enroll → refresh → login → list
 * cases → logout → lock, printing each ClientView message.
 * Run: mvn -B -q process-test-classes exec:exec@example
 */
package org.veltetia.example

import java.security.SecureRandom
import java.util.Base64
import java.util.HexFormat
import kotlinx.coroutines.runBlocking
import org.veltetia.core.NativeBridge
import org.veltetia.core.ProfileConfig
import org.veltetia.core.PublicClientState
import org.veltetia.core.SessionController
import org.veltetia.stubs.PersonSettings
import org.veltetia.stubs.ServiceSettings
import org.veltetia.stubs.StandInService

private fun randomBytes(size: Int) = ByteArray(size).also(SecureRandom()::nextBytes)

fun main() = runBlocking {
    val hex = HexFormat.of()
    val serviceId = hex.formatHex(randomBytes(32))
    val person = randomBytes(16)
    val device = randomBytes(16)
    val service = StandInService(ServiceSettings(serviceId, PersonSettings(hex.formatHex(person), "Ana Admin", 1))).start()
    StandInService.trustCertificate()
    println("Service stand-in at ${service.url}")

    // The app keeps the vault bytes and opens them with the user's password to get the handle.
    val password = "correct horse battery staple".encodeToByteArray()
    val vault = NativeBridge.vaultCreate(person, device, password, 1)
    val handle = NativeBridge.vaultOpen(vault, person + device, password)

    val config = ProfileConfig(
        apiUrl = service.url,
        caUrl = service.url,
        rootDer = Base64.getEncoder().encodeToString(service.rootDer),
        serviceId = serviceId,
        personId = hex.formatHex(person),
        deviceId = hex.formatHex(device),
        deviceClass = "desktop",
        label = "Example desktop",
    )
    var saved = PublicClientState()
    val controller = SessionController(config, handle, saved, { saved = it })
    fun show(step: String) = controller.state.value.let { view ->
        println("$step: ${view.message} [enrollment ${view.enrollmentState}, signed in ${view.authenticated}]")
    }
    show("start")
    controller.enroll()
    show("enroll")
    controller.refreshEnrollment()
    show("refresh")
    controller.login()
    show("login")
    controller.listCases()
    show("list cases")
    println("  cases: ${controller.documents.value.message} ${controller.documents.value.cases.size} case(s).")
    controller.logout()
    show("logout")
    controller.lock()
    show("lock")
    service.close()
}
