/*
 * Turns Encoding.hex's IllegalArgumentException into false; other exceptions propagate.
 */
package org.veltetia.core

internal fun validHex(text: String, expectedBytes: Int): Boolean = try {
    Encoding.hex(text, expectedBytes)
    true
} catch (_: IllegalArgumentException) {
    false
}
