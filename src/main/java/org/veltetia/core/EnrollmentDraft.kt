/*
 * Serializable record of an enrollment in progress; proof action, proof ciphertext and state
 * default to null when omitted.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentDraft(
  val id: String,
  val capabilityCiphertext: String,
  val requestJson: String,
  val createAction: String,
  val proofAction: String? = null,
  val proofCiphertext: String? = null,
  val state: String? = null
)
