/*
 * Stands in for the service, people part: registered people, their devices, pending enrollments
 * for the administrators, enrollment decisions, revocations and their operations.
 */
package org.veltetia.stubs

class PeopleArea(private val service: StandInService) {
    fun routes(table: RouteTable) {
    }
}
