/*
 * Keeps the client's public state in memory and writes each replacement through the persist
 * callback. save throws before persisting if the trust floor check fails, and adopts the full
 * state only after persisting succeeds. On failure it still advances trust and recovery, then
 * rethrows.
 */
package org.veltetia.core

class PersistentClientState(
    initial: PublicClientState,
    private val persist: (PublicClientState) -> Unit,
) {
    var value = initial
        private set

    fun save(next: PublicClientState) {
        val previousFloor = value.trust
        val nextFloor = next.trust
        // The trust floor may only move forward under the same authority.
        require(previousFloor == null || (
            nextFloor != null &&
                nextFloor.authority == previousFloor.authority &&
                nextFloor.number.toULong() >= previousFloor.number.toULong() &&
                nextFloor.observedAt >= previousFloor.observedAt
            )
        )

        try {
            persist(next)
            value = next
        } catch (failure: Exception) {
            // Keep the newer trust floor and recovery in memory even if persisting failed.
            value = value.copy(
                trust = nextFloor,
                recovery = next.recovery,
            )
            throw failure
        }
    }
}
