/*
 * Declares private segment positions for batch and item acknowledgements.
 */
package org.veltetia.core

private const val ACK_BATCH_SEGMENT = 2

private const val ACK_ITEM_SEGMENT = 4
