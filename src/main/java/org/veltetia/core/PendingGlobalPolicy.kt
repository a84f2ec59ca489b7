/*
 * Carries a pending global policy change: thresholds, revision and action.
 */
package org.veltetia.core

internal class PendingGlobalPolicy(
    val minThreshold: Int,
    val maxLawyers: Int,
    val revision: Long,
    val action: String,
)
