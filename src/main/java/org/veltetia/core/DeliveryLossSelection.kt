/*
 * Only items in state eligible, delivered or unavailable may be declared lost.
 */
package org.veltetia.core

object DeliveryLossSelection {
    fun canDeclare(item: DeliveryItemInfo): Boolean = item.state in listOf("eligible", "delivered", "unavailable")

    /**
     * Drops selected ids that match no declarable item; selecting {a, b} when only a is delivered
     * yields {a}.
     */
    fun reconcile(selected: Set<String>, items: List<DeliveryItemInfo>): Set<String> {
        val available = items.filter { canDeclare(it) }.map { it.id }.toSet()
        return selected.intersect(available)
    }
}
