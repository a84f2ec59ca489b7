/*
 * Numeric endorsement role codes and their mapping back to wire names.
 */
package org.veltetia.core

object EndorsementRoles {
    const val CLIENT: Int = 1
    const val LAWYER: Int = 2

    fun name(role: Int): String = when (role) {
        CLIENT -> "client"
        LAWYER -> "lawyer"
        else -> throw IllegalArgumentException("Rol de firma desconocido.")
    }
}
