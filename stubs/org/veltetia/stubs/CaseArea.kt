/*
 * Stands in for the service, cases part: the stored cases and GET /cases, their listing in pages
 * for a session of normal scope. The store starts empty.
 */
package org.veltetia.stubs

import kotlinx.serialization.json.JsonObject

class CaseArea(private val service: StandInService) {
    /** Stored cases by id, each as the JSON object the listing returns. */
    val cases = linkedMapOf<String, JsonObject>()

    fun routes(table: RouteTable) {
        table.add("GET", "/cases") { call ->
            service.identity.session(call)
            page(cases.values.toList(), call)
        }
    }
}
