/*
 * Input for creating a case: no id, revision or archived flag, and a manager is required.
 */
package org.veltetia.core

data class CaseDraft(
    val code: String,
    val clientPersonId: String,
    val lawyerPersonIds: List<String>,
    val managerPersonId: String,
    val threshold: Int,
    val sharingMode: String
)
