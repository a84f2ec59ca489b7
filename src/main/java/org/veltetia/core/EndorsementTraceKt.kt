/*
 * Describes the layout of an SDEN's signed context: the segment sizes add up to 219,
 * CONTEXT_BYTES, and the closing 32-byte commit starts at 187.
 */
@file:JvmName("EndorsementTraceKt")

package org.veltetia.core

private const val SIGN_LABEL = "SDOC-ENDORSE-SIGN-v1"

private const val CONTEXT_BYTES = 219

/**
 * The profile byte sits at index 13, inside the 15-byte Prefijo segment.
 */
private const val PROFILE_OFFSET = 13

private const val COMMIT_OFFSET = 187

private const val COMMIT_BYTES = 32

private const val PSS_SALT_BYTES = 32

private val SIGN_TITLE = "Firmar la conformidad"

/**
 * El desglose del contexto firmado de un SDEN, campo a campo y con su tamaño en bytes.
 */
internal val CONTEXT_SEGMENTS = listOf(
    Segment("Prefijo", 15),
    Segment("Documento", 16),
    Segment("Versión", 8),
    Segment("H_manifest", 32),
    Segment("Reparto", 16),
    Segment("t", 1),
    Segment("N", 1),
    Segment("SHA3 del SDEV", 32),
    Segment("Persona", 16),
    Segment("Dispositivo", 16),
    Segment("signer_key_id", 32),
    Segment("Rol", 1),
    Segment("Intención", 1),
    Segment("Commit", 32),
)
