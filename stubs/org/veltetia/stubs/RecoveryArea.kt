/*
 * Stands in for the service, recovery part: recoveries, delivery batches and their items, replacement and recovery enrollments, activation.
 */
package org.veltetia.stubs

class RecoveryArea(private val service: StandInService) {
    fun routes(table: RouteTable) {
    }
}
