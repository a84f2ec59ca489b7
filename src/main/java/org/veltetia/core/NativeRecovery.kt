/*
 * Declares native backup, restore, delivery and signing functions through JNI, with the same
 * NativeBridge initialization as NativeDocuments. restoreReceiving returns a Long that
 * closeRecovery accepts and that deliver can take as its recovery argument. Kotlin callers that
 * omit that argument pass 0L.
 */
package org.veltetia.core

object NativeRecovery {
    init {
        // Carga la biblioteca nativa antes de cualquier llamada
        NativeBridge
    }

    external fun hash(bytes: ByteArray): ByteArray

    external fun backup(identity: Long, service: ByteArray): Array<ByteArray>

    external fun verifyBackup(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray)

    external fun restoreReceiving(
        identity: Long,
        service: ByteArray,
        backup: ByteArray,
        secret: ByteArray,
        sourceDevice: ByteArray,
        expectedReceivingPublic: ByteArray,
    ): Long

    external fun closeRecovery(recovery: Long)

    external fun deliver(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        item: NativeDeliveryInput,
        trust: NativeDocumentTrust,
        recovery: Long = 0L,
    ): Array<ByteArray>

    external fun verifyDelivery(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        item: NativeDeliveryInput,
        packet: ByteArray,
        signature: ByteArray,
        trust: NativeDocumentTrust,
    ): ByteArray

    external fun sign(
        identity: Long,
        service: ByteArray,
        action: ByteArray,
        operation: Int,
        payload: ByteArray,
        trust: NativeDocumentTrust,
    ): ByteArray

    /**
     * Because these are const val, their values are inlined into Kotlin callers at compile time,
     * so changing one requires recompiling the code that uses it.
     */
    const val BACKUP_BYTES = 162
    const val DELIVERY_CONTEXT_BYTES = 274
    const val ENROLLMENT_DECISION = 1
    const val RECOVERY_GRANT = 2
    const val DELIVERY_ACK = 3
    const val BATCH_COMPLETE = 4
    const val DEVICE_ACTIVATE = 5
}
