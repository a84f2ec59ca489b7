/*
 * Reads fixed byte ranges of an encoded identity into a signing-key hash and receiving key, after
 * checking its embedded person and device ids against the configuration.
 */
package org.veltetia.core

/*
 * Byte offsets into one buffer, where each start ends the previous field.
 */

private const val PERSON_ID_START = 16

private const val DEVICE_ID_START = 32

private const val SIGNING_HASH_START = 48

private const val RECEIVING_KEY_START = 80

private const val RECEIVING_KEY_END = 112

public class PublicIdentity(
    encoded: ByteArray,
    config: ProfileConfig,
) {
    public val signingKeyHash: String = Encoding.hex(encoded.copyOfRange(SIGNING_HASH_START, RECEIVING_KEY_START))
    public val receivingPublicKey: String = Encoding.base64(encoded.copyOfRange(RECEIVING_KEY_START, RECEIVING_KEY_END))

    init {
        // The encoded identity must belong to the configured person and device.
        val personId = encoded.copyOfRange(PERSON_ID_START, DEVICE_ID_START)
        val deviceId = encoded.copyOfRange(DEVICE_ID_START, SIGNING_HASH_START)
        // require throws IllegalArgumentException, so a mismatched identity is never constructed.
        require(personId.contentEquals(Encoding.hex(config.personId, 16)))
        require(deviceId.contentEquals(Encoding.hex(config.deviceId, 16)))
    }
}
