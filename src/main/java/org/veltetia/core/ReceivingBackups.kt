/*
 * Handles the life of a receiving backup through a RecoveryRepository. create hands a new backup
 * and its secret to the caller. verify checks a backup the user keeps, and restore opens a
 * recovery handle for a disabled source device under a recovery grant. Open handles are kept per
 * source until clearRestored or clear closes them. Every path zeroes the byte arrays it takes in
 * or makes, whether it succeeds or throws.
 */
package org.veltetia.core

/*
 * Expected byte sizes of a receiving backup and of its secret.
 */

private const val BACKUP_BYTES = 162

private const val BACKUP_SECRET_BYTES = 32

class ReceivingBackups(
    private val repository: RecoveryRepository
) {
    /**
     * Maps a source device id to its open recovery handle, with at most one handle per source.
     */
    private val restored = mutableMapOf<String, Long>()

    /**
     * Set to true only when verifyBackup returns without throwing, and reset by create, verify and
     * clear.
     */
    var verified = false
        private set

    val sources: List<String>
        get() = restored.keys.sorted()

    fun create(export: (ByteArray, ByteArray) -> Unit) {
        verified = false
        repository.trust()
        val result = repository.cryptography.backup(repository.identity, repository.service)
        try {
            // Nothing is exported unless the result is exactly a 162-byte backup and a 32-byte
            // secret.
            require(result.size == 2 && result[0].size == BACKUP_BYTES && result[1].size == BACKUP_SECRET_BYTES)
            export(result[0], result[1])
        } finally {
            // Wipe the backup and its secret once handed over.
            result.forEach { it.fill(0) }
        }
    }

    fun verify(backup: ByteArray, secret: ByteArray, separateCustody: Boolean) {
        verified = false
        try {
            require(separateCustody) { "Confirme que el respaldo y su secreto se custodian por separado." }
            repository.trust()
            repository.cryptography.verifyBackup(repository.identity, repository.service, backup, secret)
            verified = true
        } finally {
            backup.fill(0)
            secret.fill(0)
        }
    }

    fun restore(
        sourceDeviceId: String,
        backup: ByteArray,
        secret: ByteArray,
        grant: RecoveryInfo
    ) {
        try {
            require(
                grant.targetDeviceId == repository.config.deviceId &&
                    grant.expiresAt > repository.clock.seconds() &&
                    grant.state in listOf("pending", "ready") &&
                    sourceDeviceId in grant.sourceDeviceIds
            )
            val source = repository.device(sourceDeviceId)
            require(source.id("person_id") == repository.config.personId)
            require(source.text("state") == "disabled") { "La fuente debe estar inhabilitada por la recuperación." }
            repository.trust()
            // Expiry is checked again after trust(), so a grant that lapses during that call is
            // refused.
            require(grant.expiresAt > repository.clock.seconds())
            val key = source.objectAt("certificates").text("receiving_public_key").let { Encoding.base64(it, 32) }
            val handle = repository.cryptography.restoreReceiving(
                repository.identity,
                repository.service,
                backup,
                secret,
                Encoding.hex(sourceDeviceId, 16),
                key
            )
            // Close the handle previously restored for the same source, if any.
            restored.put(sourceDeviceId, handle)?.let(repository.cryptography::closeRecovery)
        } finally {
            backup.fill(0)
            secret.fill(0)
        }
    }

    /**
     * Throws if restore has not yet succeeded for this source.
     */
    fun handle(sourceDeviceId: String): Long {
        return restored[sourceDeviceId]
            ?: error("Restaure temporalmente el respaldo receptor de la fuente.")
    }

    /**
     * Closes every handle before dropping them, so none stays open.
     */
    fun clearRestored() {
        restored.values.forEach(repository.cryptography::closeRecovery)
        restored.clear()
    }

    fun clear() {
        clearRestored()
        verified = false
    }
}
