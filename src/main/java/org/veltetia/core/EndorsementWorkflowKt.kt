/*
 * Messages for the endorsement workflow, for when the version's opening is no longer registered
 * and when the server discarded an unverified signature.
 */
@file:JvmName("EndorsementWorkflowKt")

package org.veltetia.core

private const val REOPEN_TO_SIGN =
    "La apertura de esta versión ya no está registrada en este equipo. Ábrala de nuevo para firmar."

private const val UNVERIFIED_PROBLEM =
    "El servidor no verificó la firma de conformidad y la descartó. Puede firmar de nuevo."
