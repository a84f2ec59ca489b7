/*
 * Supplies wall-clock seconds and a monotonic nanosecond counter to the client.
 */
package org.veltetia.core

interface ClientClock {
    fun seconds(): Long
    fun monotonicNanos(): Long
}
