/*
 * A case with a revision counter and an archived flag; sharingMode defaults to "joint" and
 * managerPersonId defaults to null when none is given.
 */
package org.veltetia.core

data class CaseItem(
    val id: String,
    val code: String,
    val revision: Long,
    val clientPersonId: String,
    val lawyerPersonIds: List<String>,
    val threshold: Int,
    val archived: Boolean,
    val sharingMode: String = "joint",
    val managerPersonId: String? = null
)
