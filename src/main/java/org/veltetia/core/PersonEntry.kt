package org.veltetia.core

/** A minimal person known to the API. */
data class PersonEntry(
    val personId: String,
    val displayName: String,
    val kind: String,
    val admin: Boolean,
    val signatureScheme: Int,
)
