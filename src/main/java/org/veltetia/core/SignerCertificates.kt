/*
 * Local signing-certificate state codes; valid accepts exactly the three defined values.
 */
package org.veltetia.core

/** Estado local de un certificado de firma. */
object SignerCertificates {
    const val VALID = 1
    const val REVOKED = 2
    const val OUTSIDE_VALIDITY = 3
    fun valid(state: Int) = state in VALID..OUTSIDE_VALIDITY
}
