/*
 * Holds the upload size limit and the Spanish messages for direct-mode cases.
 */
package org.veltetia.core

// Largest envelope size accepted for an upload.
private const val MAXIMUM_ENVELOPE_BYTES = 16_980_274

/**
 * Tells the user that every recipient gets the full document key, and asks them to confirm direct
 * mode before uploading.
 */
private const val DIRECT_CONFIRMATION_PROBLEM =
    "Este caso está en modo directo: cada destinatario recibirá la clave completa del documento. " +
    "Confirme el modo directo para subirlo."

// Warning for a case that was joint and is now announced by the server as direct.
private const val MODE_DOWNGRADE_WARNING =
    "Este caso era conjunto y ahora el servidor lo anuncia como directo. La " +
    "política del caso no va firmada por la administración: confirme el cambio " +
    "con ella antes de subir, porque en directo cada destinatario puede abrir solo."
