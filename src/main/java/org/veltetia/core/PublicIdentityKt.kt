/*
 * Byte offsets into one buffer, where each start ends the previous field.
 */
package org.veltetia.core

private const val PERSON_ID_START = 16

private const val DEVICE_ID_START = 32

private const val SIGNING_HASH_START = 48

private const val RECEIVING_KEY_START = 80

private const val RECEIVING_KEY_END = 112
