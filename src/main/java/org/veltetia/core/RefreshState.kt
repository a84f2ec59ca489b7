/*
 * Refresh loop states; only Backoff carries data: failure count, delay and rate-limit flag.
 */
package org.veltetia.core

sealed interface RefreshState {
  data object Idle : RefreshState
  data object Refreshing : RefreshState
  data class Backoff(val failures: Int, val delayMillis: Long, val rateLimited: Boolean) :
    RefreshState
  data object SessionExpired : RefreshState
  data object Paused : RefreshState
}
