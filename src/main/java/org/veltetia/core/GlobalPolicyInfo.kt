/*
 * Immutable value grouping a minimum threshold, lawyer limit and revision number.
 */
package org.veltetia.core

data class GlobalPolicyInfo(val minThreshold: Int, val maxLawyers: Int, val revision: Long)
