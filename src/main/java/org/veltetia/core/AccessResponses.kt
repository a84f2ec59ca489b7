/*
 * Builds an AccessItem from a JSON access-request record and requires it to agree with the base64
 * signed request in the same record. item reads the fields and checks state and intent. It then
 * compares fixed byte ranges of the decoded request with the JSON ids, version and times. Any
 * mismatch throws IllegalArgumentException.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

internal object AccessResponses {
    fun item(json: JsonObject): AccessItem {
        val item = AccessItem(
            id(json, "request_id"),
            id(json, "document_id"),
            revision(json, "version"),
            id(json, "requester_person_id"),
            id(json, "requester_device_id"),
            text(json, "state"),
            number(json, "expires_at"),
            text(json, "intent"),
            items(json, "decisions").map {
                AccessDecisionItem(
                    id(it, "person_id"),
                    id(it, "device_id"),
                    text(it, "decision")
                )
            }
        )
        require(item.state in listOf("pending", "completed", "canceled", "expired"))
        require(item.intent in listOf("open", "rotate"))
        // The decoded request must pass the prefix and size checks before its fixed offsets are
        // read; the profile that requestProfile returns is not used here.
        val request = Encoding.base64(text(json, "signed_request"), SignatureProfiles.ACCESS_REQUEST_V2_BYTES)
        requestProfile(request)
        require(Encoding.hex(request.copyOfRange(15, 31)) == item.documentId)
        require(Encoding.int64(request, 31) == item.version)
        require(Encoding.hex(request.copyOfRange(89, 105)) == item.requesterPersonId)
        require(Encoding.hex(request.copyOfRange(105, 121)) == item.requesterDeviceId)
        require(Encoding.hex(request.copyOfRange(185, 201)) == item.id)
        require(Encoding.int64(request, REQUEST_EXPIRES) == item.expiresAt)
        // created_at is read only for this check and is not kept on the item.
        require(Encoding.int64(request, REQUEST_CREATED) == number(json, "created_at"))
        return item
    }

    fun requestProfile(wire: ByteArray): Int {
        require(wire.size >= SIGNED_REQUEST_PREFIX.size)
        // Byte 13 carries the signature profile and is not part of the fixed prefix
        for (index in SIGNED_REQUEST_PREFIX.indices) {
            require(index == REQUEST_PROFILE_OFFSET || wire[index] == SIGNED_REQUEST_PREFIX[index])
        }
        val profile = wire[REQUEST_PROFILE_OFFSET].toInt()
        // The allowed total length depends on the profile byte.
        require(SignatureProfiles.accessRequestSizeValid(profile, wire.size))
        return profile
    }
}
