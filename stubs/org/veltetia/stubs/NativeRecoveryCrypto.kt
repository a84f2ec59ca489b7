/*
 * Stands in for the native library sdoc_client_jni, recovery part: the JNI shim
 * (stubs/native/sdoc_client_jni.c) forwards every NativeRecovery function here, unchanged, to the
 * @JvmStatic method of the same name.
 * - hash: SHA3-256.
 * - sign: checks the trust it is given (chain, CRL, every 96-byte device record against its
 *   certificate pair, none revoked, this identity among them), then signs the operation's context
 *   (StandInCrypto.operationContext) with this identity's signing key.
 */
package org.veltetia.stubs

import java.math.BigInteger
import org.veltetia.core.NativeDocumentTrust

object NativeRecoveryCrypto {
    @JvmStatic
    fun hash(bytes: ByteArray): ByteArray = StandInCrypto.sha3(bytes)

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
}
