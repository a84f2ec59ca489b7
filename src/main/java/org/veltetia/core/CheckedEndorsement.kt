/*
 * Holds one endorsement's check result; it counts as verified only with a commit and no problem.
 */
package org.veltetia.core

class CheckedEndorsement(
    val item: AdmittedEndorsement,
    val commit: ByteArray?,
    val comparison: Int,
    val problem: String?,
    val certificate: Int = 0,
    val sharingMode: String? = null,
) {
    val verified: Boolean get() = commit != null && problem == null
}
