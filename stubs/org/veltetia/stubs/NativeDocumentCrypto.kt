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
 * - request verifies the version, signs an SDAR with a fresh temporary X25519 pair and the intent
 *   signature over the action id, and keeps the envelope and the pair behind an opening handle.
 * - contribute checks the SDAR and intent signatures under the requester's certified key in the
 *   trust and that the request names this service, case, permission, intent and version, then
 *   opens this device's share (its packet in the envelope, or the accepted delivery) and seals it
 *   to the temporary key in a signed SDAC. receive checks an SDAC against the request, the
 *   contributor's certified key and its manifest slot before keeping the share; progress counts
 *   them, open rebuilds K_doc from the client and `threshold` lawyers and decrypts.
 * - openDirect opens this device's whole-key packet; a device with none gets "insufficient
 *   authorized shares". Every open for intent "open" keeps, by identity, document and version,
 *   what endorsing needs (`opened`: envelope, role, salt, commit) until releaseEndorsement.
 * - endorse signs an SDEN of a registered opening with its commit; evidenceSalt gives its salt
 *   (derived from K_doc, so equal on every opener); verifyEndorsement checks an SDEN against the
 *   version, the CA chain and CRL alone, and compares its commit with the local opening.
 */
package org.veltetia.stubs

import java.math.BigInteger
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.cert.X509CertificateHolder
import org.veltetia.core.Encoding
import org.veltetia.core.NativeAcceptedShare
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
        checkDevices(trust, m.recipients.map { it.deviceRecord })
        val key = StandInCrypto.random(32)
        val sign = signer(me)
        val packets = DocumentFormats.shareValues(key, m).mapIndexed { index, value -> DocumentFormats.sharePacket(m, index, value, sign) }
        val envelope = DocumentFormats.envelope(m, DocumentFormats.encrypt(key, m, contentSDCF), packets, sign)
        val upload = sign(DocumentFormats.uploadMessage(service, caseId, caseRevision, uploadId, envelope))
        val commit = DocumentFormats.commit(DocumentFormats.salt(key), contentSDCF)
        val sden = DocumentFormats.endorsement(
            DocumentFormats.Envelope(envelope), me.profile, me.person, me.device, me.keyId, author.kind, 0, commit, sign,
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
        records.indices.forEach { certified(trust, it) }
    }

    /** The signing SPKI of trust record [i], checked against its valid, unrevoked certificate pair. */
    private fun certified(trust: NativeDocumentTrust, i: Int): ByteArray {
        val record = trust.devices.copyOfRange(96 * i, 96 * i + 96)
        val (certificates, crl) = StandInCrypto.checkChain(trust.root, trust.issuer, trust.crl, trust.certificates.toList().subList(2 * i, 2 * i + 2), trust.now)
        require(crl.number >= BigInteger(1, trust.minimumCrl)) { "CRL older than the one already seen." }
        val (signing, receiving) = certificates
        val subject = StandInCrypto.pairSubject(record.copyOf(16), record.copyOfRange(16, 32))
        require(
            signing.subject == subject && receiving.subject == subject &&
                StandInCrypto.sha3(signing.subjectPublicKeyInfo.encoded).contentEquals(record.copyOfRange(32, 64)) &&
                receiving.subjectPublicKeyInfo == StandInCrypto.receivingSpki(record.copyOfRange(64, 96)) &&
                certificates.none { crl.holder.getRevokedCertificate(it.serialNumber) != null },
        ) { "Recipient device ${i + 1} is not certified or is revoked." }
        return signing.subjectPublicKeyInfo.encoded
    }

    /** The certified signing SPKI of [person]/[device] in the trust. */
    private fun trusted(trust: NativeDocumentTrust, person: ByteArray, device: ByteArray): ByteArray =
        certified(trust, (0 until trust.devices.size / 96).firstOrNull { trust.devices.copyOfRange(96 * it, 96 * it + 32).contentEquals(person + device) }
            ?: throw IllegalArgumentException("The device is not in the trust."))

    // Access and opening -----------------------------------------------------------------------

    /** A joint opening behind a handle: the requester, its SDAR and temporary key, the envelope and the shares by person. */
    private class Opening(val identity: Long, val request: DocumentFormats.AccessRequest, val temporary: ByteArray, val envelope: DocumentFormats.Envelope) {
        /** Manifest slot (0 client, i the i-th lawyer) and share value, by contributor person. */
        val shares = mutableMapOf<String, Pair<Int, ByteArray>>()
    }

    /** What an opener of a version keeps to endorse it: the envelope, its role, the salt and the commitment. */
    class Opened(val envelope: DocumentFormats.Envelope, val role: Int, val salt: ByteArray, val commit: ByteArray)

    private val openings = ConcurrentHashMap<Long, Opening>()
    private val openingHandles = AtomicLong()
    internal val opened = ConcurrentHashMap<String, Opened>()

    fun openedKey(identity: Long, documentId: ByteArray, version: Long) = "$identity/${Encoding.hex(documentId)}/$version"

    private fun opening(handle: Long) = openings[handle] ?: throw IllegalArgumentException("Unknown opening handle.")

    private fun signer(me: NativeIdentity.Identity) = { message: ByteArray -> DocumentFormats.lowS(me.profile, me.sign(message)) }

    /** Keeps the endorsement state of [envelope] opened by [identity] with [key]; the commitment. */
    private fun remember(identity: Long, envelope: DocumentFormats.Envelope, person: ByteArray, key: ByteArray, content: ByteArray): ByteArray {
        val m = envelope.manifest
        val salt = DocumentFormats.salt(key)
        val opener = Opened(envelope, m.recipients.first { it.person.contentEquals(person) }.kind, salt, DocumentFormats.commit(salt, content))
        opened[openedKey(identity, m.documentId, m.version)] = opener
        return opener.commit.copyOf()
    }

    /** This device's share packet: the accepted delivery, or its own packet in the envelope; it must fill its manifest slot. */
    private fun ownPacket(me: NativeIdentity.Identity, envelope: DocumentFormats.Envelope, accepted: NativeAcceptedShare?): DocumentFormats.SharePacket {
        val m = envelope.manifest
        val packet = if (accepted == null) {
            envelope.packets.firstOrNull { it.person.contentEquals(me.person) && it.device.contentEquals(me.device) }
                ?: throw IllegalStateException("insufficient authorized shares")
        } else {
            DocumentFormats.SharePacket(accepted.packet.copyOf()).also {
                require(
                    StandInCrypto.sha3(it.bytes).contentEquals(accepted.packetHash) && it.person.contentEquals(me.person) &&
                        it.device.contentEquals(me.device) && it.bytes.copyOfRange(15, 151).contentEquals(envelope.packets[0].bytes.copyOfRange(15, 151)) &&
                        it.verify(X509CertificateHolder(accepted.signingCertificate).subjectPublicKeyInfo.encoded),
                ) { "The accepted share is not a delivery of this version to this device." }
            }
        }
        val slot = m.recipients.getOrNull(if (packet.role == 1) 0 else packet.index)
        require(slot != null && slot.person.contentEquals(me.person) && slot.kind == packet.role) { "The share is not this person's." }
        return packet
    }

    /** The opening handle (8 bytes), the signed SDAR and the intent signature. */
    @JvmStatic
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
    ): Array<ByteArray> {
        val me = NativeIdentity.identity(identity)
        verifyVersion(identity, version, trust)
        val envelope = DocumentFormats.Envelope(version.envelope.copyOf())
        val m = envelope.manifest
        require(service.size == 32 && caseId.size == 16 && actionId.size == 16 && permissionRevision > 0 && intent in 1..2 && duration in 1..900) {
            "Request context not valid."
        }
        require(m.mode == 1 && m.recipients.any { it.person.contentEquals(me.person) }) { "Only a recipient asks for a joint opening." }
        require(trusted(trust, me.person, me.device).contentEquals(me.spki)) { "The trust holds another key for this device." }
        val (private, public) = StandInCrypto.x25519Pair()
        val body = DocumentFormats.requestBody(
            me.profile, m, me.person, me.device, service, caseId, permissionRevision, intent, StandInCrypto.random(16), public,
            trust.now, trust.now + duration,
        )
        val sign = signer(me)
        val signed = body + DocumentFormats.signatureBlock(me.profile, sign(DocumentFormats.REQUEST_SIGN + body))
        val handle = openingHandles.incrementAndGet()
        openings[handle] = Opening(identity, DocumentFormats.AccessRequest(signed), private, envelope)
        return arrayOf(StandInCrypto.u64(handle), signed, sign(DocumentFormats.intentMessage(actionId, signed)))
    }

    /** This device's share for the request, as a signed SDAC. */
    @JvmStatic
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
        acceptedShare: NativeAcceptedShare?,
    ): ByteArray {
        val me = NativeIdentity.identity(identity)
        require(approval) { "Only approvals are contributed." }
        verifyVersion(identity, version, trust)
        val envelope = DocumentFormats.Envelope(version.envelope)
        val m = envelope.manifest
        val request = DocumentFormats.AccessRequest(signedRequest.copyOf())
        require(request.verify(trusted(trust, request.person, request.device), intentActionId, intentSignature)) {
            "The request's signatures do not verify."
        }
        require(
            request.service.contentEquals(service) && request.case.contentEquals(caseId) && request.permission == permissionRevision &&
                request.intent == intent && request.names(m) && trust.now < request.expires,
        ) { "The request is not for this service, case, permission and version, or has expired." }
        val packet = ownPacket(me, envelope, acceptedShare)
        val value = packet.open(me.receivingPrivate, me.receivingPublic)
        return DocumentFormats.contribution(request, intentActionId, intentSignature, trust.now, m, me.keyId, packet, value, me.profile, signer(me))
            .also { value.fill(0) }
    }

    @JvmStatic
    fun receive(opening: Long, trust: NativeDocumentTrust, contribution: ByteArray) {
        val o = opening(opening)
        val m = o.envelope.manifest
        val c = DocumentFormats.Contribution(contribution.copyOf())
        val slot = if (c.role == 1) 0 else c.index
        val recipient = m.recipients.getOrNull(slot)
        require(
            c.verify(trusted(trust, c.person, c.device)) && c.requestHash.contentEquals(StandInCrypto.sha3(o.request.bytes)) &&
                trust.now < o.request.expires && recipient != null && recipient.person.contentEquals(c.person) &&
                recipient.kind == c.role && recipient.share == c.index,
        ) { "The contribution is not a share of this request." }
        o.shares[Encoding.hex(c.person)] = slot to c.open(o.temporary, o.request.temporary)
    }

    /** Shares received: all, the client's, the lawyers'. */
    @JvmStatic
    fun progress(opening: Long, trust: NativeDocumentTrust): IntArray {
        val slots = opening(opening).shares.values.map { it.first }
        return intArrayOf(slots.size, slots.count { it == 0 }, slots.count { it > 0 })
    }

    /** The SDCF, decrypted under K_doc rebuilt from the client's share and `threshold` lawyers'. */
    @JvmStatic
    fun open(opening: Long, trust: NativeDocumentTrust): ByteArray {
        val o = opening(opening)
        val m = o.envelope.manifest
        val client = o.shares.values.firstOrNull { it.first == 0 }?.second
        val lawyers = o.shares.values.filter { it.first > 0 }.take(m.threshold).associate { m.recipients[it.first].share to it.second }
        if (client == null || lawyers.size < m.threshold) throw IllegalStateException("insufficient authorized shares")
        val key = DocumentFormats.jointKey(client, lawyers)
        val content = o.envelope.decrypt(key)
        if (o.request.intent == 1) remember(o.identity, o.envelope, o.request.person, key, content)
        key.fill(0)
        return content
    }

    @JvmStatic
    fun closeOpening(opening: Long) {
        openings.remove(opening)?.run {
            temporary.fill(0)
            shares.values.forEach { it.second.fill(0) }
        }
    }

    /** The SDCF and the commitment, from this device's whole-key packet. */
    @JvmStatic
    fun openDirect(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust, acceptedShare: NativeAcceptedShare?): Array<ByteArray> {
        val me = NativeIdentity.identity(identity)
        verifyVersion(identity, version, trust)
        val envelope = DocumentFormats.Envelope(version.envelope.copyOf())
        require(envelope.mode == 2) { "A joint version opens with a quorum." }
        val key = ownPacket(me, envelope, acceptedShare).open(me.receivingPrivate, me.receivingPublic)
        val content = envelope.decrypt(key)
        val commit = remember(identity, envelope, me.person, key, content)
        key.fill(0)
        return arrayOf(content, commit)
    }

    // Endorsements -----------------------------------------------------------------------------

    private fun opened(identity: Long, documentId: ByteArray, version: Long) = opened[openedKey(identity, documentId, version)]
        ?: throw IllegalStateException("No opening of this version is registered.")

    /** This device's SDEN of the version it opened, with the commitment kept at the opening. */
    @JvmStatic
    fun endorse(identity: Long, documentId: ByteArray, version: Long, role: Int): ByteArray {
        val me = NativeIdentity.identity(identity)
        val o = opened(identity, documentId, version)
        require(role == o.role) { "The role is not this person's in the manifest." }
        return DocumentFormats.endorsement(o.envelope, me.profile, me.person, me.device, me.keyId, role, 1, o.commit, signer(me))
    }

    /**
     * The commit and [role, profile, comparison, certificate state] of an SDEN by [personId] over
     * the version: the signer's certificate checked against the chain and the CRL (state 2 when
     * revoked), its subject, key, the version context and the signature; comparison 1 when the
     * commit equals this device's registered opening, 0 otherwise.
     */
    @JvmStatic
    fun verifyEndorsement(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        personId: ByteArray,
        signingCertificate: ByteArray,
        sden: ByteArray,
    ): Array<ByteArray> {
        NativeIdentity.identity(identity)
        val envelope = DocumentFormats.Envelope(version.envelope.copyOf())
        require(
            StandInCrypto.sha3(envelope.bytes).contentEquals(version.envelopeHash) && envelope.manifest.hash.contentEquals(version.manifestHash),
        ) { "The envelope does not match its hashes." }
        val e = DocumentFormats.Endorsement(sden.copyOf())
        val (certificates, crl) = StandInCrypto.checkChain(trust.root, trust.issuer, trust.crl, listOf(signingCertificate), trust.now)
        require(crl.number >= BigInteger(1, trust.minimumCrl)) { "CRL older than the one already seen." }
        val certificate = certificates.single()
        require(
            e.person.contentEquals(personId) && certificate.subject == StandInCrypto.pairSubject(e.person, e.device) &&
                e.verify(envelope, certificate.subjectPublicKeyInfo.encoded),
        ) { "The endorsement does not verify." }
        val local = opened[openedKey(identity, envelope.manifest.documentId, envelope.manifest.version)]?.commit
        val state = if (crl.holder.getRevokedCertificate(certificate.serialNumber) != null) 2 else 1
        val compared = if (local?.contentEquals(e.commit) == true) 1 else 0
        return arrayOf(e.commit, byteArrayOf(e.role.toByte(), e.profile.toByte(), compared.toByte(), state.toByte()))
    }

    /** The salt of the registered opening, the same on every device that opened the version. */
    @JvmStatic
    fun evidenceSalt(identity: Long, documentId: ByteArray, version: Long): ByteArray = opened(identity, documentId, version).salt.copyOf()

    @JvmStatic
    fun releaseEndorsement(identity: Long, documentId: ByteArray, version: Long) {
        opened.remove(openedKey(identity, documentId, version))?.salt?.fill(0)
    }
}
