/*
 * Expected byte sizes of a receiving backup and of its secret.
 */
package org.veltetia.core

private const val BACKUP_BYTES = 162

private const val BACKUP_SECRET_BYTES = 32
