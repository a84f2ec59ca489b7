/*
 * Signals an expired session as an IllegalStateException with a fixed message.
 */
package org.veltetia.core

class SessionExpiredException : IllegalStateException("Sesión vencida.")
