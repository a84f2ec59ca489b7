/*
 * Records the signing and verification of SDEN endorsements in a CryptoTrace, reading the profile
 * byte, commit and signature from the raw SDEN at fixed offsets of its 219-byte signed context.
 * sign times the caller's signing lambda and logs success or failure, verified logs one admitted
 * SDEN against the core's NativeEndorsementCheck, and compared then sums up both signers' commits.
 */
package org.veltetia.core

/*
 * Describes the layout of an SDEN's signed context: the segment sizes add up to 219,
 * CONTEXT_BYTES, and the closing 32-byte commit starts at 187.
 */

private const val SIGN_LABEL = "SDOC-ENDORSE-SIGN-v1"

private const val CONTEXT_BYTES = 219

/**
 * The profile byte sits at index 13, inside the 15-byte Prefijo segment.
 */
private const val PROFILE_OFFSET = 13

private const val COMMIT_OFFSET = 187

private const val COMMIT_BYTES = 32

private const val PSS_SALT_BYTES = 32

private val SIGN_TITLE = "Firmar la conformidad"

/**
 * El desglose del contexto firmado de un SDEN, campo a campo y con su tamaño en bytes.
 */
internal val CONTEXT_SEGMENTS = listOf(
    Segment("Prefijo", 15),
    Segment("Documento", 16),
    Segment("Versión", 8),
    Segment("H_manifest", 32),
    Segment("Reparto", 16),
    Segment("t", 1),
    Segment("N", 1),
    Segment("SHA3 del SDEV", 32),
    Segment("Persona", 16),
    Segment("Dispositivo", 16),
    Segment("signer_key_id", 32),
    Segment("Rol", 1),
    Segment("Intención", 1),
    Segment("Commit", 32),
)

/**
 * Registra en la traza criptográfica la firma de las conformidades (SDEN) y su
 * verificación, con las primitivas y los tamaños que usa este dispositivo.
 */
internal object EndorsementTrace {

    /** El dictamen cuando el núcleo no entregó ninguno con que verificar. */
    val REJECTED: TraceField.Check =
        TraceField.Check("Certificado, contexto y firma", false, "el núcleo rechazó el SDEN")

    /** El dictamen cuando la respuesta del núcleo no tiene una forma válida. */
    val MALFORMED: TraceField.Check =
        TraceField.Check("Respuesta del núcleo", false, "forma no válida")

    /** La familia primitiva del perfil, como se comunica junto al resultado. */
    fun primitive(profile: Int): String = when (profile) {
        SignatureProfiles.ECDSA_SECP256K1 -> "ECDSA secp256k1 · SHA3-256 · DER"
        SignatureProfiles.RSA_PSS_3072 -> "RSASSA-PSS-3072 · SHA3-256 · sal 32 B"
        else -> "SDEN v1"
    }

    /** El estándar que define la verificación del perfil, si lo hay. */
    fun standard(profile: Int): String? = when (profile) {
        SignatureProfiles.ECDSA_SECP256K1 -> "SEC 1 v2 §4.1"
        SignatureProfiles.RSA_PSS_3072 -> "RFC 8017 §8.1"
        else -> null
    }

    /** El rol del firmante, en singular. */
    fun roleLabel(role: Int): String = if (role == EndorsementRoles.CLIENT) "cliente" else "abogado"

    /** El byte de perfil, leído en su posición fija del contexto firmado. */
    fun profile(sden: ByteArray): Int =
        if (PROFILE_OFFSET < sden.size) sden[PROFILE_OFFSET].toInt() else 0

    /** La firma de un SDEN: sigue al contexto firmado y a su longitud, de dos bytes en RSA-PSS y de uno en otro caso. */
    fun signature(sden: ByteArray): ByteArray {
        // Profile 2 skips a two-byte length after the context; every other profile skips one byte,
        // including 0 for an SDEN shorter than 14 bytes.
        val lengthBytes = if (profile(sden) == SignatureProfiles.RSA_PSS_3072) 2 else 1
        // The signature runs to the end, so a 290-byte profile-1 SDEN yields bytes 220 to 289, 70
        // bytes; a shorter array makes copyOfRange throw.
        return sden.copyOfRange(CONTEXT_BYTES + lengthBytes, sden.size)
    }

    /** El commit de un SDEN. */
    fun commit(sden: ByteArray): ByteArray = sden.copyOfRange(COMMIT_OFFSET, COMMIT_OFFSET + COMMIT_BYTES)

    /**
     * Ejecuta la firma del SDEN y la registra en la traza, también cuando falla.
     */
    fun sign(trace: CryptoTrace, endorse: () -> ByteArray): ByteArray {
        val started = System.nanoTime()
        val sden = try {
            endorse()
        } catch (cause: Throwable) {
            // The failure entry uses the generic primitive because no SDEN exists to read a
            // profile from, and the throwable is then rethrown unchanged.
            trace.record(
                TraceFlow.FIRMA,
                SIGN_TITLE,
                "SDEN v1",
                null,
                TraceStatus.FAILED,
                elapsed(started),
            ) { listOf(CryptoTrace.error(cause)) }
            throw cause
        }
        // Only the success path checks the enabled flag; the failure entry above is recorded
        // without it.
        if (!trace.enabled.value) return sden

        val micros = elapsed(started)
        val profile = profile(sden)
        trace.record(
            TraceFlow.FIRMA,
            SIGN_TITLE,
            primitive(profile),
            standard(profile),
            durationMicros = micros,
        ) { signedFields(sden, profile) }
        return sden
    }

    /** Los campos de un SDEN recién firmado; si no tiene forma válida, solo el SDEN y el aviso. */
    private fun signedFields(sden: ByteArray, profile: Int): List<TraceField> {
        // Offsets are sliced only after validate succeeds; runCatching turns any throwable from it
        // into the short list with the raw bytes.
        if (runCatching { EndorsementResponses.validate(sden) }.isFailure) {
            val format = TraceField.Text("Formato", "SDEN no válido")
            return listOf(TraceField.Bytes("SDEN", sden), format)
        }
        return buildList {
            add(TraceField.Layout("Contexto firmado", CONTEXT_SEGMENTS))
            add(TraceField.Text("Etiqueta", SIGN_LABEL))
            add(TraceField.Text("Resumen", "SHA3-256(etiqueta ‖ contexto)"))
            add(TraceField.Text("Clave privada", "no sale del dispositivo"))
            if (profile == SignatureProfiles.RSA_PSS_3072) {
                add(TraceField.Text("MGF1 y sal", "MGF1-SHA3-256 · 32 B"))
            }
            add(TraceField.Bytes("Firma", signature(sden)))
            add(TraceField.Bytes("Commit", commit(sden)))
            add(TraceField.Bytes("SDEN", sden))
        }
    }

    /** Registra la verificación de la firma de un SDEN admitido. */
    fun verified(
        trace: CryptoTrace,
        item: AdmittedEndorsement,
        micros: Long,
        check: NativeEndorsementCheck?,
        failure: TraceField.Check = REJECTED,
    ) {
        if (!trace.enabled.value) return
        // A missing check or one with inconsistent server data fails the entry; a revoked or
        // expired certificate alone leaves it DONE.
        val bad = check == null || !check.consistent
        // The standards are joined, so profile 1 gives "RFC 5280 §6 · SEC 1 v2 §4.1", while
        // another profile keeps only the first because listOfNotNull drops the null.
        trace.record(
            TraceFlow.FIRMA,
            "Verificar la firma del ${roleLabel(item.role)}",
            "X.509 · ${primitive(item.profile)}",
            listOfNotNull("RFC 5280 §6", standard(item.profile)).joinToString(" · "),
            if (bad) TraceStatus.FAILED else TraceStatus.DONE,
            micros,
        ) {
            buildList {
                add(TraceField.Bytes("SDEN", item.sden))
                // With no check, the caller's verdict, REJECTED by default or MALFORMED, replaces
                // the detailed rows.
                if (check == null) add(failure) else addAll(nativeChecks(item.profile, check))
            }
        }
    }

    private fun nativeChecks(profile: Int, check: NativeEndorsementCheck): List<TraceField> {
        // Codes 1 to 3 map to CRL-valid, CRL-revoked and out of validity, and any other value
        // reads as an invalid core state; only 1 passes the row.
        val status = when (check.certificate) {
            SignerCertificates.VALID -> "vigente según la CRL"
            SignerCertificates.REVOKED -> "revocado según la CRL"
            SignerCertificates.OUTSIDE_VALIDITY -> "fuera de vigencia"
            else -> "estado no válido del núcleo"
        }
        return buildList {
            // These rows are recorded as passed whenever a check exists; only the certificate and
            // server-data rows read its values.
            add(TraceField.Check("Cadena a la raíz", true, "raíz e intermedia de la CA"))
            add(TraceField.Check("Certificado", check.certificate == SignerCertificates.VALID, status))
            add(TraceField.Check("Persona y dispositivo", true))
            add(TraceField.Check("signer_key_id", true, "SHA3-256 del SPKI"))
            add(TraceField.Check("Contexto de la versión", true, "H_manifest y SHA3 del SDEV"))
            add(TraceField.Check("Firma", true, primitive(profile)))
            if (check.comparison == 1) {
                add(TraceField.Check("Commit = apertura local", true))
            }
            add(
                TraceField.Check(
                    "Datos del servidor",
                    check.consistent,
                    "rol, perfil y commit",
                )
            )
            add(TraceField.Bytes("Commit", check.commit))
        }
    }

    /** El comparativo de los commits: lo que los dos firmantes dejaron fijado. */
    fun compared(trace: CryptoTrace, checked: List<CheckedEndorsement>, status: EndorsementStatus) {
        // An empty list records no entry at all.
        if (checked.isEmpty()) return
        trace.record(
            TraceFlow.FIRMA,
            "Verificar las firmas",
            "SDEN v1 · commit",
        ) {
            buildList {
                val verified = checked.filter { it.verified }
                // Only verified entries contribute commits, and each must carry one, or
                // checkNotNull throws IllegalStateException.
                verified.forEach { signature ->
                    add(TraceField.Bytes("Commit ${roleLabel(signature.item.role)}", checkNotNull(signature.commit)))
                }
                // Commits are compared by content, and only when exactly two signers verified;
                // with one the row is absent.
                if (verified.size == 2) {
                    val same = verified[0].commit.contentEquals(verified[1].commit)
                    add(TraceField.Check("Commits iguales", same))
                }
                // A problem outranks a certificate notice as the detail; the detail is null when
                // both are.
                val detail = status.problem ?: status.certificateNotice
                add(TraceField.Check("Firmado por ambas partes", status.completeVerified, detail))
            }
        }
    }

    /**
     * Truncating division turns nanoseconds into microseconds: 2_499_999 ns gives 2_499.
     */
    fun elapsed(start: Long): Long = (System.nanoTime() - start) / 1_000
}
