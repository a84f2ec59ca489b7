/*
 * Shared compile-time constants: two byte lengths and five integer codes.
 */
package org.veltetia.core

object RecoveryProtocol {
    const val BACKUP_BYTES: Int = 162
    const val DELIVERY_CONTEXT_BYTES: Int = 274
    /**
     * Codes run 1 to 5 and stay distinct.
     */
    const val ENROLLMENT_DECISION: Int = 1
    const val RECOVERY_GRANT: Int = 2
    const val DELIVERY_ACK: Int = 3
    const val BATCH_COMPLETE: Int = 4
    const val DEVICE_ACTIVATE: Int = 5
}
