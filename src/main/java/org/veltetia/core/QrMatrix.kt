/*
 * Square QR grid stored row by row, so dark(x, y) reads index y*size+x.
 */
package org.veltetia.core

class QrMatrix(
    val size: Int,
    private val modules: BooleanArray
) {
    init {
        require(size > 0 && modules.size == size * size)
    }

    fun dark(x: Int, y: Int): Boolean {
        return modules[(y * size) + x]
    }
}
