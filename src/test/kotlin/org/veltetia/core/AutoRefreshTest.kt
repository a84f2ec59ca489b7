/*
 * AutoRefresh on a virtual clock: a small dispatcher that also schedules delays, so reads happen
 * at exact virtual times. Covers start/pause/resume/stop, backoff, Retry-After and session expiry.
 */
@file:OptIn(InternalCoroutinesApi::class)

package org.veltetia.core

import java.util.PriorityQueue
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Runs tasks on the test thread in virtual-time order when advanced. */
private class VirtualClock : CoroutineDispatcher(), Delay {
    /**
     * A queued runnable: at is the virtual time it falls due, and order is a running sequence
     * number that breaks ties.
     */
    private class Task(val at: Long, val order: Long, val block: Runnable)

    var now = 0L
        private set
    private var order = 0L
    /**
     * Ordered by due time, then by order, so poll yields the earliest task and tasks due at the
     * same time run in the order they were queued.
     */
    private val tasks = PriorityQueue(compareBy<Task>({ it.at }, { it.order }))

    /**
     * Dispatching only queues the block at the current virtual time. Nothing runs until advanceTo,
     * so the test decides exactly when coroutines make progress.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        tasks += Task(now, order++, block)
    }

    /**
     * A delay becomes a task due timeMillis after now; at now 1,000, a delay of 2,000 is due at
     * 3,000. The resume is skipped once the continuation is no longer active.
     */
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        tasks += Task(now + timeMillis, order++, Runnable { if (continuation.isActive) continuation.resume(Unit) })
    }

    /**
     * Runs every task due at or before time, peeking again after each one so that due tasks queued
     * while running also run. now is set to each task's due time first, so clock.now read inside a
     * refresh is exact. Calling it with the current time only drains work already dispatched.
     */
    fun advanceTo(time: Long) {
        while (tasks.peek()?.let { it.at <= time } == true) {
            val task = tasks.poll()
            now = task.at
            task.block.run()
        }
        // The clock ends at the requested time even when no task was due, so delays started
        // afterwards count from there.
        now = time
    }
}

class AutoRefreshTest {
    private val clock = VirtualClock()
    /**
     * The clock is both dispatcher and delay source for everything launched in this scope; the Job
     * lets cancelScope cancel it all.
     */
    private val scope = CoroutineScope(clock + Job())
    private val reads = mutableListOf<Long>()
    /**
     * Scripted outcomes, taken one per read in order; a null entry is a successful read.
     */
    private val outcomes = ArrayDeque<Exception?>()
    private var ready = true

    /** Each read records its time and throws the next scripted failure, if any. */
    private fun refresh(interval: Long = 1_000, jitter: Long = 500) =
        AutoRefresh(scope, interval, { ready }, { jitter }) {
            // Records the virtual time of the read, then throws the next scripted failure. An
            // empty queue and a null entry both give a successful read.
            reads += clock.now
            outcomes.removeFirstOrNull()?.let { throw it }
        }

    @AfterTest
    fun cancelScope() = scope.cancel()

    @Test
    fun backsOffWaitsRetryAfterAndEndsInSessionExpired() {
        val refresh = refresh()
        // Traced with interval 1,000 and jitter 500. The 500 at 1,000 gives a 2,000 backoff, so
        // the next read is at 3,000. The 429 there waits 30,000 plus 500 of jitter, so the read
        // after it is at 33,500. That read succeeds and returns to Idle. The next read comes one
        // interval later at 34,500, where the 401 ends all reading.
        outcomes += listOf(HttpFailure(500), HttpFailure(429, retryAfterSeconds = 30), null, HttpFailure(401))
        refresh.start()
        clock.advanceTo(1_000)
        assertEquals(RefreshState.Backoff(1, 2_000, false), refresh.state.value)
        clock.advanceTo(3_000)
        assertEquals(RefreshState.Backoff(2, 30_500, true), refresh.state.value)
        clock.advanceTo(33_500)
        assertEquals(RefreshState.Idle, refresh.state.value)
        clock.advanceTo(100_000)
        assertEquals(listOf(1_000L, 3_000, 33_500, 34_500), reads)
        assertEquals(RefreshState.SessionExpired, refresh.state.value)
    }

    @Test
    fun nextDelayAfterEachFailure() {
        class Case(val failures: List<Exception?>, val delay: Long?, val state: RefreshState, val interval: Long = 1_000, val jitter: Long = 500)
        val server = HttpFailure(500)
        // The cases expect the following. Six failures stop at 60,000. A 100,000 interval gives
        // 100,000. A success between failures restarts the count at 1. Retry-After 30 with jitter
        // -5 gives exactly 30,000. A 429 without Retry-After, and a non-HTTP exception, back off
        // like a 500. An expired session gives no delay.
        val cases = listOf(
            Case(List(6) { server }, 60_000, RefreshState.Backoff(6, 60_000, false)),
            Case(listOf(server), 100_000, RefreshState.Backoff(1, 100_000, false), interval = 100_000),
            Case(listOf(server, server, null, server), 2_000, RefreshState.Backoff(1, 2_000, false)),
            Case(listOf(HttpFailure(429, retryAfterSeconds = 30)), 30_000, RefreshState.Backoff(1, 30_000, true), jitter = -5),
            Case(listOf(HttpFailure(429)), 2_000, RefreshState.Backoff(1, 2_000, false)),
            Case(listOf(IllegalStateException("x")), 2_000, RefreshState.Backoff(1, 2_000, false)),
            Case(listOf(SessionExpiredException()), null, RefreshState.SessionExpired),
        )
        for ((index, case) in cases.withIndex()) {
            // The outcome queue is shared across cases, so it is emptied before each case scripts
            // its own.
            outcomes.clear()
            outcomes += case.failures
            val refresh = refresh(case.interval, case.jitter)
            refresh.start() // the loop waits its first interval; ticks are driven here
            var delay: Long? = null
            // tick is called directly once per scripted outcome, keeping the last delay. The clock
            // never advances, so the started loop never reads on its own.
            runBlocking { repeat(case.failures.size) { delay = refresh.tick() } }
            assertEquals(case.delay, delay, "case $index")
            assertEquals(case.state, refresh.state.value, "case $index")
            refresh.stop()
        }
    }

    @Test
    fun startPauseResumeStop() {
        val refresh = refresh()
        refresh.start()
        clock.advanceTo(500)
        refresh.start() // already running: the schedule is kept
        outcomes += HttpFailure(500)
        clock.advanceTo(1_500)
        // Only one read, at 1,000. The second start at 500 did not move it to 1,500, and that read
        // took the failure queued at 500.
        assertEquals(listOf(1_000L), reads)

        refresh.pause()
        assertEquals(RefreshState.Paused, refresh.state.value)
        clock.advanceTo(10_000)
        refresh.resume() // after a failure: waits the stored backoff
        assertEquals(RefreshState.Backoff(1, 2_000, false), refresh.state.value)
        // Resumed at 10,000 with one stored failure, the read comes 2,000 later at 12,000; it
        // succeeds because the queue is empty.
        clock.advanceTo(12_500)
        refresh.pause()
        clock.advanceTo(13_000)
        refresh.resume() // no failures: reads at once
        // Advancing to the current time runs the read dispatched by resume without moving the
        // clock.
        clock.advanceTo(13_000)
        assertEquals(listOf(1_000L, 12_000, 13_000), reads)

        refresh.stop()
        refresh.resume() // stopped: nothing to resume
        clock.advanceTo(20_000)
        assertEquals(RefreshState.Idle, refresh.state.value)
        assertEquals(3, reads.size)

        // While ready is false the immediate start reads nothing. The first read after ready turns
        // true at 21,500 lands at 22,000.
        ready = false
        refresh.start(immediately = true)
        clock.advanceTo(21_500)
        ready = true
        outcomes += HttpFailure(401)
        clock.advanceTo(30_000)
        assertEquals(listOf(22_000L), reads.drop(3))
        // Pausing and resuming after the 401 keeps SessionExpired and adds no read.
        refresh.pause()
        refresh.resume()
        clock.advanceTo(40_000)
        assertEquals(RefreshState.SessionExpired, refresh.state.value)
        assertEquals(4, reads.size)

        refresh.start(immediately = true) // a new start clears the expiry
        clock.advanceTo(40_000)
        assertEquals(RefreshState.Idle, refresh.state.value)
        assertEquals(listOf(40_000L), reads.drop(4))
    }
}
