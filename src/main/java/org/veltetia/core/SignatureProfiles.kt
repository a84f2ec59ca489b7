/*
 * Defines the two signature profile numbers and byte-size limits for signatures, packets,
 * contributions and access requests, plus checks for a profile and a request size.
 */
package org.veltetia.core

object SignatureProfiles {
    const val ECDSA_SECP256K1 = 1
    const val RSA_PSS_3072 = 2
    const val RSA_PSS_SIGNATURE_BYTES = 384
    const val SIGNATURE_MAX_BYTES = 384
    const val SHARE_PACKET_MAX_BYTES = 691
    const val ACCESS_REQUEST_MIN_BYTES = 258
    const val ACCESS_REQUEST_V1_MAX_BYTES = 322
    const val ACCESS_REQUEST_V2_BYTES = 635
    const val CONTRIBUTION_MAX_BYTES = 819
    const val ENROLLMENT_TRANSCRIPT_MAX_BYTES = 645
    const val ENVELOPE_MAX_BYTES = 16980274
    const val ECDSA_SIGNATURE_MAX_BYTES = 72

    fun valid(profile: Int) = profile == ECDSA_SECP256K1 || profile == RSA_PSS_3072

    /**
     * An unknown profile yields a fallback label instead of throwing, unlike SharingModes.name.
     */
    fun label(profile: Int) = when (profile) {
        ECDSA_SECP256K1 -> "ECDSA secp256k1"
        RSA_PSS_3072 -> "RSA-PSS 3072"
        else -> "Esquema desconocido"
    }

    /** Acepta el tamaño de una solicitud de acceso de cualquiera de los dos esquemas. */
    fun accessRequestSizeValid(size: Int) =
        size in ACCESS_REQUEST_MIN_BYTES..ACCESS_REQUEST_V1_MAX_BYTES || size == ACCESS_REQUEST_V2_BYTES

    /**
     * For ECDSA, sizes from 258 to 322 bytes pass; RSA-PSS needs exactly 635. For example, 300
     * passes for profile 1 but fails for profile 2.
     */
    fun accessRequestSizeValid(profile: Int, size: Int) = when (profile) {
        ECDSA_SECP256K1 -> size in ACCESS_REQUEST_MIN_BYTES..ACCESS_REQUEST_V1_MAX_BYTES
        RSA_PSS_3072 -> size == ACCESS_REQUEST_V2_BYTES
        else -> false
    }
}
