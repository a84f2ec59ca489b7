/*
 * Bounds that HttpFailure applies to problem bodies, problem codes and Retry-After values.
 */
@file:JvmName("HttpFailureKt")

package org.veltetia.core

internal const val PROBLEM_MAX_BYTES = 4096

internal val PROBLEM_CODE = Regex("[a-z_]{1,64}")

internal val RETRY_AFTER = Regex("[0-9]{1,4}")

internal const val RETRY_AFTER_MAX_SECONDS = 3600L
