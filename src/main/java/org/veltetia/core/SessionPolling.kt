/*
 * Suspend helpers on SessionController that refresh enrollment, recovery and document data. Every
 * read except pollEnrollment goes through sessionRead, which runs documentAuthorization before the
 * read and turns failures into published messages and exceptions. All reads run inside background,
 * which moves to the controller's dispatcher in a NonCancellable context and holds gate while
 * reading. If closing is set or gate is already held, the read is skipped silently, so reads never
 * overlap.
 */
package org.veltetia.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

const val SESSION_EXPIRED_MESSAGE = "La sesión de 15 minutos venció. Inicie sesión nuevamente."

/**
 * True only when neither locked nor busy, and scope is null or exactly "normal".
 */
val ClientView.allowsAutoRefresh: Boolean
    get() = !locked && !busy && scope.let { it == null || it == "normal" }

suspend fun SessionController.pollEnrollment() = background {
    enrollment.poll()
    publish(state.value.message)
}

suspend fun SessionController.pollApprovals() {
    sessionRead { recoveryWorkflow.pollApprovals() }
}

/**
 * Returns null when background skips the read because closing is set or gate is held.
 */
suspend fun SessionController.listPendingEnrollments(personId: String? = null, cursor: String? = null): PendingEnrollmentPage? {
    var page: PendingEnrollmentPage? = null
    sessionRead { page = recoveryWorkflow.pendingEnrollments(personId, cursor) }
    return page
}

suspend fun SessionController.pollDevices() {
    sessionRead { recoveryWorkflow.pollDevices() }
}

suspend fun SessionController.pollCases() {
    sessionRead { documentWorkflow.keepingMessage(documentWorkflow::listCases) }
}

suspend fun SessionController.pollDocuments() {
    sessionRead { documentWorkflow.keepingMessage(documentWorkflow::refreshDocuments) }
}

suspend fun SessionController.pollAccess() {
    sessionRead { documentWorkflow.keepingMessage(documentWorkflow::pollAccess) }
}

suspend fun SessionController.pollAccessRequests() {
    sessionRead { documentWorkflow.keepingMessage(documentWorkflow::listAccessRequests) }
}

suspend fun SessionController.pollEndorsements(documentId: String, version: Long) {
    sessionRead { documentWorkflow.endorsements.refresh(documentId, version) }
}

private suspend fun SessionController.sessionRead(read: () -> Unit) = background {
    val signedIn = state.value.authenticated
    try {
        documentAuthorization()
        read()
    } catch (failure: Exception) {
        // A 401 clears the session before publishing, so the published message reflects the
        // cleared state; the original HttpFailure is then rethrown.
        if (failure is HttpFailure && failure.status == 401) {
            clearSession()
            publish(state.value.message)
            throw failure
        }
        publish(state.value.message)
        // Other failures rethrow unchanged while still authenticated; otherwise the expiry message
        // appears only if the user was signed in before the read.
        if (state.value.authenticated) throw failure
        if (signedIn) publish(SESSION_EXPIRED_MESSAGE)
        throw SessionExpiredException()
    }
}

/**
 * NonCancellable lets the read and the unlock finish even if the caller is cancelled.
 */
suspend fun SessionController.background(read: () -> Unit) = withContext(NonCancellable + dispatcher) {
    if (!closing.get() && gate.tryLock()) try {
        // closing is checked again after the lock is acquired, since it may have been set in
        // between.
        if (!closing.get()) read()
    } finally {
        gate.unlock()
    }
}
