/*
 * Lists the three ways a trace step can end: done, waiting or failed.
 */
package org.veltetia.core

/** How a [TraceStep] ended. */
public enum class TraceStatus {
    DONE,

    WAITING,

    FAILED,
}
