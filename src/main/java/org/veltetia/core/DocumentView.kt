/*
 * Holds one immutable snapshot of a document screen: case, recipient, document and request lists,
 * current selections, pending flags, permission flags and a status message.
 */
package org.veltetia.core

/**
 * Every field has a default, so DocumentView() means nothing loaded and every can-flag false;
 * updates go through copy(), which keeps the fields not named.
 */
data class DocumentView(
    val cases: List<CaseItem> = emptyList(),
    val selectedCase: CaseItem? = null,
    val recipients: List<RecipientChoice> = emptyList(),
    val documents: List<DocumentItem> = emptyList(),
    val requests: List<AccessItem> = emptyList(),
    val selectedRequest: AccessItem? = null,
    val pendingRequestId: String? = null,
    val uploadPending: Boolean = false,
    val opened: OpenedFileInfo? = null,
    val canOpen: Boolean = false,
    val canContribute: Boolean = false,
    val canDecline: Boolean = false,
    val canRotateOpened: Boolean = false,
    val signature: VersionSignatureInfo? = null,
    val openedVersion: OpenedVersion? = null,
    val endorsement: EndorsementStatus? = null,
    val modeWarning: String? = null,
    val pendingEndorsements: Int = 0,
    val endorsementAlarms: List<EndorsementAlarm> = emptyList(),
    val message: String = "Inicie una sesión normal para consultar documentos."
)
