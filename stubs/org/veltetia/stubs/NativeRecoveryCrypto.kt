/*
 * Stands in for the native library sdoc_client_jni, recovery part: the JNI shim
 * (stubs/native/sdoc_client_jni.c) forwards every NativeRecovery function here, unchanged, to the
 * @JvmStatic method of the same name.
 * - hash: SHA3-256.
 * - sign: checks the trust it is given (chain, CRL, every 96-byte device record against its
 *   certificate pair, none revoked, this identity among them), then signs the operation's context
 *   (StandInCrypto.operationContext) with this identity's signing key.
 * - A receiving backup (162 bytes) is "SDRB" 1 0, service (32), person (16), device (16), the
 *   X25519 public key (32), nonce (12), then the private key under AES-256-GCM (key
 *   SHA3-256("SDOC-RECEIVING-BACKUP-v1" 0x00 ‖ secret), AAD the 114 bytes before it); the secret is
 *   32 random bytes. restoreReceiving opens another device's backup of the same person into a
 *   handle (from 1 up) that deliver uses and closeRecovery wipes.
 * - deliver checks the 274-byte context against the manifest, the source packet (its hash, the
 *   author's signature and certificates, the source device's certificates) and the trust, opens the
 *   source packet with the source's receiving key (its own, or a restored one for a recovery batch)
 *   and re-seals the share to the target: the source SDSP's header with the target's device and
 *   receiving key and the deliverer's profile, a fresh HPKE seal of the same payload and the
 *   deliverer's signature block over "SDOC-SHARE-SIGN-v1" 0x00 ‖ bytes [0, 305) (DocumentFormats'
 *   SDSP rules, so SharePacket reads it). Beside it, the deliverer signs
 *   StandInCrypto.deliveryMessage. verifyDelivery, on the target, checks both signatures under the
 *   delivery actor's certificate (the source, or the target itself for a recovery batch), the
 *   packet's header and that it opens, and returns SHA3-256(packet).
 */
package org.veltetia.stubs

import java.math.BigInteger
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.veltetia.core.NativeDeliveryInput
import org.veltetia.core.NativeDocumentTrust

object NativeRecoveryCrypto {
    /** A receiving key opened from a backup: whose it is and the X25519 pair. */
    private class Receiving(val person: ByteArray, val device: ByteArray, val private: ByteArray, val public: ByteArray)

    private val BACKUP_MAGIC = "SDRB".encodeToByteArray() + byteArrayOf(1, 0)
    private val BACKUP_KEY = StandInCrypto.label("SDOC-RECEIVING-BACKUP-v1")
    private val restored = ConcurrentHashMap<Long, Receiving>()
    private val handles = AtomicLong()

    @JvmStatic
    fun hash(bytes: ByteArray): ByteArray = StandInCrypto.sha3(bytes)

    @JvmStatic
    fun backup(identity: Long, service: ByteArray): Array<ByteArray> {
        val self = NativeIdentity.identity(identity)
        require(service.size == 32) { "Service id of the wrong size." }
        val secret = StandInCrypto.random(32)
        val header = BACKUP_MAGIC + service + self.person + self.device + self.receivingPublic + StandInCrypto.random(12)
        return arrayOf(header + backupCipher(secret, header, Cipher.ENCRYPT_MODE).doFinal(self.receivingPrivate), secret)
    }

    @JvmStatic
    fun verifyBackup(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray) {
        val self = NativeIdentity.identity(identity)
        val opened = openBackup(service, backup, secret)
        opened.private.fill(0)
        require(opened.person.contentEquals(self.person) && opened.device.contentEquals(self.device) && opened.public.contentEquals(self.receivingPublic)) {
            "El respaldo no es de la clave receptora de este dispositivo."
        }
    }

    @JvmStatic
    fun restoreReceiving(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray, sourceDevice: ByteArray, expectedReceivingPublic: ByteArray): Long {
        val self = NativeIdentity.identity(identity)
        val opened = openBackup(service, backup, secret)
        if (!opened.person.contentEquals(self.person) || !opened.device.contentEquals(sourceDevice) || opened.device.contentEquals(self.device) ||
            !opened.public.contentEquals(expectedReceivingPublic)
        ) {
            opened.private.fill(0)
            throw IllegalArgumentException("El respaldo no es el del dispositivo de origen.")
        }
        return handles.incrementAndGet().also { restored[it] = opened }
    }

    @JvmStatic
    fun closeRecovery(recovery: Long) {
        restored.remove(recovery)?.private?.fill(0)
    }

    @JvmStatic
    fun deliver(identity: Long, service: ByteArray, action: ByteArray, item: NativeDeliveryInput, trust: NativeDocumentTrust, recovery: Long): Array<ByteArray> {
        val self = NativeIdentity.identity(identity)
        val c = Context(item.context)
        val key = if (recovery == 0L) {
            require(!c.recovered && c.source.contentEquals(self.device)) { "Only the source device delivers its share." }
            Receiving(self.person, self.device, self.receivingPrivate, self.receivingPublic)
        } else {
            val opened = restored[recovery] ?: throw IllegalArgumentException("Unknown recovery handle.")
            require(c.recovered && c.target.contentEquals(self.device) && opened.device.contentEquals(c.source)) {
                "The restored key is not this delivery's source."
            }
            opened
        }
        require(service.size == 32 && action.size == 16 && c.person.contentEquals(self.person)) { "Delivery for another person." }
        checkTrust(trust, self.person, self.device, self.spki)
        require(record(trust, c.person, c.target).copyOfRange(32, 96).contentEquals(c.targetKeys)) { "The target's keys are not the trusted ones." }
        val source = sourceShare(item, c, trust)
        val value = source.open(key.private, key.public)
        val header = deliveredHeader(source, c, self.profile)
        val payload = byteArrayOf(header[14]) + header.copyOfRange(215, 219) + 0 + value
        val (enc, ciphertext) = StandInCrypto.hpkeSeal(c.targetKeys.copyOfRange(32, 64), DocumentFormats.SHARE_HPKE + header, payload)
        value.fill(0)
        payload.fill(0)
        val body = header + enc + ciphertext
        val packet = body + DocumentFormats.signatureBlock(self.profile, DocumentFormats.lowS(self.profile, self.sign(DocumentFormats.SHARE_SIGN, body)))
        return arrayOf(packet, self.sign(StandInCrypto.deliveryMessage(service, action, item.context, StandInCrypto.sha3(packet))))
    }

    @JvmStatic
    fun verifyDelivery(
        identity: Long, service: ByteArray, action: ByteArray, item: NativeDeliveryInput, packet: ByteArray, signature: ByteArray,
        trust: NativeDocumentTrust,
    ): ByteArray {
        val self = NativeIdentity.identity(identity)
        val c = Context(item.context)
        require(c.person.contentEquals(self.person) && c.target.contentEquals(self.device)) { "Delivery for another device." }
        checkTrust(trust, self.person, self.device, self.spki)
        val actor = if (c.recovered) c.target else c.source
        val index = (0 until trust.devices.size / 96).single { trust.devices.copyOfRange(it * 96 + 16, it * 96 + 32).contentEquals(actor) }
        val spki = X509CertificateHolder(trust.certificates[2 * index]).subjectPublicKeyInfo.encoded
        val hash = StandInCrypto.sha3(packet)
        require(StandInCrypto.verify(spki, signature, StandInCrypto.deliveryMessage(service, action, item.context, hash))) {
            "La firma o el hash de la entrega no coinciden."
        }
        val delivered = DocumentFormats.SharePacket(packet)
        require(delivered.verify(spki) && packet.copyOf(219).contentEquals(deliveredHeader(sourceShare(item, c, trust), c, StandInCrypto.profileOf(spki)))) {
            "El paquete entregado no corresponde a esta entrega."
        }
        delivered.open(self.receivingPrivate, self.receivingPublic).fill(0)
        return hash
    }

    @JvmStatic
    fun sign(identity: Long, service: ByteArray, action: ByteArray, operation: Int, payload: ByteArray, trust: NativeDocumentTrust): ByteArray {
        val self = NativeIdentity.identity(identity)
        checkTrust(trust, self.person, self.device, self.spki)
        return self.sign(StandInCrypto.operationContext(operation, service, action, self.device, payload))
    }

    /**
     * Checks [trust] at its `now`: the chain and CRL (number at least `minimumCrl`), each device
     * record (person, device, SHA3-256 of the signing SPKI, X25519 key) against its certificate
     * pair, no pair revoked, and the record of [person]/[device] carrying [spki].
     */
    internal fun checkTrust(trust: NativeDocumentTrust, person: ByteArray, device: ByteArray, spki: ByteArray) {
        val count = trust.devices.size / 96
        require(trust.devices.size == count * 96 && trust.certificates.size == count * 2) { "Trust records and certificates differ." }
        val (pairs, crl) = StandInCrypto.checkChain(trust.root, trust.issuer, trust.crl, trust.certificates.toList(), trust.now)
        require(crl.number >= BigInteger(1, trust.minimumCrl)) { "CRL older than the one already seen." }
        var self = false
        for (index in 0 until count) {
            val record = trust.devices.copyOfRange(index * 96, index * 96 + 96)
            val (signing, receiving) = pairs[2 * index] to pairs[2 * index + 1]
            val signingSpki = signing.subjectPublicKeyInfo.encoded
            require(
                signing.subject == StandInCrypto.pairSubject(record.copyOfRange(0, 16), record.copyOfRange(16, 32)) &&
                    receiving.subject == signing.subject &&
                    StandInCrypto.sha3(signingSpki).contentEquals(record.copyOfRange(32, 64)) &&
                    receiving.subjectPublicKeyInfo == StandInCrypto.receivingSpki(record.copyOfRange(64, 96)),
            ) { "A device record does not match its certificates." }
            require(pairs.subList(2 * index, 2 * index + 2).none { crl.holder.getRevokedCertificate(it.serialNumber) != null }) {
                "Dispositivo revocado."
            }
            if (record.copyOfRange(0, 16).contentEquals(person) && record.copyOfRange(16, 32).contentEquals(device)) {
                require(signingSpki.contentEquals(spki)) { "The trusted record of this device has another key." }
                self = true
            }
        }
        require(self) { "This device is not among the trusted ones." }
    }

    /** The fields of the 274-byte delivery context (DeliveryPackets.input). */
    private class Context(val bytes: ByteArray) {
        init {
            require(bytes.size == 274) { "Delivery context of the wrong size." }
        }
        private fun at(offset: Int, size: Int) = bytes.copyOfRange(offset, offset + size)
        val recovered = at(32, 16).any { it != 0.toByte() }
        val person = at(120, 16)
        val source = at(136, 16)
        val target = at(152, 16)
        /** Target signing key hash and receiving key, as in a 96-byte device record's second half. */
        val targetKeys = at(168, 64)
    }

    /** The source packet, checked against the context, the manifest, both certificate pairs and the trust's chain and CRL. */
    private fun sourceShare(item: NativeDeliveryInput, c: Context, trust: NativeDocumentTrust): DocumentFormats.SharePacket {
        val m = DocumentFormats.Manifest(item.manifest)
        val r = m.recipients.single { it.person.contentEquals(c.person) && it.device.contentEquals(c.source) }
        require(
            m.documentId.contentEquals(c.bytes.copyOfRange(48, 64)) && m.version == StandInCrypto.u64(c.bytes, 64) &&
                m.hash.contentEquals(c.bytes.copyOfRange(72, 104)) && m.distribution.contentEquals(c.bytes.copyOfRange(104, 120)) &&
                r.kind == c.bytes[232].toInt() && r.share == (c.bytes[233].toInt() and 0xff) &&
                StandInCrypto.sha3(item.sourcePacket).contentEquals(c.bytes.copyOfRange(234, 266)),
        ) { "The delivery context does not match its evidence." }
        val (pairs, crl) = StandInCrypto.checkChain(
            trust.root, trust.issuer, trust.crl,
            listOf(item.sourceSigningCertificate, item.sourceReceivingCertificate, item.recipientSigningCertificate, item.recipientReceivingCertificate),
            trust.now,
        )
        val author = pairs[0].subjectPublicKeyInfo.encoded
        val admitted = Date((item.sourceAdmittedAt + 1) * 1000)
        require(
            pairs.take(2).all { it.subject == StandInCrypto.pairSubject(m.authorPerson, m.authorDevice) } &&
                StandInCrypto.sha3(author).contentEquals(m.authorKeyHash) &&
                pairs.drop(2).all { it.subject == StandInCrypto.pairSubject(c.person, c.source) } &&
                StandInCrypto.sha3(pairs[2].subjectPublicKeyInfo.encoded).contentEquals(r.keyHash) &&
                pairs[3].subjectPublicKeyInfo == StandInCrypto.receivingSpki(r.receiving) &&
                pairs.none { crl.holder.getRevokedCertificate(it.serialNumber)?.revocationDate?.before(admitted) == true },
        ) { "The evidence's certificates do not match the manifest." }
        val packet = DocumentFormats.SharePacket(item.sourcePacket)
        require(
            packet.verify(author) && packet.person.contentEquals(c.person) && packet.device.contentEquals(c.source) &&
                packet.bytes.copyOfRange(15, 151).contentEquals(m.bytes.copyOfRange(15, 55) + m.authorPerson + m.authorDevice + m.authorKeyHash + m.hash),
        ) { "The source packet is not the author's packet for the source." }
        return packet
    }

    /** The source packet's header addressed to the target, with the deliverer's [profile]. */
    private fun deliveredHeader(source: DocumentFormats.SharePacket, c: Context, profile: Int): ByteArray = source.bytes.copyOf(219).also {
        it[13] = profile.toByte()
        c.target.copyInto(it, 167)
        c.targetKeys.copyInto(it, 183, 32, 64)
    }

    /** The 96-byte record of [person]/[device] in [trust]. */
    private fun record(trust: NativeDocumentTrust, person: ByteArray, device: ByteArray): ByteArray =
        (0 until trust.devices.size / 96).map { trust.devices.copyOfRange(it * 96, it * 96 + 96) }
            .single { it.copyOf(16).contentEquals(person) && it.copyOfRange(16, 32).contentEquals(device) }

    private fun openBackup(service: ByteArray, backup: ByteArray, secret: ByteArray): Receiving {
        require(backup.size == 162 && secret.size == 32 && backup.copyOf(6).contentEquals(BACKUP_MAGIC) && backup.copyOfRange(6, 38).contentEquals(service)) {
            "No es un respaldo receptor de este servicio."
        }
        val private = try {
            backupCipher(secret, backup.copyOf(114), Cipher.DECRYPT_MODE).doFinal(backup, 114, 48)
        } catch (_: AEADBadTagException) {
            throw IllegalArgumentException("El respaldo no abre con este secreto.")
        }
        val public = backup.copyOfRange(70, 102)
        require(X25519PrivateKeyParameters(private).generatePublicKey().encoded.contentEquals(public)) { "El respaldo está dañado." }
        return Receiving(backup.copyOfRange(38, 54), backup.copyOfRange(54, 70), private, public)
    }

    private fun backupCipher(secret: ByteArray, header: ByteArray, mode: Int): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(StandInCrypto.sha3(BACKUP_KEY, secret), "AES"), GCMParameterSpec(128, header.copyOfRange(102, 114)))
        updateAAD(header)
    }
}
