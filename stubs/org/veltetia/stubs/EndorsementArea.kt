/*
 * Stands in for the service, endorsement part: endorsement listings of a version and the endorsements signed over it.
 */
package org.veltetia.stubs

class EndorsementArea(private val service: StandInService) {
    fun routes(table: RouteTable) {
    }
}
