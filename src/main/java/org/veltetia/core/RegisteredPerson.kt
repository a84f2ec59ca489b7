/*
 * Immutable record of a registered person's identity, kind and signature scheme.
 */
package org.veltetia.core

data class RegisteredPerson(
  val personId: String,
  val displayName: String,
  val kind: String,
  val signatureScheme: Int
)
