/*
 * Declares the cryptographic operations the document flow calls, passing raw byte arrays along
 * with native version and trust objects. Most calls take a Long identity, but receive, progress,
 * open and closeOpening take a Long opening instead. DirectAccess uses only verifyVersion and
 * openDirect.
 */
package org.veltetia.core

/**
 * The cryptographic primitives the document flow needs.
 */
interface DocumentCryptography {
    fun fileEncode(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray

    fun fileDecode(encoded: ByteArray): Array<ByteArray>

    fun seal(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        caseRevision: Long,
        uploadId: ByteArray,
        manifest: ByteArray,
        contentSDCF: ByteArray,
        trust: NativeDocumentTrust,
    ): Array<ByteArray>

    /**
     * request and contribute both carry a permission revision, an intent code and an action id.
     */
    fun request(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        permissionRevision: Long,
        actionId: ByteArray,
        intent: Int,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        duration: Long,
    ): Array<ByteArray>

    /**
     * acceptedShare defaults to null, as it does for openDirect.
     */
    fun contribute(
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
        acceptedShare: NativeAcceptedShare? = null,
    ): ByteArray

    fun receive(
        opening: Long,
        trust: NativeDocumentTrust,
        contribution: ByteArray,
    )

    fun progress(opening: Long, trust: NativeDocumentTrust): IntArray

    fun open(
        opening: Long,
        trust: NativeDocumentTrust,
    ): ByteArray

    fun closeOpening(opening: Long)

    /**
     * DirectAccess wraps any RuntimeException thrown here in a ClientProblem.
     */
    fun verifyVersion(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
    )

    /**
     * DirectAccess requires the result to hold exactly two arrays, the second of them 32 bytes,
     * and zeroes both if decoding fails. An IllegalStateException whose message is "insufficient
     * authorized shares" becomes a not-a-recipient problem.
     */
    fun openDirect(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        acceptedShare: NativeAcceptedShare? = null,
    ): Array<ByteArray>

    fun endorse(
        identity: Long,
        documentId: ByteArray,
        version: Long,
        role: Int,
    ): ByteArray

    fun verifyEndorsement(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        personId: ByteArray,
        signingCertificate: ByteArray,
        sden: ByteArray,
    ): Array<ByteArray>

    fun releaseEndorsement(identity: Long, documentId: ByteArray, version: Long)

    fun evidenceSalt(identity: Long, documentId: ByteArray, version: Long): ByteArray
}
