/*
 * Stands in for the service: one HTTPS server (JDK HttpsServer) on the loopback address, on an
 * ephemeral port, with a self-signed certificate for localhost made once per JVM. It answers
 * both bases of a profile: apiUrl and caUrl are both `url`. State lives in memory, one object per
 * area (IdentityArea, CaseArea, ...), and every reply is computed from that state and the request.
 * Each area adds its paths (under /api/v1) to the route table; a request runs on the server's
 * single dispatcher thread, so the areas need no locks.
 *
 * Start: `StandInService(ServiceSettings(serviceId, PersonSettings(id, name, scheme))).start()`,
 * then `StandInService.trustCertificate()` so the default SSL socket factory and SSLContext trust it.
 */
package org.veltetia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.veltetia.core.ProfileJson

/** One person the service knows at start. */
data class PersonSettings(val id: String, val name: String, val signatureScheme: Int, val kind: String = "lawyer")

/** The service id and its first administrator, whose first initial enrollment the server approves. */
data class ServiceSettings(val serviceId: String, val administrator: PersonSettings)

/** A refusal: the status and the JSON `code` the client reads. */
class ServiceFailure(val status: Int, val code: String) : Exception(code)

/** A reply: status, body and content type; an empty body is sent without one. */
class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

fun json(status: Int = 200, build: JsonObjectBuilder.() -> Unit) =
    Reply(status, buildJsonObject(build).toString().encodeToByteArray())

/** A built JSON object as a reply. */
fun reply(json: JsonObject, status: Int = 200) = Reply(status, json.toString().encodeToByteArray())

/** One request: the path's {placeholders} in order, the query, the headers and the body. */
class Call(private val exchange: HttpExchange, val params: List<String>, val body: ByteArray) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(): JsonObject = ProfileJson.json.parseToJsonElement(body.decodeToString()).jsonObject
}

/** Paths under /api/v1 with {placeholders}, each bound to a handler. */
class RouteTable {
    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()

    fun add(method: String, template: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex(template.replace(Regex("\\{[a-z_]+}"), "([^/]+)")), handler)
    }

    fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath.removePrefix("/api/v1")
        val matching = routes.filter { it.pattern.matches(path) }
        if (matching.isEmpty()) throw ServiceFailure(404, "not_found")
        val route = matching.firstOrNull { it.method == exchange.requestMethod } ?: throw ServiceFailure(405, "method_not_allowed")
        val body = exchange.requestBody.use { it.readBytes() }
        return route.handler(Call(exchange, route.pattern.matchEntire(path)!!.groupValues.drop(1), body))
    }
}

/** A page of a listing: `limit` (at most [size]) items from the `cursor` offset; the last page has no next_cursor. */
fun page(items: List<JsonElement>, call: Call, size: Int = 100): Reply {
    val limit = call.query["limit"]?.toInt()?.coerceIn(1, size) ?: size
    val start = call.query["cursor"]?.toInt() ?: 0
    return json {
        put("items", JsonArray(items.drop(start).take(limit)))
        if (start + limit < items.size) put("next_cursor", (start + limit).toString())
    }
}

class StandInService(val settings: ServiceSettings) : AutoCloseable {
    val authority = StandInCrypto.Authority()
    val identity = IdentityArea(this)
    val cases = CaseArea(this)
    val people = PeopleArea(this)
    val documents = DocumentArea(this)
    val access = AccessArea(this)
    val endorsements = EndorsementArea(this)
    val recovery = RecoveryArea(this)
    private val routes = RouteTable().also { table ->
        identity.routes(table)
        cases.routes(table)
        people.routes(table)
        documents.routes(table)
        access.routes(table)
        endorsements.routes(table)
        recovery.routes(table)
    }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("localhost"), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(Tls.server)
        createContext("/", ::handle)
    }

    /** Both bases: `https://localhost:<port>/`. */
    val url: String get() = "https://localhost:${server.address.port}/"

    /** The authority's root certificate (DER), what a profile pins. */
    val rootDer: ByteArray get() = authority.root

    fun now(): Long = System.currentTimeMillis() / 1000

    fun start(): StandInService = also { server.start() }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            routes.dispatch(exchange)
        } catch (failure: ServiceFailure) {
            json(failure.status) { put("code", failure.code) }
        } catch (failure: Exception) {
            // Malformed input (bad JSON, Base64, hex, missing field) is the caller's fault.
            json(400) { put("code", "bad_request") }
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    companion object {
        /**
         * Makes the default SSL socket factory (HttpsURLConnection's) and the default SSLContext
         * (HttpClient's, which sends PATCH) trust the stand-in's certificate.
         */
        fun trustCertificate() {
            HttpsURLConnection.setDefaultSSLSocketFactory(Tls.client.socketFactory)
            SSLContext.setDefault(Tls.client)
        }
    }

    /** The self-signed localhost certificate (EC P-256), its server context and a client context trusting it. */
    private object Tls {
        private val password = CharArray(0)
        private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        private val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(
                X500Name("CN=localhost"), BigInteger.ONE, Date(System.currentTimeMillis() - 3_600_000),
                Date(System.currentTimeMillis() + 86_400_000L * 365), X500Name("CN=localhost"), keys.public,
            ).addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "localhost")))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)),
        )
        val server: SSLContext = SSLContext.getInstance("TLS").apply {
            val store = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("tls", keys.private, password, arrayOf(certificate)) }
            init(KeyManagerFactory.getInstance("SunX509").apply { init(store, password) }.keyManagers, null, null)
        }
        val client: SSLContext = SSLContext.getInstance("TLS").apply {
            val store = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("stand-in", certificate) }
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        }
    }
}
