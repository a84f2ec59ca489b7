/*
 * The short fingerprint is delegated entirely to the invitation-code fingerprint function.
 */
package org.veltetia.core

/** Huella corta de una clave, derivada como la de los códigos de invitación. */
object SigningFingerprint {
    fun short(hashHex: String): String = InvitationCodec.fingerprint(hashHex)
}
