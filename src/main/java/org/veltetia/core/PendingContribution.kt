/*
 * Pairs an action string with its raw body bytes, visible only here.
 */
package org.veltetia.core

internal data class PendingContribution(val action: String, val body: ByteArray) {
}
