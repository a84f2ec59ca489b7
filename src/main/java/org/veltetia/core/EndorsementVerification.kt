/*
 * Verifies one document version's endorsements in two steps, and each endorsement must go through
 * check before its result can be passed to status. check sends one admitted endorsement to the
 * on-device cryptography call and compares the returned commit and status bytes with the
 * endorsement's own fields, giving a CheckedEndorsement. status then combines the server listing
 * of required signers with those checked results to build an EndorsementStatus: per-signer rows,
 * the sharing mode, completeness, a problem message and a certificate notice. withAlarm overlays a
 * divergence alarm on a status already on screen.
 */
package org.veltetia.core

/*
 * Sizes for endorsement verification: a 32-byte commit and a 4-byte status.
 */

private const val COMMIT_BYTES = 32

private const val STATUS_BYTES = 4

/**
 * Client-side verification of one version's endorsements. Each item is re-verified on-device
 * through [DocumentCryptography.verifyEndorsement], and the result is cross-checked against the
 * server's data before it counts as verified.
 */
class EndorsementVerification(
    private val config: ProfileConfig,
    private val identity: Long,
    private val cryptography: DocumentCryptography,
    private val trace: CryptoTrace = CryptoTrace.shared
) {
    /**
     * Never lets a RuntimeException from the cryptography call escape; every failure returns a
     * CheckedEndorsement with a null commit and a Spanish problem text naming the signer's role.
     */
    fun check(
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        item: AdmittedEndorsement
    ): CheckedEndorsement {
        // Every trace call below measures its elapsed time from this start value.
        val startedAt = System.nanoTime()
        val result = try {
            cryptography.verifyEndorsement(
                identity,
                version,
                trust,
                Encoding.hex(item.personId, 16),
                item.signingCertificate,
                item.sden
            )
        } catch (failure: RuntimeException) {
            // A thrown failure is traced with a null check and reported with comparison 0.
            val label = roleLabel(item.role)
            val problem = "La firma de $label no se pudo verificar en este dispositivo."
            EndorsementTrace.verified(trace, item, EndorsementTrace.elapsed(startedAt), null)
            return CheckedEndorsement(item, null, 0, problem)
        }
        // Expected shape: a 32-byte commit and four status bytes.
        if (result.size != 2 || result[0].size != COMMIT_BYTES || result[1].size != STATUS_BYTES) {
            // Any other shape is traced as MALFORMED, and every returned buffer is zeroed before
            // the rejection is returned.
            EndorsementTrace.verified(
                trace, item, EndorsementTrace.elapsed(startedAt), null, EndorsementTrace.MALFORMED
            )
            for (buffer in result) buffer.fill(0)
            return CheckedEndorsement(item, null, 0, "El núcleo devolvió una verificación inválida.")
        }
        val commit = result[0]
        // The four status bytes are read in a fixed order: role, signature profile, comparison
        // result and certificate state.
        val role = result[1][0].toInt()
        val profile = result[1][1].toInt()
        val comparison = result[1][2].toInt()
        val certificate = result[1][3].toInt()
        // All five conditions must hold. For example, a status role of 1 against an item role of 2
        // fails, and so does a comparison byte of 2. The commit must also equal the one that
        // EndorsementResponses derives from the item's sden.
        val consistent = role == item.role &&
            profile == item.profile &&
            comparison in 0..1 &&
            SignerCertificates.valid(certificate) &&
            commit contentEquals EndorsementResponses.commit(item.sden)
        // The NativeEndorsementCheck is built only when tracing is enabled, so untraced runs skip
        // that allocation.
        if (trace.enabled.value) {
            val check =
                NativeEndorsementCheck(commit, comparison, certificate, consistent)
            val elapsedMicroseconds = EndorsementTrace.elapsed(startedAt)
            EndorsementTrace.verified(trace, item, elapsedMicroseconds, check)
        }
        // On a mismatch the commit is zeroed and dropped, but the comparison value is kept so that
        // status can still see it.
        if (!consistent) {
            commit.fill(0)
            val label = roleLabel(item.role)
            val problem = "La firma de $label no coincide con los datos del servidor."
            return CheckedEndorsement(item, null, comparison, problem)
        }
        // The sharing mode is read only for consistent endorsements; rejected ones carry none.
        val mode = EndorsementResponses.sharingMode(item.sden)
        return CheckedEndorsement(item, commit, comparison, null, certificate, mode)
    }

    /**
     * Builds the status from the checked results alone. divergence overrides completeness and
     * endorsing and chooses the problem text, whatever the signatures show.
     */
    fun status(
        documentId: String,
        version: Long,
        listing: EndorsementListing,
        checked: List<CheckedEndorsement>,
        openedHere: Boolean,
        pendingHere: Boolean,
        divergence: Boolean = false
    ): EndorsementStatus {
        // Per-signer verification state comes from this check, not from server-declared fields.
        val signers = listing.required.map { required ->
            val found = checked.firstOrNull { it.item.personId == required.personId }
            // signed only needs an entry for that person, but verified also needs the entry's role
            // to match the required role.
            val verified =
                found != null && found.verified && found.item.role == required.role
            // matchesLocal is true only when the comparison is 1 and null otherwise, never false.
            // A certificate value is shown only for verified signers.
            EndorsementSignerInfo(
                personId = required.personId,
                role = EndorsementRoles.name(required.role),
                signed = found != null,
                verified = verified,
                signatureProfile = found?.item?.profile ?: required.signatureProfile,
                deviceId = found?.item?.deviceId,
                serverTime = found?.item?.serverTime,
                matchesLocal = if (found != null && found.comparison == 1) true else null,
                displayName = found?.item?.displayName ?: required.displayName,
                certificateStatus = if (verified) found?.certificate else null
            )
        }
        // The sharing mode shown is the one carried by the verified signatures. A signed mode
        // that differs from the listing's declared mode is a mismatch alarm; with no signature
        // yet, the declared mode is shown.
        val signedModes = checked.filter { it.verified }.mapNotNull { it.sharingMode }.distinct()
        // For example, signed modes [A] with a listing mode of B set mismatch and show A. With two
        // distinct signed modes, singleOrNull fails and the listing's mode is shown, still as a
        // mismatch.
        val modeMismatch = signedModes.any { it != listing.sharingMode }
        val sharingMode = signedModes.singleOrNull() ?: listing.sharingMode
        // A null here means the configured person is not a required signer, so canSign is
        // false.
        val myRole = listing.required.firstOrNull { it.personId == config.personId }
        val signedByMe = checked.any { it.item.personId == config.personId }
        // An expired or revoked signer certificate is disclosed as a notice, and the status then
        // does not count as complete.
        val signaturesValid = complete(listing, checked, openedHere) && !modeMismatch
        // The notice is computed only for otherwise valid signatures, and any notice makes
        // complete false.
        val notice =
            if (signaturesValid && !divergence) certificateNotice(checked) else null
        return EndorsementStatus(
            documentId = documentId,
            version = version,
            sharingMode = sharingMode,
            signers = signers,
            completeVerified = signaturesValid && notice == null && !divergence,
            canSign = openedHere && myRole != null && !signedByMe && !pendingHere && !divergence,
            problem = when {
                // Problems are chosen by priority: divergence first, then a sharing-mode mismatch,
                // then the first problem found by problem().
                divergence -> DIVERGENCE_PROBLEM
                modeMismatch -> MODE_MISMATCH_PROBLEM
                else -> problem(listing, checked, openedHere)
            },
            certificateNotice = notice,
            divergence = divergence,
            modeMismatch = modeMismatch
        )
    }

    /**
     * Any certificate state other than 1 is flagged: 2 reads as revoked and every other value as
     * expired. For example, client 2 and lawyer 3 give "certificado del cliente revocado y
     * certificado del abogado responsable vencido".
     */
    private fun certificateNotice(checked: List<CheckedEndorsement>): String? {
        val flagged = checked.filter { it.certificate != SignerCertificates.VALID }
        if (flagged.isEmpty()) return null
        val parts =
            flagged.joinToString(" y ") {
                val state = if (it.certificate == SignerCertificates.REVOKED) "revocado" else "vencido"
                "certificado ${partLabel(it.item.role)} $state"
            }
        return "Firmas válidas; $parts a la fecha de consulta."
    }

    /**
     * Completion requires exactly one client (role 1) and one lawyer (role 2) among the required
     * signers, exactly two checked items, both verified with a commit, and identical commits.
     */
    private fun complete(
        listing: EndorsementListing,
        checked: List<CheckedEndorsement>,
        openedHere: Boolean
    ): Boolean {
        val client =
            listing.required.filter { it.role == EndorsementRoles.CLIENT }
        val lawyer =
            listing.required.filter { it.role == EndorsementRoles.LAWYER }
        // Extra required signers or extra checked items make the version incomplete even if both
        // main signatures are good.
        if (listing.required.size != 2 ||
            client.size != 1 ||
            lawyer.size != 1 ||
            checked.size != 2
        ) return false
        // singleOrNull also fails when two checked items match the same person and role.
        val clientItem =
            checked.singleOrNull {
                it.item.personId == client[0].personId &&
                    it.item.role == EndorsementRoles.CLIENT
            } ?: return false
        val lawyerItem =
            checked.singleOrNull {
                it.item.personId == lawyer[0].personId &&
                    it.item.role == EndorsementRoles.LAWYER
            } ?: return false
        val clientCommit = clientItem.commit ?: return false
        val lawyerCommit = lawyerItem.commit ?: return false
        if (!clientItem.verified || !lawyerItem.verified) return false
        // Both parties must have committed to the same content.
        if (!(clientCommit contentEquals lawyerCommit)) return false
        // A comparison is required when this device or one of the signatures knows the opened
        // contents; remote completion without any local comparison knowledge stays possible.
        val localKnown = openedHere || checked.any { it.comparison == 1 }
        // For example, if openedHere is false and both comparisons are 0, the version completes.
        // If openedHere is false but the client's comparison is 1 and the lawyer's is 0, it does
        // not.
        if (!localKnown) return true
        return clientItem.comparison == 1 && lawyerItem.comparison == 1
    }

    private fun problem(
        listing: EndorsementListing,
        checked: List<CheckedEndorsement>,
        openedHere: Boolean
    ): String? {
        // A per-item problem set during check takes precedence, and the first one in list order
        // wins.
        checked.firstNotNullOfOrNull { it.problem }?.let { return it }
        val requiredIds = listing.required.map { it.personId }
        if (checked.any { it.item.personId !in requiredIds }) {
            return "El servidor lista una firma de una persona que no es firmante requerida."
        }
        // This catches a required person whose signature carries another person's role.
        if (checked.any { item ->
                listing.required.none { it.personId == item.item.personId && it.role == item.item.role }
            }
        ) {
            return "Una firma no tiene el papel que le corresponde en esta versión."
        }
        val commits = checked.mapNotNull { it.commit }
        // The commits are compared only when exactly two are present.
        if (commits.size == 2 && !(commits[0] contentEquals commits[1])) {
            return "Las firmas no corresponden al mismo contenido."
        }
        // After opening locally, every signature must have compared as 1.
        if (openedHere && checked.any { it.comparison != 1 }) {
            return "No se pudo comparar una firma con la apertura de este dispositivo."
        }
        // This is checked last, so with an empty listing any checked item already produced the
        // "not a required signer" message.
        if (listing.required.isEmpty())
            return "Esta versión no tiene firmantes requeridos."
        // A null result means no problem text, but the status can still be incomplete, for example
        // while a signature is missing.
        return null
    }

    /**
     * Any role other than 1 is labelled as the responsible lawyer.
     */
    private fun roleLabel(role: Int): String =
        if (role == EndorsementRoles.CLIENT) "el cliente" else "el abogado responsable"

    /**
     * Uses the same role split as roleLabel, with the preposition for the certificate notice.
     */
    private fun partLabel(role: Int): String =
        if (role == EndorsementRoles.CLIENT) "del cliente" else "del abogado responsable"

    companion object {
        /** Shown when the parties opened different contents under one version; such a version
         * can never complete. */
        const val DIVERGENCE_PROBLEM =
            "Alarma: las partes abrieron contenidos distintos bajo esta versión (el servidor " +
                "rechazó la firma por commit distinto). La versión no se puede completar; exporte " +
                "la evidencia y publique una versión nueva."

        /**
         * Applies the divergence alarm to the shown status, but only when that status still
         * describes the alarmed document and version; otherwise the status is returned unchanged.
         */
        internal fun withAlarm(
            shown: EndorsementStatus?,
            entry: PendingEndorsement
        ): EndorsementStatus? {
            // A status for another document or version is left untouched, so the alarm never
            // spreads to it.
            val sameVersion =
                shown != null &&
                    shown.documentId == entry.documentId &&
                    shown.version == entry.version
            return if (shown != null && sameVersion) {
                // The copy keeps the signers and sharing mode but blocks completion and endorsing
                // and clears any certificate notice.
                shown.copy(
                    completeVerified = false,
                    canSign = false,
                    problem = DIVERGENCE_PROBLEM,
                    certificateNotice = null,
                    divergence = true
                )
            } else {
                // A null or unrelated status is passed through as it is.
                shown
            }
        }

        /** Shown when the verified signatures carry a sharing mode different from the one the
         * server's listing declares. */
        const val MODE_MISMATCH_PROBLEM =
            "Alarma: el servidor informa un modo de reparto distinto del que firmaron las partes. " +
                "Se muestra el modo firmado; la versión no cuenta como firmada por ambas partes."
    }
}
