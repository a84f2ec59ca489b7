/*
 * Stands in for the service, access part: access contexts, access requests, contributions, decisions, completion and cancellation.
 */
package org.veltetia.stubs

class AccessArea(private val service: StandInService) {
    fun routes(table: RouteTable) {
    }
}
