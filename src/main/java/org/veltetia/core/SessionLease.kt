/*
 * Holds a short-lived bearer token and decides when it may still be used. parse checks the server
 * reply against the profile and clock before building a lease, and each failed check in valid
 * closes the lease, zeroing the token. revokeRemotely asks the server to delete the session and
 * closes the lease whatever the result.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

class SessionLease private constructor(private val token: ByteArray, val scope: String, val expiresAt: Long, private val start: Long, private val duration: Long, private var lastWall: Long) {
    private var closed = false
    // Checks both the wall clock (never going backwards) and the monotonic clock against the lease lifetime.
    fun valid(clock: ClientClock): Boolean {
        val wall = clock.seconds(); val elapsed = clock.monotonicNanos() - start
        // For example, with a duration of 600 seconds the lease fails once 600e9 ns have passed
        // since start.
        val valid = !closed && wall >= lastWall && wall < expiresAt && elapsed in 0 until duration
        // lastWall only advances, so a wall clock set back later fails the check.
        lastWall = maxOf(lastWall, wall)
        if (!valid) close()
        return valid
    }
    fun authorization(): String { check(!closed); return "Bearer ${Encoding.base64(token)}" }
    fun close() { token.fill(0); closed = true }
    fun revokeRemotely(config: ProfileConfig, transport: HttpTransport, clock: ClientClock): Boolean {
        return try {
            if (!valid(clock)) return true
            val response = transport.request("DELETE", "${config.apiUrl.trimEnd('/')}/api/v1/auth/session", mapOf("Authorization" to authorization()), null)
            response.body.fill(0)
            // A 401 counts as success along with any 2xx status.
            response.status in 200..299 || response.status == 401
        } catch (_: Exception) { false } finally { close() }
    }
    companion object {
        fun parse(reply: JsonObject, config: ProfileConfig, clock: ClientClock): SessionLease {
            require(text(reply, "token_type") == "Bearer")
            val session = objectAt(reply, "session")
            require(text(session, "person_id") == config.personId && text(session, "device_id") == config.deviceId)
            val scope = text(session, "scope"); require(scope in listOf("normal", "provisioning"))
            val created = number(session, "created_at"); val expires = number(session, "expires_at"); val now = clock.seconds()
            // The lifetime must be exactly 900 seconds.
            require(created in 1..4_102_444_799 && expires - created == 900L)
            require(now in created until expires) { "Reloj fuera del período de sesión." }
            val token = Encoding.base64(text(reply, "token"), 32)
            return try {
                require(token.size == 32)
                // The duration covers only the time that remains. For example, created 1000, now
                // 1300 and expires 1900 give 600 seconds, stored as nanoseconds.
                SessionLease(token, scope, expires, clock.monotonicNanos(), (expires - now) * 1_000_000_000, now)
            } catch (failure: Throwable) { token.fill(0); throw failure }
        }
    }
}
