/*
 * Holds an invitation's fields. validate throws ClientProblem at the first failing group of
 * checks, and fingerprint comes from root alone through InvitationCodec.
 */
package org.veltetia.core

data class Invitation(
    val api: String,
    val ca: String,
    val service: String,
    val person: String,
    val scheme: Int,
    val root: String,
    val name: String? = null,
) {
  /**
   * Checks run in the order addresses, identifiers, scheme, name, so only the first fault is
   * reported, and a null name passes.
   */
  fun validate() {
    if (!(httpsRoot(api) && httpsRoot(ca))) {
      throw ClientProblem("La dirección debe ser una raíz HTTPS sin credenciales ni parámetros.")
    }
    if (!(validHex(service, 32) && validHex(person, 16) && validHex(root, 32))) {
      throw ClientProblem("Identificador no válido en la invitación.")
    }
    if (!SignatureProfiles.valid(scheme)) throw ClientProblem("Esquema de firma desconocido.")
    if (!(name == null || InvitationCodec.validName(name))) {
      throw ClientProblem("Nombre no válido en la invitación.")
    }
  }

  fun fingerprint() = InvitationCodec.fingerprint(root)
}

/** Turns Encoding.hex's IllegalArgumentException into false; other exceptions propagate. */
internal fun validHex(text: String, expectedBytes: Int): Boolean = try {
    Encoding.hex(text, expectedBytes)
    true
} catch (_: IllegalArgumentException) {
    false
}
