/*
 * Decides whether a person's invitation counts as used, which is true once that person has an
 * active device or an initial enrollment in one of APPROVED_STATES.
 */
package org.veltetia.core

object InvitationValidity {
    fun used(
        personId: String,
        devices: List<ManagedDevice>,
        enrollments: List<EnrollmentCandidate> = emptyList(),
        deviceClass: String? = null,
    ): Boolean {
        // A null deviceClass matches every class, and empty lists give false. For example, an
        // active device belonging to another personId never counts.
        val activeDevice = devices.any { device ->
            device.personId == personId && device.state == "active" &&
                (deviceClass == null || device.deviceClass == deviceClass)
        }
        val approvedInitial = enrollments.any { candidate ->
            candidate.personId == personId && candidate.purpose == "initial" &&
                candidate.state in APPROVED_STATES &&
                (deviceClass == null || candidate.deviceClass == deviceClass)
        }
        return activeDevice || approvedInitial
    }
}
