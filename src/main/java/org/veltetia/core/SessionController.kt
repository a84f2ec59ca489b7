/*
 * Defines a file-private constant of 500 milliseconds, named for expiry checks.
 */
package org.veltetia.core

private const val EXPIRY_CHECK_MILLIS = 500L
