/*
 * Implements RecoveryCryptography by passing each call straight to the NativeRecovery function of
 * the same name and returning its result. The object holds no state. Identity and recovery handles
 * are plain Long values owned by the caller.
 */
package org.veltetia.core

object JniRecoveryCryptography : RecoveryCryptography {
    /**
     * hash is the only call here that takes no handle.
     */
    override fun hash(bytes: ByteArray): ByteArray = NativeRecovery.hash(bytes)

    override fun backup(identity: Long, service: ByteArray): Array<ByteArray> =
        NativeRecovery.backup(identity, service)

    override fun verifyBackup(
        identity: Long,
        service: ByteArray,
        backup: ByteArray,
        secret: ByteArray,
    ) = NativeRecovery.verifyBackup(identity, service, backup, secret)

    /**
     * The Long returned here is the same kind of value that deliver and closeRecovery take as
     * recovery.
     */
    override fun restoreReceiving(
        identity: Long,
        service: ByteArray,
        backup: ByteArray,
        secret: ByteArray,
        sourceDevice: ByteArray,
        expectedReceivingPublic: ByteArray,
    ): Long = NativeRecovery.restoreReceiving(
        identity,
        service,
        backup,
        secret,
        sourceDevice,
        expectedReceivingPublic,
    )

    override fun closeRecovery(recovery: Long) = NativeRecovery.closeRecovery(recovery)

    override fun deliver(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        item: NativeDeliveryInput,
        trust: NativeDocumentTrust,
        recovery: Long,
    ): Array<ByteArray> = NativeRecovery.deliver(identity, service, action, item, trust, recovery)

    /**
     * verifyDelivery takes the same identity, service, action, item and trust as deliver, plus the
     * packet and signature.
     */
    override fun verifyDelivery(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        item: NativeDeliveryInput,
        packet: ByteArray,
        signature: ByteArray,
        trust: NativeDocumentTrust,
    ): ByteArray = NativeRecovery.verifyDelivery(
        identity,
        service,
        action,
        item,
        packet,
        signature,
        trust,
    )

    /**
     * operation is a bare Int that is forwarded unchecked, just as purpose is in protectLocal.
     */
    override fun sign(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        operation: Int,
        payload: ByteArray,
        trust: NativeDocumentTrust,
    ): ByteArray = NativeRecovery.sign(identity, service, action, operation, payload, trust)
}
