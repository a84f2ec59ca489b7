/*
 * Maps enrollment codes for kind, device class, purpose and state to Spanish display labels; any
 * unrecognized code is returned unchanged, so new codes still display.
 */
package org.veltetia.core

object EnrollmentLabels {
  fun kind(kind: String): String =
    when (kind) {
      "lawyer" -> "Abogado"
      "client" -> "Cliente"
      else -> kind
    }

  fun deviceClass(deviceClass: String): String =
    when (deviceClass) {
      "android" -> "Android"
      "desktop" -> "Escritorio"
      else -> deviceClass
    }

  fun purpose(purpose: String): String =
    when (purpose) {
      "initial" -> "Primer equipo"
      "recover" -> "Recuperación tras pérdida"
      "replace" -> "Sustituye a otro equipo"
      "link" -> "Equipo adicional"
      else -> purpose
    }

  /**
   * Four intermediate codes, from approved through issuing_challenge, share one label, as do
   * active and completed, so a label cannot be mapped back to a single state.
   */
  fun state(state: String): String =
    when (state) {
      "pending_approval" -> "Por aprobar"
      "provisioning" -> "En alta"
      "awaiting_recovery" -> "Espera recuperación"
      "approved", "challenge_ready", "issuing_certificates", "issuing_challenge" -> "Aprobada"
      "active", "completed" -> "Activa"
      "rejected" -> "Rechazada"
      "blocked" -> "Bloqueada"
      "expired" -> "Vencida"
      "canceled" -> "Cancelada"
      else -> state
    }
}
