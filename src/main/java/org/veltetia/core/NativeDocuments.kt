/*
 * Declares native document operations as JNI external functions on one object, so its initializer
 * runs before the first call. Byte arrays carry names, identifiers and encoded payloads. Long
 * values named identity and opening are only passed through by Kotlin, and several calls return
 * arrays of byte arrays laid out by the native side. closeOpening takes the same opening value
 * that receive, progress and open accept.
 */
package org.veltetia.core

object NativeDocuments {
    /**
     * Touching NativeBridge here triggers its initialization the first time NativeDocuments itself
     * is initialized.
     */
    init {
        // Carga la biblioteca nativa antes de cualquier llamada
        NativeBridge
    }

    external fun fileEncode(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray

    external fun fileDecode(encoded: ByteArray): Array<ByteArray>

    external fun seal(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        caseRevision: Long,
        uploadId: ByteArray,
        manifest: ByteArray,
        contentSDCF: ByteArray,
        trust: NativeDocumentTrust,
    ): Array<ByteArray>

    external fun request(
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

    external fun contribute(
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

    external fun receive(
        opening: Long,
        trust: NativeDocumentTrust,
        contribution: ByteArray,
    )

    external fun progress(
        opening: Long,
        trust: NativeDocumentTrust,
    ): IntArray

    external fun open(
        opening: Long,
        trust: NativeDocumentTrust,
    ): ByteArray

    external fun closeOpening(opening: Long)

    external fun openDirect(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        acceptedShare: NativeAcceptedShare? = null,
    ): Array<ByteArray>

    external fun endorse(
        identity: Long,
        documentId: ByteArray,
        version: Long,
        role: Int,
    ): ByteArray

    external fun verifyEndorsement(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        personId: ByteArray,
        signingCertificate: ByteArray,
        sden: ByteArray,
    ): Array<ByteArray>

    external fun releaseEndorsement(
        identity: Long,
        documentId: ByteArray,
        version: Long,
    )

    external fun evidenceSalt(
        identity: Long,
        documentId: ByteArray,
        version: Long,
    ): ByteArray

    external fun verifyVersion(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
    )

}
