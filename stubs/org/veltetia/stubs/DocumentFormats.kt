/*
 * Shared by the two stand-ins, the native library's (NativeDocumentCrypto) and the service's
 * (DocumentArea): the document wire formats, laid out as the Kotlin readers expect them
 * (DocumentContexts, WireLayouts, EnvelopeSignatures, EndorsementResponses); where Kotlin fixes
 * nothing, the choice is made here.
 * - Common 15-byte prefix: magic, version 1, type (SDEV 1, SDAR 2, SDSP 3, SDMF 4, SDEN 6), 0,
 *   KEM 0x0020 (DHKEM X25519), KDF 0x0001 (HKDF-SHA256), AEAD 0x0002 (AES-256-GCM), profile, mode.
 * - SDCF (33 + name + mime + content): "SDCF" 1, name length u16, mime length u16, content
 *   length u64, the first 16 bytes of SHA3-256(name ‖ mime ‖ content), then the three.
 * - SDEV: prefix, manifest length u32, the SDMF manifest verbatim, nonce 12, GCM tag 16, the
 *   content ciphertext (AES-256-GCM under K_doc, AAD = SHA3-256(manifest)), one u16-length SDSP
 *   per manifest recipient in manifest order, then the signature block (u8 length, u16 for
 *   profile 2) over "SDOC-DOCUMENT-SIGN-v1" ‖ every byte before the block (no 0x00, as the
 *   signature sidecar names it).
 * - SDSP (≤ 691 bytes): prefix, document 16, version 8, distribution 16, author person 16, author
 *   device 16, author key hash 32, H_manifest 32 (= 151), recipient person 16, device 16,
 *   receiving key 32, role, share index, threshold, lawyers (= 219), HPKE enc 32, ciphertext 54,
 *   signature block over "SDOC-SHARE-SIGN-v1" 0x00 ‖ bytes [0, 305). The HPKE info and AAD are
 *   "SDOC-SHARE-HPKE-v1" 0x00 ‖ bytes [0, 219); the sealed payload is mode, role, index,
 *   threshold, lawyers, 0, then the 32-byte share value.
 * - Shares: direct sharing gives every recipient K_doc. Joint sharing splits K_doc 2 of 2 by
 *   Shamir over GF(2⁸) (client x = 1, office x = 2) and the office part t of n among the lawyers
 *   (x = share index): the client and t lawyers rebuild K_doc.
 * - Upload signature: "SDOC-UPLOAD-v1" 0x00 ‖ service 32 ‖ case 16 ‖ case revision u64 ‖ upload
 *   id 16 ‖ SHA3-256(envelope).
 * - SDEN: the 219-byte context (see EndorsementTrace.kt; the profile byte is the signer's, the
 *   intent 0 for the author at upload and 1 after an opening) and a signature block over
 *   "SDOC-ENDORSE-SIGN-v1" 0x00 ‖ context. Commit = SHA3-256("SDOC-ENDORSE-COMMIT-v1" 0x00 ‖ salt ‖
 *   SDCF) with salt = SHA3-256("SDOC-ENDORSE-SALT-v1" 0x00 ‖ K_doc), the same on every opener.
 * - SDAR (258..322 bytes, 635 for profile 2): prefix (type 2, mode 1), document 16, version 8,
 *   H_manifest 32, distribution 16, threshold, lawyers (= 89), requester person 16, device 16,
 *   service 32, case 16, permission revision u64, intent (1 open, 2 rotate), 7 zero bytes (= 185),
 *   request id 16, temporary X25519 key 32, created u64, expires u64 (= 249), then the signature
 *   block over "SDOC-ACCESS-REQUEST-SIGN-v1" 0x00 ‖ bytes [0, 249). The intent signature, by the
 *   same key, covers "SDOC-ACCESS-INTENT-v1" 0x00 ‖ action id 16 ‖ SHA3-256(SDAR).
 * - SDAC (≤ 819 bytes): prefix (type 5, the manifest's mode), SHA3-256(SDAR) 32, request id 16,
 *   document 16, version 8, H_manifest 32, requester person 16, device 16, temporary key 32,
 *   SHA3-256(intent signature) 32, action id 16, expires u64, intent, approval 1, contributed at
 *   u64 (= 249), contributor person 16, device 16, key hash 32, SHA3-256(its SDSP) 32, role, share
 *   index (= 347), HPKE enc 32 and ciphertext 54 to the temporary key (info and AAD
 *   "SDOC-ACCESS-CONTRIBUTION-HPKE-v1" 0x00 ‖ bytes [0, 347); the payload as in SDSP), then the
 *   signature block over "SDOC-ACCESS-CONTRIBUTION-SIGN-v1" 0x00 ‖ bytes [0, 433).
 * Profile 1 signatures are DER with a low S.
 */
package org.veltetia.stubs

import java.math.BigInteger
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.sec.SECNamedCurves

object DocumentFormats {
    val DOCUMENT_LABEL = "SDOC-DOCUMENT-SIGN-v1".encodeToByteArray()
    val SHARE_SIGN = StandInCrypto.label("SDOC-SHARE-SIGN-v1")
    val SHARE_HPKE = StandInCrypto.label("SDOC-SHARE-HPKE-v1")
    val UPLOAD = StandInCrypto.label("SDOC-UPLOAD-v1")
    val ENDORSE_SIGN = StandInCrypto.label("SDOC-ENDORSE-SIGN-v1")
    val COMMIT = StandInCrypto.label("SDOC-ENDORSE-COMMIT-v1")
    val SALT = StandInCrypto.label("SDOC-ENDORSE-SALT-v1")
    const val SDEV = 1
    const val SDSP = 3
    const val SDEN = 6
    const val SDAR = 2
    const val SDAC = 5
    val REQUEST_SIGN = StandInCrypto.label("SDOC-ACCESS-REQUEST-SIGN-v1")
    val INTENT = StandInCrypto.label("SDOC-ACCESS-INTENT-v1")
    val CONTRIBUTION_SIGN = StandInCrypto.label("SDOC-ACCESS-CONTRIBUTION-SIGN-v1")
    val CONTRIBUTION_HPKE = StandInCrypto.label("SDOC-ACCESS-CONTRIBUTION-HPKE-v1")
    private const val SDCF_HEADER = 33
    private val ORDER: BigInteger = SECNamedCurves.getByName("secp256k1").n

    fun prefix(magic: String, type: Int, profile: Int, mode: Int): ByteArray =
        magic.encodeToByteArray() + byteArrayOf(1, type.toByte(), 0, 0, 0x20, 0, 1, 0, 2, profile.toByte(), mode.toByte())

    fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun u16(bytes: ByteArray, offset: Int) = ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    private fun u8(bytes: ByteArray, offset: Int) = bytes[offset].toInt() and 0xff

    private fun ByteArray.at(offset: Int, size: Int) = copyOfRange(offset, offset + size)

    // Signatures ------------------------------------------------------------------------------

    /** A signature of [profile] with a low S for ECDSA. */
    fun lowS(profile: Int, signature: ByteArray): ByteArray {
        if (profile != 1) return signature
        val (r, s) = ASN1Sequence.getInstance(signature).map { (it as ASN1Integer).value }
        return if (s <= ORDER.shiftRight(1)) signature else DERSequence(arrayOf(ASN1Integer(r), ASN1Integer(ORDER - s))).encoded
    }

    fun signatureBlock(profile: Int, signature: ByteArray): ByteArray =
        (if (profile == 2) u16(signature.size) else byteArrayOf(signature.size.toByte())) + signature

    /** The signature of the block at [start], which must end the bytes. */
    fun signatureAt(bytes: ByteArray, start: Int, profile: Int): ByteArray {
        val field = if (profile == 2) 2 else 1
        val length = if (profile == 2) u16(bytes, start) else u8(bytes, start)
        require(start + field + length == bytes.size) { "Signature block does not end the bytes." }
        return bytes.copyOfRange(start + field, bytes.size)
    }

    fun uploadMessage(service: ByteArray, case: ByteArray, revision: Long, upload: ByteArray, envelope: ByteArray): ByteArray =
        UPLOAD + service + case + StandInCrypto.u64(revision) + upload + StandInCrypto.sha3(envelope)

    // SDCF ------------------------------------------------------------------------------------

    fun encodeFile(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray {
        require(name.size in 1..255 && mime.size in 1..127) { "File name or type out of bounds." }
        return "SDCF".encodeToByteArray() + 1 + u16(name.size) + u16(mime.size) + StandInCrypto.u64(content.size.toLong()) +
            StandInCrypto.sha3(name, mime, content).copyOf(16) + name + mime + content
    }

    fun decodeFile(encoded: ByteArray): Array<ByteArray> {
        require(encoded.size >= SDCF_HEADER && encoded.at(0, 5).contentEquals("SDCF".encodeToByteArray() + 1)) { "Not an SDCF file." }
        val nameEnd = SDCF_HEADER + u16(encoded, 5)
        val mimeEnd = nameEnd + u16(encoded, 7)
        require(mimeEnd.toLong() + StandInCrypto.u64(encoded, 9) == encoded.size.toLong()) { "SDCF of the wrong size." }
        val file = arrayOf(encoded.copyOfRange(SDCF_HEADER, nameEnd), encoded.copyOfRange(nameEnd, mimeEnd), encoded.copyOfRange(mimeEnd, encoded.size))
        require(StandInCrypto.sha3(*file).copyOf(16).contentEquals(encoded.at(17, 16))) { "SDCF check value does not match." }
        return file
    }

    // SDMF ------------------------------------------------------------------------------------

    /** One recipient record of a manifest: the 96-byte device record, kind and share index. */
    class Recipient(record: ByteArray) {
        val deviceRecord = record.copyOf(96)
        val person = record.at(0, 16)
        val device = record.at(16, 16)
        val keyHash = record.at(32, 32)
        val receiving = record.at(64, 32)
        val kind = u8(record, 96)
        val share = u8(record, 97)
    }

    /** A manifest as DocumentContexts.manifest builds it. */
    class Manifest(val bytes: ByteArray) {
        init {
            require(bytes.size >= 129 && (bytes.size - 129) % 98 == 0 && bytes.at(0, 13).contentEquals(prefix("SDMF", 4, 0, 0).copyOf(13))) {
                "Not an SDMF manifest."
            }
        }
        val profile = u8(bytes, 13)
        val mode = u8(bytes, 14)
        val documentId = bytes.at(15, 16)
        val version = StandInCrypto.u64(bytes, 31)
        val distribution = bytes.at(39, 16)
        val authorPerson = bytes.at(55, 16)
        val authorDevice = bytes.at(71, 16)
        val authorKeyHash = bytes.at(87, 32)
        val threshold = u8(bytes, 119)
        val lawyers = u8(bytes, 120)
        val contentLength = StandInCrypto.u64(bytes, 121)
        val recipients = (0..lawyers).map { Recipient(bytes.at(129 + 98 * it, 98)) }
        val hash: ByteArray = StandInCrypto.sha3(bytes)

        init {
            require(bytes.size == 129 + 98 * (lawyers + 1) && mode in 1..2 && threshold in 1..lawyers) { "Manifest fields out of bounds." }
        }
    }

    // Shares ----------------------------------------------------------------------------------

    private fun mul(a: Int, b: Int): Int {
        var x = a
        var y = b
        var product = 0
        while (y != 0) {
            if (y and 1 != 0) product = product xor x
            x = (x shl 1).let { if (it and 0x100 != 0) it xor 0x11b else it }
            y = y shr 1
        }
        return product
    }

    private fun inverse(a: Int): Int = (1..253).fold(a) { power, _ -> mul(power, a) }

    /** Shamir over GF(2⁸), byte by byte: one share of [secret] for each x in [xs]; any [threshold] rebuild it. */
    fun split(secret: ByteArray, threshold: Int, xs: List<Int>): List<ByteArray> {
        val coefficients = List(threshold - 1) { StandInCrypto.random(secret.size) }
        return xs.map { x ->
            ByteArray(secret.size) { i ->
                coefficients.foldRight(0) { c, acc -> mul(acc, x) xor (c[i].toInt() and 0xff) }
                    .let { mul(it, x) xor (secret[i].toInt() and 0xff) }.toByte()
            }
        }
    }

    /** The secret at x = 0 from shares by x (Lagrange interpolation). */
    fun combine(shares: Map<Int, ByteArray>): ByteArray = ByteArray(shares.values.first().size) { i ->
        shares.entries.fold(0) { acc, (x, share) ->
            val weight = shares.keys.filter { it != x }.fold(1) { w, other -> mul(w, mul(other, inverse(other xor x))) }
            acc xor mul(weight, share[i].toInt() and 0xff)
        }.toByte()
    }

    /** Per recipient, in manifest order, the 32-byte value its packet carries. */
    fun shareValues(key: ByteArray, manifest: Manifest): List<ByteArray> {
        if (manifest.mode == 2) return manifest.recipients.map { key.copyOf() }
        val (client, office) = split(key, 2, listOf(1, 2))
        val lawyers = split(office, manifest.threshold, manifest.recipients.drop(1).map { it.share })
        return listOf(client) + lawyers
    }

    /** K_doc from the client's value and the lawyers' values by share index. */
    fun jointKey(client: ByteArray, lawyers: Map<Int, ByteArray>): ByteArray = combine(mapOf(1 to client, 2 to combine(lawyers)))

    // SDSP ------------------------------------------------------------------------------------

    fun sharePacket(manifest: Manifest, index: Int, value: ByteArray, sign: (ByteArray) -> ByteArray): ByteArray {
        val r = manifest.recipients[index]
        val counts = byteArrayOf(manifest.threshold.toByte(), manifest.lawyers.toByte())
        val header = prefix("SDSP", SDSP, manifest.profile, manifest.mode) + manifest.documentId + StandInCrypto.u64(manifest.version) +
            manifest.distribution + manifest.authorPerson + manifest.authorDevice + manifest.authorKeyHash + manifest.hash +
            r.person + r.device + r.receiving + byteArrayOf(r.kind.toByte(), r.share.toByte()) + counts
        val payload = byteArrayOf(manifest.mode.toByte(), r.kind.toByte(), r.share.toByte()) + counts + 0 + value
        val (enc, ciphertext) = StandInCrypto.hpkeSeal(r.receiving, SHARE_HPKE + header, payload)
        val body = header + enc + ciphertext
        return body + signatureBlock(manifest.profile, sign(SHARE_SIGN + body))
    }

    class SharePacket(val bytes: ByteArray) {
        init {
            require(bytes.size > 306 && bytes.at(0, 4).contentEquals("SDSP".encodeToByteArray())) { "Not an SDSP packet." }
        }
        val profile = u8(bytes, 13)
        val person = bytes.at(151, 16)
        val device = bytes.at(167, 16)
        val role = u8(bytes, 215)
        val index = u8(bytes, 216)
        val signature = signatureAt(bytes, 305, profile)

        fun verify(spki: ByteArray) = StandInCrypto.verify(spki, signature, SHARE_SIGN, bytes.copyOf(305))

        /** The share value, opened with the recipient's X25519 pair. */
        fun open(private: ByteArray, public: ByteArray): ByteArray {
            val header = bytes.copyOf(219)
            val payload = StandInCrypto.hpkeOpen(private, public, bytes.at(219, 32), SHARE_HPKE + header, bytes.at(251, 54))
            require(payload.copyOf(5).contentEquals(byteArrayOf(header[14]) + header.at(215, 4))) { "Share payload does not match its packet." }
            return payload.copyOfRange(6, 38)
        }
    }

    // SDEV ------------------------------------------------------------------------------------

    /** AES-256-GCM of the SDCF under [key] with AAD H_manifest: nonce, tag, ciphertext. */
    fun encrypt(key: ByteArray, manifest: Manifest, content: ByteArray): ByteArray {
        val nonce = StandInCrypto.random(12)
        val sealed = gcm(Cipher.ENCRYPT_MODE, key, nonce, manifest).doFinal(content)
        return nonce + sealed.copyOfRange(content.size, sealed.size) + sealed.copyOf(content.size)
    }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, manifest: Manifest) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        updateAAD(manifest.hash)
    }

    fun envelope(manifest: Manifest, encrypted: ByteArray, packets: List<ByteArray>, sign: (ByteArray) -> ByteArray): ByteArray {
        val body = prefix("SDEV", SDEV, manifest.profile, manifest.mode) + ByteBuffer.allocate(4).putInt(manifest.bytes.size).array() +
            manifest.bytes + encrypted + packets.fold(ByteArray(0)) { all, packet -> all + u16(packet.size) + packet }
        return body + signatureBlock(manifest.profile, sign(DOCUMENT_LABEL + body))
    }

    class Envelope(val bytes: ByteArray) {
        init {
            require(bytes.size >= 148 && bytes.at(0, 4).contentEquals("SDEV".encodeToByteArray())) { "Not an SDEV envelope." }
        }
        val profile = u8(bytes, 13)
        val mode = u8(bytes, 14)
        val manifest = Manifest(bytes.at(19, ByteBuffer.wrap(bytes, 15, 4).int))
        private val contentStart = 19 + manifest.bytes.size + 28
        val packets: List<SharePacket>
        val signedLength: Int
        val signature: ByteArray

        init {
            require(manifest.profile == profile && manifest.mode == mode && manifest.contentLength <= bytes.size) { "Envelope and manifest disagree." }
            var cursor = contentStart + manifest.contentLength.toInt()
            packets = manifest.recipients.map {
                val length = u16(bytes, cursor)
                SharePacket(bytes.at(cursor + 2, length)).also { cursor += 2 + length }
            }
            signedLength = cursor
            signature = signatureAt(bytes, cursor, profile)
        }

        /** The envelope's and every packet's signature under the author's SPKI. */
        fun verify(spki: ByteArray) = StandInCrypto.verify(spki, signature, DOCUMENT_LABEL, bytes.copyOf(signedLength)) &&
            packets.all { it.verify(spki) }

        fun decrypt(key: ByteArray): ByteArray {
            val start = 19 + manifest.bytes.size
            return gcm(Cipher.DECRYPT_MODE, key, bytes.at(start, 12), manifest)
                .doFinal(bytes.at(contentStart, manifest.contentLength.toInt()) + bytes.at(start + 12, 16))
        }
    }

    // SDEN ------------------------------------------------------------------------------------

    fun salt(key: ByteArray): ByteArray = StandInCrypto.sha3(SALT, key)

    fun commit(salt: ByteArray, content: ByteArray): ByteArray = StandInCrypto.sha3(COMMIT, salt, content)

    /** The first 121 bytes of an SDEN of [envelope] signed under [profile]: prefix, document, version and version context. */
    private fun endorsementHead(envelope: Envelope, profile: Int): ByteArray {
        val m = envelope.manifest
        return prefix("SDEN", SDEN, profile, m.mode) + m.documentId + StandInCrypto.u64(m.version) + m.hash +
            m.distribution + byteArrayOf(m.threshold.toByte(), m.lawyers.toByte()) + StandInCrypto.sha3(envelope.bytes)
    }

    /**
     * An SDEN of [envelope] by the device [person]/[device] with [keyId] and [profile], for [role]
     * and [intent] (0 = author at upload, 1 = after an opening).
     */
    fun endorsement(
        envelope: Envelope, profile: Int, person: ByteArray, device: ByteArray, keyId: ByteArray, role: Int, intent: Int,
        commit: ByteArray, sign: (ByteArray) -> ByteArray,
    ): ByteArray {
        val context = endorsementHead(envelope, profile) + person + device + keyId + byteArrayOf(role.toByte(), intent.toByte()) + commit
        return context + signatureBlock(profile, sign(ENDORSE_SIGN + context))
    }

    class Endorsement(val bytes: ByteArray) {
        init {
            require(bytes.size > 220 && bytes.copyOf(13).contentEquals(prefix("SDEN", SDEN, 0, 0).copyOf(13))) { "Not an SDEN endorsement." }
        }
        val profile = u8(bytes, 13)
        val person = bytes.at(121, 16)
        val device = bytes.at(137, 16)
        val keyId = bytes.at(153, 32)
        val role = u8(bytes, 185)
        val commit = bytes.at(187, 32)
        val signature = signatureAt(bytes, 219, profile)

        /** Whether it endorses [envelope] under [spki]: the version context, the key, its profile and the signature. */
        fun verify(envelope: Envelope, spki: ByteArray) = bytes.copyOf(121).contentEquals(endorsementHead(envelope, profile)) &&
            StandInCrypto.sha3(spki).contentEquals(keyId) && StandInCrypto.profileOf(spki) == profile &&
            StandInCrypto.verify(spki, signature, ENDORSE_SIGN, bytes.copyOf(219))
    }

    // SDAR ------------------------------------------------------------------------------------

    /** The 249 signed bytes of an SDAR by [person]/[device] for [m]. */
    fun requestBody(
        profile: Int, m: Manifest, person: ByteArray, device: ByteArray, service: ByteArray, case: ByteArray, permission: Long,
        intent: Int, id: ByteArray, temporary: ByteArray, created: Long, expires: Long,
    ): ByteArray = prefix("SDAR", SDAR, profile, 1) + m.documentId + StandInCrypto.u64(m.version) + m.hash + m.distribution +
        byteArrayOf(m.threshold.toByte(), m.lawyers.toByte()) + person + device + service + case + StandInCrypto.u64(permission) +
        intent.toByte() + ByteArray(7) + id + temporary + StandInCrypto.u64(created) + StandInCrypto.u64(expires)

    fun intentMessage(action: ByteArray, request: ByteArray): ByteArray = INTENT + action + StandInCrypto.sha3(request)

    class AccessRequest(val bytes: ByteArray) {
        init {
            require(bytes.size > 250 && bytes.copyOf(13).contentEquals(prefix("SDAR", SDAR, 0, 1).copyOf(13)) && bytes[14] == 1.toByte()) {
                "Not an SDAR request."
            }
        }
        val profile = u8(bytes, 13)
        val documentId = bytes.at(15, 16)
        val version = StandInCrypto.u64(bytes, 31)
        val manifestHash = bytes.at(39, 32)
        val distribution = bytes.at(71, 16)
        val threshold = u8(bytes, 87)
        val lawyers = u8(bytes, 88)
        val person = bytes.at(89, 16)
        val device = bytes.at(105, 16)
        val service = bytes.at(121, 32)
        val case = bytes.at(153, 16)
        val permission = StandInCrypto.u64(bytes, 169)
        val intent = u8(bytes, 177)
        val id = bytes.at(185, 16)
        val temporary = bytes.at(201, 32)
        val created = StandInCrypto.u64(bytes, 233)
        val expires = StandInCrypto.u64(bytes, 241)
        val signature = signatureAt(bytes, 249, profile)

        /** The SDAR's signature under [spki], and the intent signature of [action] over it. */
        fun verify(spki: ByteArray, action: ByteArray, intentSignature: ByteArray) =
            StandInCrypto.verify(spki, signature, REQUEST_SIGN, bytes.copyOf(249)) &&
                StandInCrypto.verify(spki, intentSignature, intentMessage(action, bytes))

        /** Whether it asks for version [m] of its document. */
        fun names(m: Manifest) = documentId.contentEquals(m.documentId) && version == m.version && manifestHash.contentEquals(m.hash) &&
            distribution.contentEquals(m.distribution) && threshold == m.threshold && lawyers == m.lawyers
    }

    // SDAC ------------------------------------------------------------------------------------

    /** An SDAC of [packet]'s [value] for [request], sealed to its temporary key and signed by the contributor. */
    fun contribution(
        request: AccessRequest, action: ByteArray, intentSignature: ByteArray, now: Long, m: Manifest, keyId: ByteArray,
        packet: SharePacket, value: ByteArray, profile: Int, sign: (ByteArray) -> ByteArray,
    ): ByteArray {
        val header = prefix("SDAC", SDAC, profile, m.mode) + StandInCrypto.sha3(request.bytes) + request.id + request.documentId +
            StandInCrypto.u64(request.version) + request.manifestHash + request.person + request.device + request.temporary +
            StandInCrypto.sha3(intentSignature) + action + StandInCrypto.u64(request.expires) + byteArrayOf(request.intent.toByte(), 1) +
            StandInCrypto.u64(now) + packet.person + packet.device + keyId + StandInCrypto.sha3(packet.bytes) +
            byteArrayOf(packet.role.toByte(), packet.index.toByte())
        val payload = byteArrayOf(m.mode.toByte(), packet.role.toByte(), packet.index.toByte(), m.threshold.toByte(), m.lawyers.toByte(), 0) + value
        val (enc, ciphertext) = StandInCrypto.hpkeSeal(request.temporary, CONTRIBUTION_HPKE + header, payload)
        val body = header + enc + ciphertext
        return body + signatureBlock(profile, sign(CONTRIBUTION_SIGN + body))
    }

    class Contribution(val bytes: ByteArray) {
        init {
            require(bytes.size > 434 && bytes.at(0, 4).contentEquals("SDAC".encodeToByteArray())) { "Not an SDAC contribution." }
        }
        val profile = u8(bytes, 13)
        val requestHash = bytes.at(15, 32)
        val person = bytes.at(249, 16)
        val device = bytes.at(265, 16)
        val keyId = bytes.at(281, 32)
        val role = u8(bytes, 345)
        val index = u8(bytes, 346)
        val signature = signatureAt(bytes, 433, profile)

        fun verify(spki: ByteArray) = StandInCrypto.sha3(spki).contentEquals(keyId) &&
            StandInCrypto.verify(spki, signature, CONTRIBUTION_SIGN, bytes.copyOf(433))

        /** The share value, opened with the request's temporary pair. */
        fun open(private: ByteArray, public: ByteArray): ByteArray {
            val header = bytes.copyOf(347)
            val payload = StandInCrypto.hpkeOpen(private, public, bytes.at(347, 32), CONTRIBUTION_HPKE + header, bytes.at(379, 54))
            require(payload.copyOf(3).contentEquals(byteArrayOf(header[14], role.toByte(), index.toByte()))) { "Contribution payload does not match." }
            return payload.copyOfRange(6, 38)
        }
    }
}
