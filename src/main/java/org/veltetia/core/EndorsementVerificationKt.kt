/*
 * Sizes for endorsement verification: a 32-byte commit and a 4-byte status.
 */
@file:JvmName("EndorsementVerificationKt")

package org.veltetia.core

private const val COMMIT_BYTES = 32

private const val STATUS_BYTES = 4
