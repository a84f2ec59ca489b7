/*
 * Tracks one case change whose patch and put steps are marked done separately.
 */
package org.veltetia.core

internal class PendingCaseChange(
    val caseId: String,
    val draft: CaseDraft,
    val case: CaseItem,
    val policyRevision: Long,
    val patchAction: String,
    val putAction: String,
) {
    var patchRevision: Long? = null
    var patchDone = false
    var putDone = false
}
