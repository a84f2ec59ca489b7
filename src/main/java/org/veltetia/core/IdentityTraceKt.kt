/*
 * Holds the layouts, sizes and offsets that IdentityTrace reads. This covers the SDLG login
 * challenge, whose segments add up to 4 + 1 + 1 + 32 + 16 + 32 + 16 + 16 + 32 + 8 + 8 = 166 bytes.
 */
@file:JvmName("IdentityTraceKt")

package org.veltetia.core

/**
 * Estructura del reto SDLG que firma cada inicio de sesión.
 */
internal val LOGIN_CHALLENGE = listOf(
    Segment("SDLG", 4),
    Segment("Versión", 1),
    Segment("Propósito", 1),
    Segment("Servicio", 32),
    Segment("Id del reto", 16),
    Segment("Nonce", 32),
    Segment("Persona", 16),
    Segment("Dispositivo", 16),
    Segment("Id de clave de firma", 32),
    Segment("Creación", 8),
    Segment("Vencimiento", 8),
)

/** Tamaños de la parte fija del transcript T. */
internal const val TRANSCRIPT_DOMAIN_BYTES = 22
internal const val TRANSCRIPT_PURPOSE_BYTES = 21
/**
 * 133 = 22 + 21 + 3 × 16 + 2 + 32 + 8, which is every fixed segment of T; the SPKI fills the rest.
 */
internal const val TRANSCRIPT_FIXED_BYTES = 133

/** Desplazamientos del bloque de evidencia de la autoridad y la CRL. */
internal const val EVIDENCE_CRL_NUMBER = 32
internal const val EVIDENCE_CRL_LAST_UPDATE = 40
internal const val EVIDENCE_CRL_NEXT_UPDATE = 48

/** Tamaños fijos de los campos del contexto firmado. */
internal const val SERVICE_BYTES = 32
internal const val ID_BYTES = 16
