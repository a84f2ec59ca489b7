/*
 * Plain holder of a commit byte array, two integer codes and a consistency flag.
 */
package org.veltetia.core

class NativeEndorsementCheck(
    val commit: ByteArray,
    val comparison: Int,
    val certificate: Int,
    val consistent: Boolean,
)
