/*
 * Holds a serializable device enrollment profile; construction checks nothing, so validate() must
 * be called after decoding and throws on the first broken rule, through require or the Encoding
 * hex and base64 checks.
 */
package org.veltetia.core

import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.Serializable

/*
 * Supplies the URL check and failure text that ProfileConfig.validate applies to apiUrl and caUrl.
 */

const val HTTPS_ROOT_MESSAGE = "La dirección debe ser una raíz HTTPS sin credenciales ni parámetros."

// Accepts only a bare HTTPS root: a host, no user info, query, fragment or path beyond "/".
fun httpsRoot(url: String): Boolean {
    val uri = try {
        URI(url)
    } catch (e: URISyntaxException) {
        // Unparseable text yields false rather than an exception, so callers report one message.
        return false
    }
    return uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
        uri.query == null && uri.fragment == null && (uri.path == "" || uri.path == "/")
}

@Serializable
data class ProfileConfig(
    val apiUrl: String,
    val caUrl: String,
    val rootDer: String,
    val serviceId: String,
    val personId: String,
    val deviceId: String,
    val deviceClass: String,
    val label: String,
    val enrollmentPurpose: String = "initial",
    val replacesDeviceId: String? = null,
    val signatureScheme: Int = 1,
) {
    fun validate() {
        require(listOf(apiUrl, caUrl).all(::httpsRoot)) { HTTPS_ROOT_MESSAGE }
        Encoding.hex(serviceId, 32)
        Encoding.hex(personId, 16)
        Encoding.hex(deviceId, 16)
        require(Encoding.base64(rootDer, 4096).isNotEmpty()) { "Falta la raíz confiable." }
        require(deviceClass in listOf("desktop", "android"))
        require(enrollmentPurpose in listOf("initial", "link", "replace", "recover"))
        // replacesDeviceId must be present exactly when the purpose is "replace"; "link" with an
        // id fails, and so does "replace" without one.
        require((enrollmentPurpose == "replace") == (replacesDeviceId != null))
        replacesDeviceId?.let { require(it != deviceId); Encoding.hex(it, 16) }
        // Counts code points rather than UTF-16 units, so a surrogate-pair emoji counts as one;
        // lengths 1 to 80 pass.
        require(label.codePointCount(0, label.length) in 1..<81)
        require(SignatureProfiles.valid(signatureScheme)) { "Esquema de firma desconocido." }
    }
}
