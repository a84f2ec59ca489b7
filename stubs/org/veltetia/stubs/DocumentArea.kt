/*
 * Stands in for the service, documents part: encryption contexts, documents and their versions,
 * sealed uploads with their receipts, verification contexts and envelopes.
 */
package org.veltetia.stubs

class DocumentArea(private val service: StandInService) {
    fun routes(table: RouteTable) {
    }
}
