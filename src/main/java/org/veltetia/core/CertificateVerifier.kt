/*
 * Checks the device's stored certificates against the configured root, the server's intermediate
 * and the CRL through the native identity code, and keeps a persisted trust floor up to date.
 * refresh fetches the authorities and the CRL, rejects a clock that moved backwards, and reads the
 * 58-byte evidence. It then saves the new floor and reports revocation. validate wraps refresh in
 * a trace and zeroes the CRL afterwards.
 */
package org.veltetia.core

class CertificateVerifier(
    private val config: ProfileConfig,
    private val handle: Long,
    private val http: ClientHttp,
    private val clock: ClientClock,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    private val onRevoked: () -> Unit,
    private val cryptography: IdentityCryptography = JniIdentityCryptography,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    fun validate(certificates: StoredCertificates, flow: TraceFlow = TraceFlow.SESION) {
        val verified = trace.measure(
            flow, "Verificar certificados", "Ed25519 · X.509 v3 · CRL v2", "RFC 5280 §6.1 y §6.3 · RFC 8410",
            { authority -> IdentityTrace.certificateFields(certificates, authority) },
        ) { refresh(certificates) }
        verified.crl.fill(0)
    }

    fun refresh(certificates: StoredCertificates): VerifiedAuthority {
        val root = Encoding.base64(config.rootDer, 4096)
        // Floor from the previous successful run. On first use it is null, which skips the clock
        // and authority checks and passes zero as the prior number.
        val floor = current().trust
        val authorities = http.json("GET", "/authorities", ca = true)
        require(Encoding.base64(authorities.text("root_der"), 4096)
            .contentEquals(root)) { "La CA no coincide con la raíz configurada." }
        val issuer = Encoding.base64(authorities.text("intermediate_der"), 4096)
        val crl = http.call("GET", "/crl", ca = true).body
        try {
            val now = clock.seconds()
            require(floor == null || now >= floor.observedAt) {
                "El reloj retrocedió. Corrija la hora antes de continuar."
            }
            val evidence = cryptography.validateCertificates(
                handle, root, issuer, crl,
                Encoding.base64(certificates.signing, 4096),
                Encoding.base64(certificates.receiving, 4096),
                now, Encoding.uint64(floor?.number ?: "0")
            )
            // Layout read below: bytes 0-31 hold the authority, bytes 32-39 a uint64 number, and
            // bytes 56 and 57 the revocation flags.
            require(evidence.size == 58)
            val authority = Encoding.hex(evidence.copyOfRange(0, 32))
            require(floor == null || floor.authority == authority) { "Cambió la raíz del perfil." }
            val updated = TrustFloor(authority, Encoding.uint64(evidence, EVIDENCE_CRL_NUMBER), now)
            val revoked = evidence[56].toInt() != 0 || evidence[57].toInt() != 0
            // The floor is saved even for a revoked device, and onRevoked runs even if saving
            // throws.
            try {
                save(current().copy(trust = updated))
            } finally {
                if (revoked) onRevoked()
            }
            if (revoked) throw IllegalArgumentException("Dispositivo revocado.")
            return VerifiedAuthority(root, issuer, crl, now, evidence.copyOfRange(EVIDENCE_CRL_NUMBER, 40), evidence)
        } catch (error: Throwable) {
            // On any failure the CRL bytes are zeroed before rethrowing; on success the caller
            // receives them inside the result.
            crl.fill(0)
            throw error
        }
    }
}
