/*
 * Declares the cryptographic operations that recovery code calls: hashing, creating and checking
 * backups, restoring a receiving key, delivering and verifying items, and signing. Most calls take
 * an identity value and service bytes. deliver accepts a Long recovery value that defaults to 0,
 * and closeRecovery takes a value of the same type. RecoveryCodec uses only hash.
 */
package org.veltetia.core

interface RecoveryCryptography {
    fun hash(bytes: ByteArray): ByteArray
    fun backup(identity: Long, service: ByteArray): Array<ByteArray>
    fun verifyBackup(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray)
    fun restoreReceiving(
        identity: Long,
        service: ByteArray,
        backup: ByteArray,
        secret: ByteArray,
        sourceDevice: ByteArray,
        expectedReceivingPublic: ByteArray,
    ): Long

    fun deliver(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        item: NativeDeliveryInput,
        trust: NativeDocumentTrust,
        recovery: Long = 0,
    ): Array<ByteArray>

    fun verifyDelivery(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        item: NativeDeliveryInput,
        packet: ByteArray,
        signature: ByteArray,
        trust: NativeDocumentTrust,
    ): ByteArray

    fun sign(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        operation: Int,
        payload: ByteArray,
        trust: NativeDocumentTrust,
    ): ByteArray

    fun closeRecovery(recovery: Long)
}
