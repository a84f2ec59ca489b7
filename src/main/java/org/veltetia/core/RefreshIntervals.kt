/*
 * Fixed refresh timings in milliseconds: fast polling, list polling, backoff ceiling.
 */
package org.veltetia.core

object RefreshIntervals {
  const val FAST_MILLIS = 5_000L
  const val LIST_MILLIS = 20_000L
  const val MAX_BACKOFF_MILLIS = 60_000L
}
