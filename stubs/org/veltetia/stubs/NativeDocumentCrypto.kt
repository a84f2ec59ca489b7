/*
 * Stands in for the native library sdoc_client_jni, document part: the JNI shim
 * (stubs/native/sdoc_client_jni.c) forwards every NativeDocuments function here, unchanged, to the
 * @JvmStatic method of the same name. The identities are NativeIdentity's handles; the wire
 * formats (SDCF, SDMF, SDEV, SDSP, SDEN) and the upload signature are DocumentFormats'.
 * - seal checks the manifest against the identity and the SDCF, and every recipient's
 *   certificates against the trust (chain, CRL, not revoked, keys of the manifest records), then
 *   encrypts under a fresh K_doc, seals one share packet per recipient and signs.
 * - verifyVersion checks the author's certificates (chain and CRL now, not revoked before
 *   admission), both hashes, the author's key and the signatures of the envelope and its packets.
 */
package org.veltetia.stubs

import java.math.BigInteger
import java.util.Date
import org.bouncycastle.cert.X509CertificateHolder
import org.veltetia.core.NativeDocumentTrust
import org.veltetia.core.NativeDocumentVersion

object NativeDocumentCrypto {
    @JvmStatic
    fun fileEncode(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray = DocumentFormats.encodeFile(name, mime, content)

    @JvmStatic
    fun fileDecode(encoded: ByteArray): Array<ByteArray> = DocumentFormats.decodeFile(encoded)

    /** The envelope, the upload signature and the author's SDEN. */
    @JvmStatic
    fun seal(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        caseRevision: Long,
        uploadId: ByteArray,
        manifest: ByteArray,
        contentSDCF: ByteArray,
        trust: NativeDocumentTrust,
    ): Array<ByteArray> {
        val me = NativeIdentity.identity(identity)
        val m = DocumentFormats.Manifest(manifest)
        require(service.size == 32 && caseId.size == 16 && uploadId.size == 16 && caseRevision > 0) { "Upload context not valid." }
        require(
            m.profile == me.profile && m.authorPerson.contentEquals(me.person) && m.authorDevice.contentEquals(me.device) &&
                m.authorKeyHash.contentEquals(me.keyId) && m.contentLength == contentSDCF.size.toLong(),
        ) { "The manifest is not this identity's upload of this content." }
        val author = m.recipients.single { it.person.contentEquals(me.person) && it.device.contentEquals(me.device) }
        checkDevices(trust, m.recipients.map { it.device96 })
        val key = StandInCrypto.random(32)
        val sign = { message: ByteArray -> DocumentFormats.lowS(me.profile, me.sign(message)) }
        val packets = DocumentFormats.shareValues(key, m).mapIndexed { index, value -> DocumentFormats.sharePacket(m, index, value, sign) }
        val envelope = DocumentFormats.envelope(m, DocumentFormats.encrypt(key, m, contentSDCF), packets, sign)
        val upload = sign(DocumentFormats.uploadMessage(service, caseId, caseRevision, uploadId, envelope))
        val commit = DocumentFormats.commit(DocumentFormats.salt(key), contentSDCF)
        val sden = DocumentFormats.endorsement(
            DocumentFormats.Envelope(envelope), me.person, me.device, me.keyId, author.kind, 0, commit, sign,
        )
        key.fill(0)
        return arrayOf(envelope, upload, sden)
    }

    @JvmStatic
    fun verifyVersion(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust) {
        NativeIdentity.identity(identity)
        val envelope = DocumentFormats.Envelope(version.envelope)
        val m = envelope.manifest
        require(
            StandInCrypto.sha3(version.envelope).contentEquals(version.envelopeHash) && m.hash.contentEquals(version.manifestHash),
        ) { "The envelope does not match its hashes." }
        val (pair, crl) = StandInCrypto.checkChain(
            trust.root, trust.issuer, trust.crl, listOf(version.signingCertificate, version.receivingCertificate), trust.now,
        )
        require(crl.number >= BigInteger(1, trust.minimumCrl)) { "CRL older than the one already seen." }
        val spki = pair[0].subjectPublicKeyInfo.encoded
        require(
            pair.all { it.subject == StandInCrypto.pairSubject(m.authorPerson, m.authorDevice) } &&
                StandInCrypto.sha3(spki).contentEquals(m.authorKeyHash),
        ) { "The certificates are not the author's." }
        require(pair.none { crl.holder.getRevokedCertificate(it.serialNumber)?.revocationDate?.before(Date((version.admittedAt + 1) * 1000)) == true }) {
            "The author's certificate was revoked before admission."
        }
        require(envelope.verify(spki)) { "The envelope's signature does not verify." }
    }

    /** Checks that the trust holds the [records] in order, each with its valid, unrevoked certificate pair. */
    private fun checkDevices(trust: NativeDocumentTrust, records: List<ByteArray>) {
        require(trust.devices.contentEquals(records.fold(ByteArray(0)) { all, r -> all + r }) && trust.certificates.size == 2 * records.size) {
            "The trust does not name the manifest's devices."
        }
        val (certificates, crl) = StandInCrypto.checkChain(trust.root, trust.issuer, trust.crl, trust.certificates.toList(), trust.now)
        require(crl.number >= BigInteger(1, trust.minimumCrl)) { "CRL older than the one already seen." }
        records.forEachIndexed { i, record ->
            val (signing, receiving) = certificates.subList(2 * i, 2 * i + 2)
            val subject = StandInCrypto.pairSubject(record.copyOf(16), record.copyOfRange(16, 32))
            require(
                signing.subject == subject && receiving.subject == subject &&
                    StandInCrypto.sha3(signing.subjectPublicKeyInfo.encoded).contentEquals(record.copyOfRange(32, 64)) &&
                    receiving.subjectPublicKeyInfo == StandInCrypto.receivingSpki(record.copyOfRange(64, 96)) &&
                    listOf(signing, receiving).none { cert: X509CertificateHolder -> crl.holder.getRevokedCertificate(cert.serialNumber) != null },
            ) { "Recipient device ${i + 1} is not certified or is revoked." }
        }
    }
}
