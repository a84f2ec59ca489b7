package org.veltetia.core

import kotlinx.serialization.Serializable

/** Certificados de firma y de recepción de un contacto. */
@Serializable
data class StoredCertificates(val signing: String, val receiving: String)
