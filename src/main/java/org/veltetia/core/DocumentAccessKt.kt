/*
 * Holds the message that DirectAccess raises as a ClientProblem when this device lacks authorized
 * shares.
 */
@file:JvmName("DocumentAccessKt")

package org.veltetia.core

/** Lifetime of an opening, in nanoseconds (15 minutes). */
private const val OPENING_LIFETIME_NANOS = 15 * 60 * 1_000_000_000L

const val NOT_A_RECIPIENT =
    "Este equipo no es destinatario de esta versión; pide una entrega desde otro equipo tuyo."
