/*
 * Unsigned byte readers shared by the image, audio, RIFF, MP4 and ZIP checks. Each reader takes
 * the array and an offset, either as fileX(data, offset, ...) or as data.fileX(offset, ...), and
 * throws IllegalArgumentException from require when the field does not fit inside the array, so
 * a walk that runs past the end fails instead of looping. fileStarts answers false instead.
 * fileDimensions rejects an image width or height below one pixel the same way.
 */
package org.veltetia.core

private fun fileRange(data: ByteArray, offset: Int, width: Int) {
    require(offset >= 0 && offset <= data.size - width) { "Archivo truncado." }
}

/** Byte sin signo (0..255) en [offset]. */
internal fun fileByte(data: ByteArray, offset: Int): Int {
    fileRange(data, offset, 1)
    return data[offset].toInt() and 0xff
}

/** Entero sin signo de 16 bits (0..65535); [littleEndian] elige el orden de los bytes. */
internal fun fileWord(data: ByteArray, offset: Int, littleEndian: Boolean): Int {
    fileRange(data, offset, 2)
    val first = fileByte(data, offset)
    val second = fileByte(data, offset + 1)
    return if (littleEndian) (second shl 8) or first else (first shl 8) or second
}

/** Entero sin signo de 24 bits en little-endian. */
internal fun fileTri(data: ByteArray, offset: Int): Long {
    fileRange(data, offset, 3)
    return fileByte(data, offset).toLong() or
        (fileByte(data, offset + 1).toLong() shl 8) or
        (fileByte(data, offset + 2).toLong() shl 16)
}

/** Entero sin signo de 32 bits extendido con ceros en un Long (0..0xFFFFFFFF). */
internal fun fileUint(data: ByteArray, offset: Int, littleEndian: Boolean): Long {
    fileRange(data, offset, 4)
    val high = fileWord(data, if (littleEndian) offset + 2 else offset, littleEndian).toLong()
    val low = fileWord(data, if (littleEndian) offset else offset + 2, littleEndian).toLong()
    return (high shl 16) or low
}

/** Indica si los bytes en [offset] son los de [prefix] en ASCII; false si no caben. */
internal fun fileStarts(data: ByteArray, offset: Int, prefix: String): Boolean {
    if (offset < 0 || offset > data.size - prefix.length) return false
    return prefix.indices.all { data[offset + it] == prefix[it].code.toByte() }
}

/** Exige un ancho y un alto de al menos 1 píxel. */
internal fun fileDimensions(width: Long, height: Long) {
    require(width >= 1L && height >= 1L) {
        "Dimensiones de imagen no admitidas."
    }
}

@JvmName("fileByteAt")
internal fun ByteArray.fileByte(offset: Int): Int = fileByte(this, offset)

@JvmName("fileWordAt")
internal fun ByteArray.fileWord(offset: Int, littleEndian: Boolean): Int = fileWord(this, offset, littleEndian)

@JvmName("fileTriAt")
internal fun ByteArray.fileTri(offset: Int): Long = fileTri(this, offset)

@JvmName("fileUintAt")
internal fun ByteArray.fileUint(offset: Int, littleEndian: Boolean): Long = fileUint(this, offset, littleEndian)

@JvmName("fileStartsAt")
internal fun ByteArray.fileStarts(offset: Int, prefix: String): Boolean = fileStarts(this, offset, prefix)
