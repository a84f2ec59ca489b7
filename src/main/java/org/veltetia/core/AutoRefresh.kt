/*
 * Repeatedly runs a suspend read on the given scope and publishes its progress as RefreshState
 * through state. The synchronized start, pause, resume and stop methods replace or cancel a single
 * job. That job loops on delay followed by tick, and tick returns the next delay, or null to end
 * the loop. A failure grows the wait exponentially, or follows a 429 Retry-After plus jitter. A
 * 401 or SessionExpiredException ends refreshing in SessionExpired until start is called again.
 */
package org.veltetia.core

import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AutoRefresh(
    private val scope: CoroutineScope,
    private val intervalMillis: Long,
    private val ready: () -> Boolean = { true },
    private val jitterMillis: (Long) -> Long = { maximum -> Random.nextLong(0, maximum / 5 + 1) },
    private val read: suspend () -> Unit
) {
    companion object {
        private const val MAX_SHIFT = 16
    }

    private val mutableState = MutableStateFlow<RefreshState>(RefreshState.Idle)
    val state: StateFlow<RefreshState> = mutableState
    // Held for the whole of read, so an overlapping tick skips its turn instead of starting a
    // second read.
    private val reading = Mutex()
    private var job: Job? = null
    private var started = false
    private var paused = false
    private var failures = 0
    private var backoffMillis = 0L

    init {
        require(intervalMillis > 0)
    }

    @Synchronized
    fun start(immediately: Boolean = false) {
        // Calling start while already running does nothing; otherwise it resets failures and
        // backoff, which also clears SessionExpired.
        if (started && !paused && job?.isActive == true) return
        started = true
        paused = false
        failures = 0
        backoffMillis = 0
        mutableState.value = RefreshState.Idle
        launch(if (immediately) 0 else intervalMillis)
    }

    @Synchronized
    fun pause() {
        if (!started || paused) return
        paused = true
        job?.cancel()
        job = null
        // SessionExpired is not replaced by Paused, so the expiry stays visible.
        if (mutableState.value != RefreshState.SessionExpired) mutableState.value = RefreshState.Paused
    }

    @Synchronized
    fun resume() {
        // An expired session cannot be resumed, only restarted; after failures, resume waits the
        // stored backoff before the first read.
        if (!started || !paused || mutableState.value == RefreshState.SessionExpired) return
        paused = false
        mutableState.value = if (failures > 0) RefreshState.Backoff(failures, backoffMillis, false)
        else RefreshState.Idle
        launch(if (failures > 0) backoffMillis else 0)
    }

    @Synchronized
    fun stop() {
        started = false
        paused = false
        failures = 0
        backoffMillis = 0
        job?.cancel()
        job = null
        mutableState.value = RefreshState.Idle
    }

    private fun launch(firstDelay: Long) {
        job?.cancel()
        job = scope.launch {
            var wait = firstDelay
            while (true) {
                delay(wait)
                wait = tick() ?: break
            }
        }
    }

    /** Devuelve la espera hasta la próxima lectura, o null si el refresco debe terminar. */
    internal suspend fun tick(): Long? {
        // When not ready, or when another read holds the mutex, tick simply waits one normal
        // interval.
        if (!ready() || !reading.tryLock()) return intervalMillis
        try {
            mutableState.value = RefreshState.Refreshing
            read()
            succeeded()
            return intervalMillis
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return failed(error)
        } finally {
            reading.unlock()
        }
    }

    @Synchronized
    private fun succeeded() {
        failures = 0
        backoffMillis = 0
        if (started && !paused) mutableState.value = RefreshState.Idle
    }

    @Synchronized
    private fun failed(error: Exception): Long? {
        val expired = error is SessionExpiredException ||
            (error as? HttpFailure)?.status == 401
        if (expired) {
            // If stop has already run, the loop ends quietly without publishing SessionExpired.
            if (!started) return null
            started = false
            failures = 0
            mutableState.value = RefreshState.SessionExpired
            return null
        }
        failures++
        val retryAfter = (error as? HttpFailure)
            ?.takeIf { failure -> failure.status == 429 }
            ?.retryAfterSeconds
            ?.times(1_000)
        // For example, Retry-After 30 gives 30,000 ms plus a default jitter between 0 and 6,000
        // ms.
        backoffMillis = retryAfter?.let { millis ->
            millis + jitterMillis(millis).coerceAtLeast(0)
        } ?: exponential(failures)
        if (started && !paused) {
            mutableState.value = RefreshState.Backoff(failures, backoffMillis, retryAfter != null)
        }
        return backoffMillis
    }

    // Doubles the interval once per failure, with the shift capped at 16 and the result capped at
    // the larger of the interval and 60 s; with 5,000 ms, one failure gives 10,000 ms, three give
    // 40,000 ms and four give 60,000 ms.
    private fun exponential(count: Int): Long {
        val cap = maxOf(intervalMillis, RefreshIntervals.MAX_BACKOFF_MILLIS)
        return minOf(intervalMillis shl count.coerceAtMost(MAX_SHIFT), cap)
    }
}
