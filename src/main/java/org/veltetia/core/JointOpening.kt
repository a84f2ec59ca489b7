/*
 * Collects co-signer contributions for an access request until the joint quorum is met, then
 * rebuilds the key, decrypts the document and hands the file to the opened-file store. gather
 * feeds each new contribution to the native handle, then re-reads the access and checks progress.
 * open should receive the JointQuorum that gather returned. The LocalOpening's handle and received
 * set are mutable state shared by both calls.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

internal class JointOpening(
    private val http: DocumentHttp,
    private val repository: DocumentRepository,
    private val update: (((DocumentView) -> DocumentView) -> Unit),
    private val files: OpenedFiles,
    private val cryptography: DocumentCryptography,
    private val entropy: ClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared) {

    /**
     * Returns null after posting a progress message to the view if the quorum is not met. It can
     * be called again, because contributions already in local.received are skipped.
     */
    fun gather(local: LocalOpening, item: AccessItem, context: JsonObject): JointQuorum? {
        val initial = repository.trust(DocumentContexts.currentDevices(context))
        item.decisions.filter { decision -> decision.decision == "contributed" }.forEach { decision ->
            if (!local.received.contains(decision.personId)) {
                val response =
                        http.json("GET", "/access-requests/${item.id}/contributions/${decision.personId}")
                // A response whose person or device differs from the decision fails the require,
                // so a contribution is never credited to another signer.
                require(response.id("person_id") == decision.personId)
                require(response.id("device_id") == decision.deviceId)
                // Expected decoded size of a signed contribution
                val contribution =
                        Encoding.base64(response.text("signed_contribution"), SignatureProfiles.CONTRIBUTION_MAX_BYTES)
                val contributionTrust =
                        repository.atUse(context, initial)
                trace.measure(
                        TraceFlow.ABRIR,
                        DocumentTrace.RECEIVE,
                        DocumentTrace.HPKE_SIGNED,
                        DocumentTrace.HPKE_STANDARD,
                        { DocumentTrace.received(contribution) }) {
                            cryptography.receive(local.handle, contributionTrust, contribution)
                        }
                // A person is marked only after receive succeeds, so a failed contribution is
                // fetched again on the next call.
                local.received.add(decision.personId)
            }
        }
        val current =
                repository.access(item.documentId, item.version, item.intent)
        // The fresh access must keep the same case and permission revision as the context the
        // contributions were received under; otherwise require throws.
        require(current.id("case_id") == context.id("case_id") &&
            current.revision("permission_revision") == context.revision("permission_revision"))
        val trust =
                repository.trust(DocumentContexts.currentDevices(current))
        val progressTrust = repository.atUse(current, trust)
        val progress = cryptography.progress(local.handle, progressTrust)
        // Progress is read as three counts: index 1 holds clients and index 2 holds lawyers, and
        // index 0 is not read here.
        require(progress.size == 3)
        val clients = progress[1]
        val lawyers = progress[2]
        val threshold =
                current.number("threshold").toInt()
        // The quorum needs exactly one client and at least threshold lawyers. For example,
        // threshold 2 with counts 1 and 1 posts "cliente 1/1; abogados 1/2." and returns null.
        if (clients != 1 || lawyers < threshold) {
            update {
                it.copy(
                        message =
                                "Aportaciones: cliente $clients/1; abogados $lawyers/$threshold.")
            }
            return null
        }
        return JointQuorum(
                context = current,
                trust = trust,
                clients = clients,
                lawyers = lawyers,
                threshold = threshold)
    }

    fun open(local: LocalOpening, quorum: JointQuorum) {
        var decoded: DecodedFile? = null
        var nativeOpened = false
        // On failure, any decoded bytes are zeroed, and a native release is attempted for the open
        // intent. A release failure is added as suppressed, and the original error is rethrown.
        try {
            val openingTrust = repository.atUse(quorum.context, quorum.trust)
            val content =
                    trace.measure(
                            TraceFlow.ABRIR,
                            DocumentTrace.OPEN_JOINT,
                            DocumentTrace.JOINT_OPEN,
                            DocumentTrace.GCM_STANDARD,
                            { document -> DocumentTrace.openedJoint(quorum, local.received, local.intent, document) })
                    {
                        cryptography.open(local.handle, openingTrust)
                    }
            // This is set only once native decryption has succeeded, so the catch releases only
            // what was actually opened.
            nativeOpened = true
            val file = files.decode(content)
            decoded = file
            files.hold(LocalOpenedFile(
                    file.name,
                    file.mime,
                    file.bytes,
                    local.id,
                    entropy.action(),
                    local.expires,
                    local.documentId,
                    local.version,
                    local.caseId,
                    local.intent,
                    "joint"))
        } catch (error: Exception) {
            decoded?.bytes?.fill(0)
            if (nativeOpened && local.intent == "open") {
                runCatching { files.release(local.documentId, local.version) }.onFailure(error::addSuppressed)
            }
            throw error
        }
    }
}
