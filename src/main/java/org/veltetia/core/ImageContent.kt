/*
 * Checks that a byte array is a complete PNG, JPEG or GIF image by walking its chunks, markers or
 * blocks from signature to end marker, and fails through require or error on any layout, checksum
 * or bounds fault. Every dimension read goes to fileDimensions. The walk must stop exactly on the
 * last byte, so trailing data fails. The private helpers return the positions that the JPEG and
 * GIF loops jump to.
 */
package org.veltetia.core

import java.util.zip.CRC32

private val PNG_SIGNATURE =
    byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        '\r'.code.toByte(), '\n'.code.toByte(), 0x1A, '\n'.code.toByte())

private const val PNG_CHUNK_OVERHEAD = 12
private const val JPEG_MARKER_PREFIX = 0xFF
private const val JPEG_START_OF_IMAGE = 0xD8
private const val JPEG_END_OF_IMAGE = 0xD9
private const val JPEG_START_OF_SCAN = 0xDA
private const val JPEG_BASELINE_FRAME = 0xC0
private const val JPEG_PROGRESSIVE_FRAME = 0xC2
private val JPEG_RESTART_MARKERS = 0xD0..0xD7
private const val GIF_TRAILER = 0x3B
private const val GIF_EXTENSION = 0x21
private const val GIF_IMAGE_DESCRIPTOR = 0x2C
private const val GIF_HEADER_BYTES = 13
private const val GIF_DESCRIPTOR_BYTES = 9

object ImageContent {
  /** Valida la estructura PNG completa y sus sumas CRC. */
  fun png(data: ByteArray) {
    // 45 is the 8-byte signature plus a 25-byte IHDR chunk (12 overhead + 13 data) plus a 12-byte
    // empty IEND.
    require(data.size >= 45 &&
        data.copyOfRange(0, PNG_SIGNATURE.size).contentEquals(PNG_SIGNATURE)
    )
    var position = PNG_SIGNATURE.size
    var receivedHeader = false
    var receivedData = false
    while (position < data.size) {
      require(data.size - position >= PNG_CHUNK_OVERHEAD)
      val length = fileUint(data, position, false)
      // Bounding length here keeps both the CRC range and the CRC field read below inside the
      // array.
      require(length <= data.size - position - PNG_CHUNK_OVERHEAD)
      val chunkType = String(data, position + 4, 4, Charsets.US_ASCII)
      val crc = CRC32()
      crc.update(data, position + 4, length.toInt() + 4)
      require(crc.value == fileUint(data, position + 8 + length.toInt(), false))
      // The first chunk must be IHDR, and no later chunk may be IHDR.
      if (!receivedHeader) {
        require(chunkType == "IHDR" && length == 13L)
        val width = fileUint(data, position + 8, false)
        val height = fileUint(data, position + 12, false)
        fileDimensions(width, height)
        receivedHeader = true
      } else {
        require(chunkType != "IHDR")
      }
      if (chunkType == "IDAT") receivedData = true
      position += PNG_CHUNK_OVERHEAD + length.toInt()
      if (chunkType == "IEND") {
        // IEND must be empty, follow at least one IDAT and end exactly at the array's last byte.
        require(length == 0L && receivedData && position == data.size)
        return
      }
    }
    error("PNG incompleto.")
  }

  /** Recorre la estructura de marcadores JPEG y la secuencia de datos comprimidos. */
  fun jpeg(data: ByteArray) {
    require(data.size >= 6 &&
        fileByte(data, 0) == JPEG_MARKER_PREFIX &&
        fileByte(data, 1) == JPEG_START_OF_IMAGE
    )
    var position = 2
    var receivedFrame = false
    var receivedScan = false
    while (position < data.size) {
      require(fileByte(data, position) == JPEG_MARKER_PREFIX)
      position += 1
      while (position < data.size && fileByte(data, position) == JPEG_MARKER_PREFIX) position += 1
      val marker = fileByte(data, position)
      position += 1
      if (marker == JPEG_END_OF_IMAGE) {
        require(receivedFrame && receivedScan && position == data.size)
        return
      }
      // Los marcadores sin segmento de longitud no pueden aparecer aquí.
      require(!(marker == JPEG_START_OF_IMAGE || marker == 0x00 ||
          marker in JPEG_RESTART_MARKERS)
      )
      val segmentLength = fileWord(data, position, false)
      // The length counts its own two bytes, so adding it at position steps past the whole
      // segment.
      require(segmentLength in 2..(data.size - position))
      when (marker) {
        JPEG_BASELINE_FRAME, JPEG_PROGRESSIVE_FRAME -> {
          // Offset 2 is the sample precision, which must be 8, and height comes before width.
          require(segmentLength >= 8 && fileByte(data, position + 2) == 8)
          val height = fileWord(data, position + 3, false).toLong()
          val width = fileWord(data, position + 5, false).toLong()
          fileDimensions(width, height)
          receivedFrame = true
        }
      }
      position += segmentLength
      if (marker == JPEG_START_OF_SCAN) {
        require(receivedFrame)
        receivedScan = true
        // Compressed data follows the scan header, and resuming at the next real marker keeps the
        // 0xFF check at the loop's top valid.
        position = skipEntropyData(data, position)
      }
    }
    error("JPEG incompleto.")
  }

  /** Avanza sobre los datos comprimidos hasta el siguiente marcador que no sea relleno ni reinicio. */
  private fun skipEntropyData(data: ByteArray, start: Int): Int {
    var position = start
    while (position < data.size) {
      if (fileByte(data, position) != JPEG_MARKER_PREFIX) {
        position += 1
        continue
      }
      val next = fileByte(data, position + 1)
      // FF 00 is a stuffed byte and FF D0–D7 a restart, so both pairs are skipped; for example, FF
      // 00 FF D3 FF D9 stops at the last FF. Without such a marker, the array's end is returned
      // and jpeg reports it incomplete.
      if (next != 0x00 && next !in JPEG_RESTART_MARKERS) return position
      position += 2
    }
    return position
  }

  /** Valida todas las unidades GIF desde el descriptor lógico hasta su terminador. */
  fun gif(data: ByteArray) {
    require(data.size >= 14 &&
        (fileStarts(data, 0, "GIF87a") || fileStarts(data, 0, "GIF89a"))
    )
    fileDimensions(fileWord(data, 6, true).toLong(), fileWord(data, 8, true).toLong())
    // Byte 10 holds the screen descriptor's packed flags, which size the global color table that
    // follows.
    var position =
        GIF_HEADER_BYTES + colorTableBytes(fileByte(data, GIF_HEADER_BYTES - 3))
    var frameCount = 0
    while (position < data.size) {
      when (fileByte(data, position++)) {
        GIF_TRAILER -> {
          require(frameCount > 0 && position == data.size)
          return
        }
        GIF_EXTENSION -> {
          fileByte(data, position++)
          position = subBlocks(data, position)
        }
        GIF_IMAGE_DESCRIPTOR -> {
          frameCount += 1
          // The descriptor's 9 bytes are left, top, width, height and flags, so width sits at +4
          // and height at +6.
          require(data.size - position >= GIF_DESCRIPTOR_BYTES && frameCount <= 1000)
          fileDimensions(
              fileWord(data, position + 4, true).toLong(),
              fileWord(data, position + 6, true).toLong()
          )
          position += GIF_DESCRIPTOR_BYTES +
              colorTableBytes(fileByte(data, position + GIF_DESCRIPTOR_BYTES - 1))
          // After any local color table comes the LZW minimum code size, which must be 2 to 8.
          require(fileByte(data, position) in 2..8)
          position = subBlocks(data, position + 1)
        }
        else -> error("GIF inválido.")
      }
    }
    error("GIF incompleto.")
  }

  /**
   * Bit 0x80 marks a table, and the low three bits N give 2^(N+1) RGB entries; for example, flags
   * 0x87 gives 256 × 3 = 768 bytes.
   */
  private fun colorTableBytes(flags: Int) =
      if ((flags and 0x80) == 0) 0 else 3 * (1 shl ((flags and 7) + 1))

  /**
   * Skips length-prefixed sub-blocks, each of which must fit in the array, and returns the
   * position just past the zero-size terminator; for example, 03 a b c 00 gives start + 5.
   */
  private fun subBlocks(data: ByteArray, start: Int): Int {
    var position = start
    while (true) {
      val size = fileByte(data, position++)
      require(size <= data.size - position)
      position += size
      if (size == 0) return position
    }
  }
}
