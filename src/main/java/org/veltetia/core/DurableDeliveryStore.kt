/*
 * Durable store for accepted delivery records, keyed by item id and supplied by the library's
 * caller. put overwrites any earlier record; read returns null when there is none. The caller zeroes
 * the arrays it passes and receives, so an implementation keeps its own copy and returns a fresh one.
 */
package org.veltetia.core

interface DurableDeliveryStore {
    fun put(itemId: String, record: ByteArray)

    fun read(itemId: String): ByteArray?
}
