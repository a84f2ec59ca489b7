/*
 * Exposes endorsement and case-administration actions as suspend extensions on SessionController,
 * each handing a single call on a workflow object to a wrapper. Endorsement actions run through
 * documentOperation. Case actions run through caseOperation, which nests the action inside
 * operation and checks authorization before and after it. On failure, caseOperation clears the
 * session for an HTTP 401, reports the error to caseAdministration, and rethrows it.
 */
package org.veltetia.core

internal suspend fun SessionController.signOpenedVersion() = documentOperation { documentWorkflow.endorsements.signOpened() }

internal suspend fun SessionController.refreshEndorsements(documentId: String, version: Long) = documentOperation {
    documentWorkflow.endorsements.refresh(documentId, version)
}

internal suspend fun SessionController.retryPendingEndorsements() =
    documentOperation { documentWorkflow.endorsements.submitPending() }

internal suspend fun SessionController.exportEndorsementEvidence(write: (Map<String, ByteArray>) -> Unit) =
    documentOperation { documentWorkflow.endorsements.exportEvidence(write) }

internal suspend fun SessionController.refreshCaseAdministration() = caseOperation { caseAdministration.refresh() }

internal suspend fun SessionController.createCase(draft: CaseDraft) =
    caseOperation { caseAdministration.createCase(draft) }

internal suspend fun SessionController.updateCasePolicy(original: CaseItem, draft: CaseDraft) =
    caseOperation { caseAdministration.updatePolicy(original, draft) }

internal suspend fun SessionController.updateGlobalPolicy(minThreshold: Int, maxLawyers: Int) =
    caseOperation { caseAdministration.updateGlobalPolicy(minThreshold, maxLawyers) }

// Runs a case action between two authorization checks; a 401 drops the session before the failure is reported.
private suspend fun SessionController.caseOperation(action: () -> Unit) = operation {
    // The second authorization check runs only if action returns normally, and a failure in either
    // check takes the same catch path as one from the action.
    try { documentAuthorization(); action(); documentAuthorization() }
    catch (failure: Exception) {
        if (failure is HttpFailure && failure.status == 401) clearSession()
        // Reporting happens after any clearSession call, and rethrowing keeps the original
        // exception visible to the caller.
        caseAdministration.failure(failure); throw failure
    }
}
