/*
 * Holds one request's profile, threshold, lawyer count, temporaryPublic bytes and lifetime in
 * seconds.
 */
package org.veltetia.core

class RequestView(
  val profile: Int,
  val threshold: Int,
  val lawyers: Int,
  val temporaryPublic: ByteArray,
  val lifetimeSeconds: Long
)
