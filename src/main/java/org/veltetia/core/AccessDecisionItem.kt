/*
 * Records one person-and-device decision on an access request.
 */
package org.veltetia.core

data class AccessDecisionItem(
    val personId: String,
    val deviceId: String,
    val decision: String
)
