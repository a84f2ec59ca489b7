/*
 * A delivery store that accepts nothing: every put throws, and every read finds no record.
 */
package org.veltetia.core

object UnavailableDeliveryStore : DurableDeliveryStore {
    override fun put(itemId: String, record: ByteArray) =
        error("No hay almacenamiento durable configurado para aceptar esta entrega.")

    override fun read(itemId: String): ByteArray? = null
}
