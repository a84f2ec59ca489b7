/*
 * One access request this device has signed and still holds open: the native handle, the request
 * fields read from the signed request, the JSON body and action used to (re)send it, and the set
 * of persons whose contributions the handle has already received.
 */
package org.veltetia.core

internal class LocalOpening(
    val handle: Long,
    val id: String,
    val documentId: String,
    val version: Long,
    val expires: Long,
    val started: Long,
    val action: String,
    val body: ByteArray,
    val caseId: String,
    val intent: String,
    val cancellationAction: String,
) {
    /** Person ids whose contribution was already fed to the handle. */
    val received = mutableSetOf<String>()
}
