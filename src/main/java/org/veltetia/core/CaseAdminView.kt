/*
 * Immutable snapshot combining the current person, people, cases and global policy; every field
 * has a default, so an empty view can be built.
 */
package org.veltetia.core

data class CaseAdminView(
    val me: PersonEntry? = null,
    val people: List<PersonEntry> = emptyList(),
    val cases: List<CaseItem> = emptyList(),
    val global: GlobalPolicyInfo? = null,
    val message: String = "Consulte su perfil para administrar casos."
)
