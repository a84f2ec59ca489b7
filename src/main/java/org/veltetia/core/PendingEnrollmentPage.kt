/*
 * Groups a list of pending enrollments with an optional next-page marker.
 */
package org.veltetia.core

data class PendingEnrollmentPage(
    val items: List<PendingEnrollment>,
    val next: String?,
)
