/*
 * Supplies the URL check and failure text that ProfileConfig.validate applies to apiUrl and caUrl.
 */
@file:JvmName("ProfileConfigKt")

package org.veltetia.core

import java.net.URI
import java.net.URISyntaxException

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
