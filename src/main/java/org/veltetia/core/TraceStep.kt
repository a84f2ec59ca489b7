/*
 * Holds one trace step: flow, primitive, optional standard, status, fields and optional duration.
 */
package org.veltetia.core

data class TraceStep(
    val id: Long,
    val flow: TraceFlow,
    val title: String,
    val primitive: String,
    val standard: String?,
    val status: TraceStatus,
    val fields: List<TraceField>,
    val durationMicros: Long?,
)
