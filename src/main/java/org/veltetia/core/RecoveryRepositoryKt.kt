/*
 * Limits and the path pattern that RecoveryRepository enforces on persisted recovery progress and
 * on mutation requests.
 */
package org.veltetia.core

internal val MUTATION_PATH = Regex("/(delivery-batches(?:/[0-9a-f]{32}(?:/(?:completion|cancellation|items/[0-9a-f]{32}(?:/acknowledgment)?))?)?|recoveries|enrollments/[0-9a-f]{32}/(?:decision|activation)|devices/[0-9a-f]{32}/revocations)")

internal const val MAX_COMPLETED_BATCHES = 4_096

internal const val MAX_PENDING_BODY_CHARS = 512 * 1_024
