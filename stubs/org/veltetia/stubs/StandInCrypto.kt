/*
 * Shared by the two stand-ins, the native library's (NativeIdentity) and the service's
 * (StandInService): every cryptographic choice that one side makes and the other checks lives
 * here, so both read the same one.
 * - Hash: SHA3-256. Signatures: profile 1 ECDSA secp256k1 with SHA3-256 (DER), profile 2
 *   RSASSA-PSS 3072 with SHA3-256, MGF1-SHA3-256 and a 32-byte salt (384 bytes).
 * - HPKE base mode, DHKEM(X25519, HKDF-SHA256), HKDF-SHA256, AES-256-GCM; info = AAD = context.
 * - The enrollment transcript T and the 166-byte SDLG login challenge, laid out as IdentityTrace
 *   reads them. The login signature covers "SDOC-LOGIN-SIGNATURE-v1" 0x00 ‖ challenge.
 * - The authority: an Ed25519 root and intermediate. A device's pair is two Ed25519-signed
 *   X.509 v3 certificates with the subject OU=<person hex>, CN=<device hex>: the signing one
 *   carries the device's signing SPKI, the receiving one its X25519 key. The intermediate also
 *   signs the CRL v2, whose CRL number rises with every revocation.
 * - A device operation (NativeRecovery.sign) signs its context: the operation's label, service
 *   (32), action (16), the signing device (16) and the payload; operation 1, the enrollment
 *   decision, is the 227-byte context IdentityTrace shows; 2 to 5 (grant, acknowledgment,
 *   completion, activation) carry the payloads RecoveryCodec, DeliveryWorkflow and
 *   DeviceAdministration lay out. A delivery is signed over deliveryMessage.
 */
package org.veltetia.stubs

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.sec.SECObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLNumber
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.cert.X509CRLHolder
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder

object StandInCrypto {
    val provider = BouncyCastleProvider()
    private val random = SecureRandom()

    const val LOGIN_BYTES = 166
    private val LOGIN_LABEL = label("SDOC-LOGIN-SIGNATURE-v1")
    private val TRANSCRIPT_DOMAIN = label("SDOC-CA-ENROLLMENT-v1")
    private val TRANSCRIPT_PURPOSE = label("activate-device-pair")

    /** A domain label as it goes on the wire: its ASCII bytes and one 0x00. */
    fun label(text: String): ByteArray = text.encodeToByteArray() + 0

    fun random(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    fun sha3(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA3-256").apply { parts.forEach(::update) }.digest()

    fun u64(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()

    fun u64(bytes: ByteArray, offset: Int): Long = ByteBuffer.wrap(bytes, offset, 8).long

    // Signatures ------------------------------------------------------------------------------

    fun generateSigning(profile: Int): KeyPair = when (profile) {
        1 -> KeyPairGenerator.getInstance("EC", provider).apply { initialize(ECGenParameterSpec("secp256k1")) }
        2 -> KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }
        else -> throw IllegalArgumentException("Unknown signature profile $profile.")
    }.generateKeyPair()

    /** The profile of a signing SPKI: 1 for EC on secp256k1, 2 for RSA. */
    fun profileOf(spki: ByteArray): Int {
        val algorithm = SubjectPublicKeyInfo.getInstance(spki).algorithm
        return when {
            algorithm.algorithm == X9ObjectIdentifiers.id_ecPublicKey &&
                algorithm.parameters == SECObjectIdentifiers.secp256k1 -> 1
            algorithm.algorithm == PKCSObjectIdentifiers.rsaEncryption -> 2
            else -> throw IllegalArgumentException("Unsupported signing key.")
        }
    }

    private fun signature(profile: Int): Signature = Signature.getInstance(
        if (profile == 1) "SHA3-256withECDSA" else "SHA3-256withRSAandMGF1", provider,
    )

    fun sign(profile: Int, key: PrivateKey, vararg message: ByteArray): ByteArray =
        signature(profile).run { initSign(key); message.forEach(::update); sign() }

    fun verify(spki: ByteArray, signed: ByteArray, vararg message: ByteArray): Boolean = try {
        val profile = profileOf(spki)
        val key = KeyFactory.getInstance(if (profile == 1) "EC" else "RSA", provider)
            .generatePublic(X509EncodedKeySpec(spki))
        signature(profile).run { initVerify(key); message.forEach(::update); verify(signed) }
    } catch (_: Exception) {
        false
    }

    // HPKE ------------------------------------------------------------------------------------

    private fun hpke() =
        HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM256)

    /** A fresh X25519 pair: private then public, 32 bytes each. */
    fun x25519Pair(): Pair<ByteArray, ByteArray> = hpke().let { suite ->
        val pair = suite.generatePrivateKey()
        suite.serializePrivateKey(pair.private) to suite.serializePublicKey(pair.public)
    }

    /** Seals to [receiver] with info = AAD = [context]; returns the encapsulated key and ciphertext. */
    fun hpkeSeal(receiver: ByteArray, context: ByteArray, plaintext: ByteArray): Pair<ByteArray, ByteArray> {
        val suite = hpke()
        val (ciphertext, enc) = suite.seal(suite.deserializePublicKey(receiver), context, context, plaintext, null, null, null)
        return enc to ciphertext
    }

    fun hpkeOpen(private: ByteArray, public: ByteArray, enc: ByteArray, context: ByteArray, ciphertext: ByteArray): ByteArray {
        val suite = hpke()
        return suite.open(enc, suite.deserializePrivateKey(private, public), context, context, ciphertext, null, null, null)
    }

    // Enrollment transcript T ---------------------------------------------------------------

    class Transcript(val enrollment: ByteArray, val person: ByteArray, val device: ByteArray, val spki: ByteArray, val receiving: ByteArray, val expiresAt: Long)

    fun transcript(t: Transcript): ByteArray = TRANSCRIPT_DOMAIN + TRANSCRIPT_PURPOSE + t.enrollment +
        t.person + t.device + byteArrayOf((t.spki.size shr 8).toByte(), t.spki.size.toByte()) + t.spki +
        t.receiving + u64(t.expiresAt)

    fun parseTranscript(bytes: ByteArray): Transcript {
        val fixed = TRANSCRIPT_DOMAIN.size + TRANSCRIPT_PURPOSE.size
        require(bytes.size > fixed + 50 && bytes.copyOfRange(0, fixed).contentEquals(TRANSCRIPT_DOMAIN + TRANSCRIPT_PURPOSE)) {
            "Not an enrollment transcript."
        }
        val length = ((bytes[fixed + 48].toInt() and 0xff) shl 8) or (bytes[fixed + 49].toInt() and 0xff)
        val spkiEnd = fixed + 50 + length
        require(bytes.size == spkiEnd + 40) { "Enrollment transcript of the wrong size." }
        return Transcript(
            bytes.copyOfRange(fixed, fixed + 16), bytes.copyOfRange(fixed + 16, fixed + 32),
            bytes.copyOfRange(fixed + 32, fixed + 48), bytes.copyOfRange(fixed + 50, spkiEnd),
            bytes.copyOfRange(spkiEnd, spkiEnd + 32), u64(bytes, spkiEnd + 32),
        )
    }

    // SDLG login challenge -------------------------------------------------------------------

    /** Offsets of the SDLG fields (LOGIN_CHALLENGE in IdentityTrace.kt). */
    object Sdlg {
        const val SERVICE = 6
        const val ID = 38
        const val PERSON = 86
        const val DEVICE = 102
        const val KEY_ID = 118
        const val CREATED = 150
        const val EXPIRES = 158
    }

    /** Version 1, purpose 1 (login); a fresh id and nonce. */
    fun loginChallenge(service: ByteArray, person: ByteArray, device: ByteArray, keyId: ByteArray, created: Long, expires: Long): ByteArray =
        "SDLG".encodeToByteArray() + byteArrayOf(1, 1) + service + random(16) + random(32) + person + device + keyId +
            u64(created) + u64(expires)

    fun loginMessage(challenge: ByteArray): Array<ByteArray> = arrayOf(LOGIN_LABEL, challenge)

    // Device operations -----------------------------------------------------------------------

    /** Each signed operation's label and payload sizes, by operation code (RecoveryProtocol's codes). */
    val operations = mapOf(
        1 to (label("SDOC-ENROLL-DECISION-v1") to listOf(139)),
        2 to (label("SDOC-RECOVERY-GRANT-v1") to listOf(153, 169)),
        3 to (label("SDOC-DELIVERY-ACK-v1") to listOf(80)),
        4 to (label("SDOC-BATCH-COMPLETE-v1") to listOf(80)),
        5 to (label("SDOC-DEVICE-ACTIVATE-v1") to listOf(98)),
    )

    fun operationContext(operation: Int, service: ByteArray, action: ByteArray, device: ByteArray, payload: ByteArray): ByteArray {
        val (label, sizes) = operations[operation] ?: throw IllegalArgumentException("Unknown operation $operation.")
        require(service.size == 32 && action.size == 16 && device.size == 16 && payload.size in sizes) { "Operation fields of the wrong size." }
        return label + service + action + device + payload
    }

    /**
     * What a deliverer signs beside its packet: "SDOC-DELIVERY-v1" 0x00 ‖ service (32) ‖ action,
     * the Idempotency-Key of its PUT (16) ‖ the 274-byte delivery context ‖ SHA3-256(packet).
     */
    fun deliveryMessage(service: ByteArray, action: ByteArray, context: ByteArray, packetHash: ByteArray): ByteArray {
        require(service.size == 32 && action.size == 16 && context.size == 274 && packetHash.size == 32) { "Delivery fields of the wrong size." }
        return label("SDOC-DELIVERY-v1") + service + action + context + packetHash
    }

    // Authority ------------------------------------------------------------------------------

    fun pairSubject(person: ByteArray, device: ByteArray) =
        X500Name("OU=${hex(person)},CN=${hex(device)}")

    fun receivingSpki(key: ByteArray) = SubjectPublicKeyInfo(AlgorithmIdentifier(EdECObjectIdentifiers.id_X25519), key)

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** An Ed25519 root and intermediate made at construction; the intermediate issues and revokes. */
    class Authority(name: String = "Stand-in") {
        private val rootKey = ed25519()
        private val issuerKey = ed25519()
        private val rootName = X500Name("CN=$name Root")
        private val issuerName = X500Name("CN=$name Issuing CA")
        private var serial = BigInteger.ONE
        private val now = System.currentTimeMillis() / 1000
        val root: ByteArray = certificate(rootName, rootKey.private, rootName, SubjectPublicKeyInfo.getInstance(rootKey.public.encoded), ca = true)
        val issuer: ByteArray = certificate(rootName, rootKey.private, issuerName, SubjectPublicKeyInfo.getInstance(issuerKey.public.encoded), ca = true)

        /** The signing and receiving certificates of one device, and their serial numbers. */
        fun issuePair(person: ByteArray, device: ByteArray, spki: ByteArray, receiving: ByteArray): List<Pair<BigInteger, ByteArray>> {
            val subject = pairSubject(person, device)
            return listOf(SubjectPublicKeyInfo.getInstance(spki), receivingSpki(receiving)).map { key ->
                serial = serial.add(BigInteger.ONE)
                serial to certificate(issuerName, issuerKey.private, subject, key, ca = false, serial)
            }
        }

        /** A CRL v2 signed by the intermediate, valid from a minute ago for a day. */
        fun crl(number: Long, revoked: List<BigInteger>): ByteArray {
            val now = System.currentTimeMillis() / 1000
            val builder = X509v2CRLBuilder(issuerName, Date((now - 60) * 1000)).setNextUpdate(Date((now + 86_400) * 1000))
            revoked.forEach { builder.addCRLEntry(it, Date(now * 1000), CRLReason.keyCompromise) }
            builder.addExtension(Extension.cRLNumber, false, CRLNumber(BigInteger.valueOf(number)))
            return builder.build(signer(issuerKey.private)).encoded
        }

        private fun certificate(
            issuer: X500Name, key: PrivateKey, subject: X500Name, spki: SubjectPublicKeyInfo, ca: Boolean,
            number: BigInteger = BigInteger.ONE,
        ): ByteArray {
            val builder = X509v3CertificateBuilder(issuer, number, Date((now - 3_600) * 1000), Date((now + 31_536_000) * 1000), subject, spki)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
                .addExtension(Extension.keyUsage, true, KeyUsage(if (ca) KeyUsage.keyCertSign or KeyUsage.cRLSign else KeyUsage.digitalSignature or KeyUsage.keyAgreement))
            return builder.build(signer(key)).encoded
        }

        private fun ed25519() = KeyPairGenerator.getInstance("Ed25519", provider).generateKeyPair()

        private fun signer(key: PrivateKey) = JcaContentSignerBuilder("Ed25519").setProvider(provider).build(key)
    }

    /** What a checked CRL says: its number, validity and revoked serials. */
    class CheckedCrl(val number: BigInteger, val thisUpdate: Long, val nextUpdate: Long, val holder: X509CRLHolder)

    /**
     * Checks root → issuer → each leaf (Ed25519 signatures, names, CA flags, validity at [now]) and
     * the CRL v2 (issuer's signature, validity at [now]). Throws on the first failure.
     */
    fun checkChain(root: ByteArray, issuer: ByteArray, crl: ByteArray, leaves: List<ByteArray>, now: Long): Pair<List<X509CertificateHolder>, CheckedCrl> {
        val rootCert = X509CertificateHolder(root)
        val issuerCert = X509CertificateHolder(issuer)
        val at = Date(now * 1000)
        fun signedBy(cert: X509CertificateHolder, by: X509CertificateHolder, ca: Boolean) = require(
            cert.issuer == by.subject && cert.isValidOn(at) &&
                cert.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(provider).build(by)) &&
                BasicConstraints.fromExtensions(cert.extensions)?.isCA == ca,
        ) { "Certificate chain not valid." }
        signedBy(rootCert, rootCert, true)
        signedBy(issuerCert, rootCert, true)
        val checked = leaves.map { X509CertificateHolder(it).also { leaf -> signedBy(leaf, issuerCert, false) } }
        val list = X509CRLHolder(crl)
        val thisUpdate = list.thisUpdate.time / 1000
        val nextUpdate = list.nextUpdate?.time?.div(1000) ?: 0
        require(
            list.toASN1Structure().versionNumber == 2 && list.issuer == issuerCert.subject &&
                list.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(provider).build(issuerCert)) &&
                now in thisUpdate until nextUpdate,
        ) { "CRL not valid." }
        val number = CRLNumber.getInstance(list.getExtension(Extension.cRLNumber).parsedValue).crlNumber
        return checked to CheckedCrl(number, thisUpdate, nextUpdate, list)
    }
}
