/*
 * Reads object lists, identifiers and revisions from JSON context objects, and fixes the byte
 * sizes and offsets of trust records and manifests.
 */
@file:JvmName("DocumentContextsKt")

package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Size of a trust record. */
private const val TRUST_RECORD_BYTES = 96

/** Offset of the signing-key hash inside a trust record. */
private const val SIGNING_KEY_HASH_OFFSET = 32

/**
 * Together with the offset, the signing-key hash spans bytes 32 to 63 of a 96-byte trust record.
 */
private const val SIGNING_KEY_HASH_BYTES = 32

/** Size of the SDMF manifest header. */
private const val MANIFEST_HEADER_BYTES = 129

/** Size of one recipient record in the manifest. */
private const val MANIFEST_RECIPIENT_BYTES = 98

/** Fixed prefix of an SDMF envelope manifest, starting with the magic "SDMF". */
internal val MANIFEST_PREFIX = byteArrayOf(
    0x53, 0x44, 0x4d, 0x46, 1, 4, 0, 0, 0x20, 0, 1, 0, 2, 1, 1,
)

/** Offset of the profile byte in the SDMF manifest. */
private const val MANIFEST_PROFILE_OFFSET = 13

/** Offset of the sharing mode byte in the SDMF manifest. */
private const val MANIFEST_SHARING_OFFSET = 14

/** The objects of the array stored under [key]. */
fun JsonObject.items(key: String): List<JsonObject> =
    getValue(key).jsonArray.map { it.jsonObject }

/**
 * also returns the text unchanged; the result of Encoding.hex is discarded.
 */
fun JsonObject.id(key: String): String = text(key).also { Encoding.hex(it, 16) }

/** Parse a canonical positive decimal revision. */
fun JsonObject.revision(key: String): Long {
    val value = text(key)
    // Allows 1 to 19 digits with no leading zero, so "0" and "042" are rejected.
    require(value.matches(Regex("[1-9][0-9]{0,18}")))
    // A 19-digit value above Long.MAX_VALUE, such as 9999999999999999999, makes toLong throw
    // NumberFormatException.
    return value.toLong().also { require(it > 0) }
}
