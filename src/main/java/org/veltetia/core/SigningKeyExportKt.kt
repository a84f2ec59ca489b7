@file:JvmName("SigningKeyExportKt")

package org.veltetia.core

/** Longitud admitida, en bytes, de la contraseña del fichero exportado. */
internal val EXPORT_PASSWORD_BYTES = 12..1024
