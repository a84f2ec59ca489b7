/*
 * Stands in for the native library sdoc_client_jni, identity part: the JNI shim
 * (stubs/native/sdoc_client_jni.c) forwards every NativeBridge function here, unchanged, to the
 * @JvmStatic method of the same name. Each handle holds real keys: a signing pair (profile 1
 * ECDSA secp256k1, profile 2 RSA-PSS 3072) and an X25519 receiving pair.
 * - A vault is "SDVT" 1, profile, person (16), device (16), salt (16), nonce (12), then AES-256-GCM
 *   (key PBKDF2-HMAC-SHA256 of the password, 100 000 rounds; AAD the 66-byte header) over the
 *   X25519 private and public keys, the SPKI's u16 length, the SPKI and the PKCS #8 signing key.
 *   vaultOpen's `expected` is person ‖ device.
 * - identityPublic [0] is "SDID" 1 profile, 10 zero bytes, person, device, SHA3-256(SPKI), X25519.
 * - Local protection: nonce (12) ‖ AES-256-GCM under SHA3-256("SDOC-LOCAL-KEY-v1" 0x00 ‖ X25519
 *   private), AAD "SDOC-LOCAL-v1" 0x00 ‖ service ‖ purpose (u32) ‖ resource.
 * The shared choices (signatures, HPKE, T, SDLG, certificates) are in StandInCrypto.
 */
package org.veltetia.stubs

import java.io.StringWriter
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.openssl.PKCS8Generator
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.veltetia.stubs.StandInCrypto.Sdlg

object NativeIdentity {
    /** The keys behind one handle. */
    internal class Identity(
        val person: ByteArray,
        val device: ByteArray,
        val profile: Int,
        val signing: KeyPair,
        val receivingPrivate: ByteArray,
        val receivingPublic: ByteArray,
    ) {
        val spki: ByteArray = signing.public.encoded
        val keyId: ByteArray = StandInCrypto.sha3(spki)
        val localKey: ByteArray = StandInCrypto.sha3(StandInCrypto.label("SDOC-LOCAL-KEY-v1"), receivingPrivate)

        fun sign(vararg message: ByteArray) = StandInCrypto.sign(profile, signing.private, *message)
    }

    private const val VAULT_HEADER = 66
    private const val VAULT_ROUNDS = 100_000
    private val identities = ConcurrentHashMap<Long, Identity>()
    private val handles = AtomicLong()

    internal fun identity(handle: Long): Identity =
        identities[handle] ?: throw IllegalArgumentException("Unknown identity handle.")

    @JvmStatic
    fun vaultCreateProfile(person: ByteArray, device: ByteArray, password: ByteArray, profile: Int): ByteArray {
        require(person.size == 16 && device.size == 16) { "Person and device take 16 bytes each." }
        val signing = StandInCrypto.generateSigning(profile)
        val (private, public) = StandInCrypto.x25519Pair()
        val spki = signing.public.encoded
        val header = "SDVT".encodeToByteArray() + byteArrayOf(1, profile.toByte()) + person + device +
            StandInCrypto.random(16) + StandInCrypto.random(12)
        val secret = private + public + byteArrayOf((spki.size shr 8).toByte(), spki.size.toByte()) + spki + signing.private.encoded
        return header + vaultCipher(header, password, Cipher.ENCRYPT_MODE).doFinal(secret)
    }

    @JvmStatic
    fun vaultOpen(wire: ByteArray, expected: ByteArray, password: ByteArray): Long {
        require(wire.size > VAULT_HEADER && wire.copyOfRange(0, 5).contentEquals("SDVT".encodeToByteArray() + 1)) { "Not a vault." }
        require(wire.copyOfRange(6, 38).contentEquals(expected)) { "The vault holds another identity." }
        val header = wire.copyOfRange(0, VAULT_HEADER)
        val secret = try {
            vaultCipher(header, password, Cipher.DECRYPT_MODE).doFinal(wire, VAULT_HEADER, wire.size - VAULT_HEADER)
        } catch (_: AEADBadTagException) {
            throw IllegalArgumentException("Wrong vault password.")
        }
        val profile = wire[5].toInt()
        val spkiLength = ((secret[64].toInt() and 0xff) shl 8) or (secret[65].toInt() and 0xff)
        val keys = KeyFactory.getInstance(if (profile == 1) "EC" else "RSA", StandInCrypto.provider)
        val signing = KeyPair(
            keys.generatePublic(X509EncodedKeySpec(secret.copyOfRange(66, 66 + spkiLength))),
            keys.generatePrivate(PKCS8EncodedKeySpec(secret.copyOfRange(66 + spkiLength, secret.size))),
        )
        val identity = Identity(
            wire.copyOfRange(6, 22), wire.copyOfRange(22, 38), profile, signing,
            secret.copyOfRange(0, 32), secret.copyOfRange(32, 64),
        )
        secret.fill(0)
        return handles.incrementAndGet().also { identities[it] = identity }
    }

    private fun vaultCipher(header: ByteArray, password: ByteArray, mode: Int): Cipher {
        val derivation = PKCS5S2ParametersGenerator(SHA256Digest()).apply { init(password, header.copyOfRange(38, 54), VAULT_ROUNDS) }
        val key = (derivation.generateDerivedParameters(256) as KeyParameter).key
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, header.copyOfRange(54, 66)))
            updateAAD(header)
        }
    }

    @JvmStatic
    fun identityPublic(handle: Long): Array<ByteArray> = identity(handle).run {
        val encoded = "SDID".encodeToByteArray() + byteArrayOf(1, profile.toByte()) + ByteArray(10) +
            person + device + keyId + receivingPublic
        arrayOf(encoded, spki, receivingPublic.copyOf())
    }

    @JvmStatic
    fun identityProfile(handle: Long): Int = identity(handle).profile

    /** Two PEM files: the PKCS #8 private key encrypted under [password] (AES-256-CBC), then the public key. */
    @JvmStatic
    fun identityExportPem(handle: Long, password: ByteArray): Array<ByteArray> {
        val identity = identity(handle)
        require(identity.profile == 2) { "Only RSA-PSS keys are exported." }
        require(password.size in 12..1024 && password.none { it == 0.toByte() }) { "Export password not valid." }
        val encryptor = JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(StandInCrypto.provider)
            .setPassword(password.decodeToString().toCharArray()).build()
        return arrayOf(pem(JcaPKCS8Generator(identity.signing.private, encryptor)), pem(identity.signing.public))
    }

    private fun pem(item: Any): ByteArray =
        StringWriter().also { text -> JcaPEMWriter(text).use { it.writeObject(item) } }.toString().encodeToByteArray()

    @JvmStatic
    fun close(handle: Long) {
        identities.remove(handle)
    }

    /** Signs an SDLG challenge for this service, person, device and key while it is valid at [now]. */
    @JvmStatic
    fun signLogin(handle: Long, service: ByteArray, challenge: ByteArray, now: Long): ByteArray {
        val identity = identity(handle)
        fun field(offset: Int, size: Int) = challenge.copyOfRange(offset, offset + size)
        require(
            challenge.size == StandInCrypto.LOGIN_BYTES && field(0, 6).contentEquals("SDLG".encodeToByteArray() + byteArrayOf(1, 1)) &&
                field(Sdlg.SERVICE, 32).contentEquals(service) && field(Sdlg.PERSON, 16).contentEquals(identity.person) &&
                field(Sdlg.DEVICE, 16).contentEquals(identity.device) && field(Sdlg.KEY_ID, 32).contentEquals(identity.keyId) &&
                now + 60 >= StandInCrypto.u64(challenge, Sdlg.CREATED) && now < StandInCrypto.u64(challenge, Sdlg.EXPIRES),
        ) { "Login challenge not for this identity." }
        return identity.sign(*StandInCrypto.loginMessage(challenge))
    }

    /** Opens the HPKE challenge with the receiving key and signs SHA3-256(T ‖ secret). */
    @JvmStatic
    fun enrollmentProof(
        handle: Long,
        service: ByteArray,
        enrollment: ByteArray,
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        now: Long,
    ): Array<ByteArray> {
        val identity = identity(handle)
        val t = StandInCrypto.parseTranscript(transcript)
        require(
            service.size == 32 && t.enrollment.contentEquals(enrollment) && t.person.contentEquals(identity.person) &&
                t.device.contentEquals(identity.device) && t.spki.contentEquals(identity.spki) &&
                t.receiving.contentEquals(identity.receivingPublic) && now < t.expiresAt,
        ) { "Enrollment challenge not for this identity." }
        val secret = StandInCrypto.hpkeOpen(identity.receivingPrivate, identity.receivingPublic, encapsulatedKey, transcript, ciphertext)
        return arrayOf(secret, identity.sign(transcript, secret))
    }

    /**
     * Checks the chain, the CRL and that the pair names this identity; returns the 58-byte
     * evidence: SHA3-256(root), CRL number, thisUpdate, nextUpdate, two revocation flags.
     */
    @JvmStatic
    fun validateCertificates(
        handle: Long,
        root: ByteArray,
        issuer: ByteArray,
        crl: ByteArray,
        signing: ByteArray,
        receiving: ByteArray,
        now: Long,
        minimumCrl: ByteArray,
    ): ByteArray {
        val identity = identity(handle)
        val (pair, list) = StandInCrypto.checkChain(root, issuer, crl, listOf(signing, receiving), now)
        val subject = StandInCrypto.pairSubject(identity.person, identity.device)
        require(
            pair.all { it.subject == subject } && pair[0].subjectPublicKeyInfo.encoded.contentEquals(identity.spki) &&
                pair[1].subjectPublicKeyInfo == StandInCrypto.receivingSpki(identity.receivingPublic),
        ) { "The certificates are not this device's." }
        require(list.number >= BigInteger(1, minimumCrl)) { "CRL older than the one already seen." }
        fun revoked(index: Int): Byte = if (list.holder.getRevokedCertificate(pair[index].serialNumber) != null) 1 else 0
        return ByteBuffer.allocate(58).put(StandInCrypto.sha3(root)).putLong(list.number.toLong())
            .putLong(list.thisUpdate).putLong(list.nextUpdate).put(revoked(0)).put(revoked(1)).array()
    }

    @JvmStatic
    fun protectLocal(handle: Long, service: ByteArray, resource: ByteArray, purpose: Int, plaintext: ByteArray): ByteArray {
        val nonce = StandInCrypto.random(12)
        return nonce + localCipher(handle, service, resource, purpose, nonce, Cipher.ENCRYPT_MODE).doFinal(plaintext)
    }

    @JvmStatic
    fun unprotectLocal(handle: Long, service: ByteArray, resource: ByteArray, purpose: Int, wire: ByteArray): ByteArray {
        require(wire.size >= 28) { "Protected data too short." }
        return try {
            localCipher(handle, service, resource, purpose, wire.copyOfRange(0, 12), Cipher.DECRYPT_MODE)
                .doFinal(wire, 12, wire.size - 12)
        } catch (_: AEADBadTagException) {
            throw IllegalArgumentException("Protected data does not open here.")
        }
    }

    private fun localCipher(handle: Long, service: ByteArray, resource: ByteArray, purpose: Int, nonce: ByteArray, mode: Int): Cipher {
        val key = identity(handle).localKey
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(StandInCrypto.label("SDOC-LOCAL-v1") + service + ByteBuffer.allocate(4).putInt(purpose).array() + resource)
        }
    }

    @JvmStatic
    fun sha3(parts: Array<ByteArray>): ByteArray = StandInCrypto.sha3(*parts)
}
