/*
 * Labelled size entry, marked secret only when asked; secret defaults to false.
 */
package org.veltetia.core

data class Segment(val label: String, val size: Int, val secret: Boolean = false)
