/*
 * Holds a case draft together with its case id and action.
 */
package org.veltetia.core

internal class PendingCase(
    val draft: CaseDraft,
    val caseId: String,
    val action: String,
) {
}
