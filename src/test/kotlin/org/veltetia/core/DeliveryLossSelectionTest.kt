/*
 * Loss selection for a delivery batch: which items may be declared lost, and how a selection is
 * reconciled with the batch's current items.
 */
package org.veltetia.core

import kotlin.test.Test
import kotlin.test.assertEquals

class DeliveryLossSelectionTest {
    private fun item(id: String, state: String) =
        DeliveryItemInfo(id, "b1", "d1", 1, null, "t1", state, "client", 1, "h", "k")

    @Test
    fun reconcileKeepsOnlyDeclarableSelectedItems() {
        val items = listOf(item("a", "eligible"), item("b", "delivered"), item("c", "accepted"), item("d", "unavailable"))
        assertEquals(setOf("a", "b"), DeliveryLossSelection.reconcile(setOf("a", "b", "c", "z"), items))
    }

    @Test
    fun onlyEligibleDeliveredOrUnavailableItemsMayBeDeclared() {
        val cases = mapOf(
            "eligible" to true, "delivered" to true, "unavailable" to true,
            "accepted" to false, "lost" to false, "pending" to false, "Delivered" to false, "" to false,
        )
        for ((state, expected) in cases) {
            assertEquals(expected, DeliveryLossSelection.canDeclare(item("a", state)), state)
        }
    }
}
