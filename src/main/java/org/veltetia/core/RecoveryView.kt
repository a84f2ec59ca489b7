/*
 * Holds an immutable snapshot of the recovery screen: devices, delivery batch and items,
 * authorization, action flags, enrollment data and a status message. Every field has a default, so
 * an empty view can be built with no arguments.
 */
package org.veltetia.core

data class RecoveryView(
  val devices: List<ManagedDevice> = emptyList(),
  val batch: DeliveryBatchInfo? = null,
  val items: List<DeliveryItemInfo> = emptyList(),
  val selectedItem: DeliveryItemInfo? = null,
  val authorization: RecoveryInfo? = null,
  val backupVerified: Boolean = false,
  val restoredSourceDeviceIds: List<String> = emptyList(),
  val canDeliver: Boolean = false,
  val canAccept: Boolean = false,
  val canComplete: Boolean = false,
  val canActivate: Boolean = false,
  val pendingOperation: Boolean = false,
  val hasPendingMutation: Boolean = false,
  val isAdmin: Boolean = false,
  val candidate: EnrollmentCandidate? = null,
  val operation: DeviceOperation? = null,
  val registeredPerson: RegisteredPerson? = null,
  val hiddenRegistration: String? = null,
  val usedRegistration: String? = null,
  val approvals: List<PendingEnrollment> = emptyList(),
  val message: String = "Consulte sus dispositivos, entregas y respaldos.",
) {
  /**
   * Null when no person is registered or when their personId equals hiddenRegistration, e.g. both
   * "p1".
   */
  val shownRegistration: RegisteredPerson?
    get() = registeredPerson?.takeUnless { it.personId == hiddenRegistration }

  /**
   * True only when a registration is shown and its id equals usedRegistration; otherwise false,
   * never null.
   */
  val registrationUsed: Boolean
    get() = shownRegistration?.personId?.let { it == usedRegistration } == true
}
