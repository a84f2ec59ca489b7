/*
 * Lists the flows a trace can belong to. The constants carry no data.
 */
package org.veltetia.core

/** Which flow a trace belongs to. */
public enum class TraceFlow {
    INVITACION,

    ALTA,

    APROBACION,

    SESION,

    PUBLICAR,

    ABRIR,

    FIRMA,

    EVIDENCIA,
}
