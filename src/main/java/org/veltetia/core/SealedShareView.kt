/*
 * One sealed share for a person and optional device, carrying enc, ciphertext and signature bytes.
 */
package org.veltetia.core

class SealedShareView(
  val profile: Int,
  val suite: String,
  val person: String,
  val device: String?,
  val role: Int,
  val index: Int,
  val enc: ByteArray,
  val ciphertext: ByteArray,
  val signature: ByteArray
)
