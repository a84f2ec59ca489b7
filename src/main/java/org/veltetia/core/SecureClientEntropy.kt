/*
 * Supplies ClientEntropy from one shared SecureRandom, filling a fresh array of the requested
 * size.
 */
package org.veltetia.core

import java.security.SecureRandom

internal object SecureClientEntropy : ClientEntropy {
  private val random = SecureRandom()

  override fun bytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
}
