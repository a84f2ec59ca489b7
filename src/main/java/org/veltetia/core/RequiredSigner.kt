/*
 * A required signer with a role; display name and signature profile default to null.
 */
package org.veltetia.core

data class RequiredSigner(
  val personId: String,
  val role: Int,
  val displayName: String? = null,
  val signatureProfile: Int? = null
)
