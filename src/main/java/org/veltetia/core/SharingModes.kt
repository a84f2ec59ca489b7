/*
 * Maps a sharing-mode byte to its name: 1 gives "joint", 2 gives "direct", and any other value
 * throws IllegalArgumentException.
 */
package org.veltetia.core

object SharingModes {
    const val JOINT = "joint"
    const val DIRECT = "direct"

    const val JOINT_BYTE = 1
    const val DIRECT_BYTE = 2

    fun name(mode: Int) = when (mode) {
        JOINT_BYTE -> JOINT
        DIRECT_BYTE -> DIRECT
        else -> throw IllegalArgumentException("Modo de reparto desconocido.")
    }
}
