package org.veltetia.core

/**
 * Estado mostrable. Las claves privadas NO entran acá: el estado es metadato
 * sin secretos.
 */
data class ClientView(
    val busy: Boolean = false,
    val locked: Boolean = false,
    val enrollmentState: String? = null,
    val enrollmentId: String? = null,
    val authenticated: Boolean = false,
    val scope: String? = null,
    val expiresAt: Long? = null,
    val message: String = "Almacén desbloqueado. Puede registrar el dispositivo o iniciar sesión.",
    val signingKeyHash: String = "",
    val receivingPublicKey: String = "",
    val personId: String = "",
    val deviceId: String = "",
    val signatureProfile: Int = 0,
)
