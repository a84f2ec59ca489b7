/*
 * Seconds are epoch milliseconds divided by 1000 and truncated; monotonic time comes from
 * nanoTime.
 */
package org.veltetia.core

/** Reloj del sistema. */
object SystemClientClock : ClientClock {
    override fun seconds() = System.currentTimeMillis() / 1000
    override fun monotonicNanos() = System.nanoTime()
}
