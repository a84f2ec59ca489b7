/*
 * Implements DocumentCryptography by passing every call to the NativeDocuments function of the
 * same name, with the arguments unchanged and in the same order, and returning that result as is.
 * Being a Kotlin object with no fields, it keeps no state between calls. Any state sits behind the
 * Long identity and opening handles that the caller supplies. Nothing is checked or copied on this
 * side, so empty arrays, bad handles and thrown errors all pass straight through.
 */
package org.veltetia.core

object JniDocumentCryptography : DocumentCryptography {
    /**
     * Name, MIME type and content arrive as raw bytes, so the caller must apply any text encoding
     * before this call.
     */
    override fun fileEncode(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray =
        NativeDocuments.fileEncode(name, mime, content)

    override fun fileDecode(encoded: ByteArray): Array<ByteArray> = NativeDocuments.fileDecode(encoded)

    /**
     * The layout of the returned byte arrays is defined by NativeDocuments, not by this wrapper.
     */
    override fun seal(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        caseRevision: Long,
        uploadId: ByteArray,
        manifest: ByteArray,
        contentSDCF: ByteArray,
        trust: NativeDocumentTrust,
    ): Array<ByteArray> =
        NativeDocuments.seal(identity, service, caseId, caseRevision, uploadId, manifest, contentSDCF, trust)

    /**
     * The parameters map one to one onto NativeDocuments.request. Adding or reordering one means
     * changing the interface, this call and the native signature together, because several
     * adjacent ByteArray or Long arguments would still compile if swapped.
     */
    override fun request(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        permissionRevision: Long,
        actionId: ByteArray,
        intent: Int,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        duration: Long,
    ): Array<ByteArray> =
        NativeDocuments.request(
            identity,
            service,
            caseId,
            permissionRevision,
            actionId,
            intent,
            version,
            trust,
            duration,
        )

    /**
     * A null acceptedShare is forwarded as null. The approval flag goes across as a Boolean and is
     * not mapped to any other type.
     */
    override fun contribute(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        permissionRevision: Long,
        intentActionId: ByteArray,
        intent: Int,
        intentSignature: ByteArray,
        signedRequest: ByteArray,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        approval: Boolean,
        acceptedShare: NativeAcceptedShare?,
    ): ByteArray =
        NativeDocuments.contribute(
            identity,
            service,
            caseId,
            permissionRevision,
            intentActionId,
            intent,
            intentSignature,
            signedRequest,
            version,
            trust,
            approval,
            acceptedShare,
        )

    /**
     * receive, progress and open all take the opening handle first. This wrapper keeps no record
     * of that handle, so its lifetime is managed entirely by the caller and by closeOpening.
     */
    override fun receive(opening: Long, trust: NativeDocumentTrust, contribution: ByteArray) =
        NativeDocuments.receive(opening, trust, contribution)

    override fun progress(opening: Long, trust: NativeDocumentTrust): IntArray =
        NativeDocuments.progress(opening, trust)

    override fun open(opening: Long, trust: NativeDocumentTrust): ByteArray =
        NativeDocuments.open(opening, trust)

    override fun closeOpening(opening: Long) = NativeDocuments.closeOpening(opening)

    override fun verifyVersion(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
    ) = NativeDocuments.verifyVersion(identity, version, trust)

    /**
     * Unlike seal and request, openDirect takes no service or case identifiers. It takes only the
     * identity, the version, the trust and an optional share.
     */
    override fun openDirect(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        acceptedShare: NativeAcceptedShare?,
    ): Array<ByteArray> = NativeDocuments.openDirect(identity, version, trust, acceptedShare)

    /**
     * endorse, releaseEndorsement and evidenceSalt address a version by documentId bytes plus a
     * Long number. verifyEndorsement addresses it with a NativeDocumentVersion instead.
     */
    override fun endorse(identity: Long, documentId: ByteArray, version: Long, role: Int): ByteArray =
        NativeDocuments.endorse(identity, documentId, version, role)

    override fun verifyEndorsement(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        personId: ByteArray,
        signingCertificate: ByteArray,
        sden: ByteArray,
    ): Array<ByteArray> =
        NativeDocuments.verifyEndorsement(identity, version, trust, personId, signingCertificate, sden)

    override fun releaseEndorsement(identity: Long, documentId: ByteArray, version: Long) =
        NativeDocuments.releaseEndorsement(identity, documentId, version)

    override fun evidenceSalt(identity: Long, documentId: ByteArray, version: Long): ByteArray =
        NativeDocuments.evidenceSalt(identity, documentId, version)
}
