/*
 * Checks that a byte array is a well-formed RIFF container of the given form type, walking each
 * chunk in turn. Any violation makes require throw IllegalArgumentException. The walk must end
 * exactly at the array's end, having seen both a header chunk and a payload chunk.
 */
package org.veltetia.core

object RiffContent {
  fun validate(data: ByteArray, kind: String) {
    require(data.size >= 20 && data.fileStarts(0, "RIFF") && data.fileStarts(8, kind))
    // The RIFF size field counts everything after the first 8 bytes, so a 100-byte file must
    // declare 92.
    require(data.fileUint(4, true) + 8L == data.size.toLong())
    var offset = 12
    var hasHeader = false
    var hasPayload = false
    while (offset < data.size) {
      require(data.size - offset >= 8)
      val type = String(data, offset, 4, Charsets.US_ASCII)
      val size = data.fileUint(offset + 4, true)
      // The chunk body must fit in the bytes left, compared as Long before the toInt conversion.
      require(size <= (data.size - offset - 8).toLong())
      val chunkSize = size.toInt()
      when {
        kind == "WAVE" && type == "fmt " -> {
          require(chunkSize >= 16)
          require(data.fileWord(offset + 8, true) in listOf(1, 3))
          val channels = data.fileWord(offset + 10, true)
          require(channels in 1..8)
          val rate = data.fileUint(offset + 12, true)
          require(rate in 8_000L..192_000L)
          require(data.fileWord(offset + 22, true) in listOf(8, 16, 24, 32))
          hasHeader = true
        }
        kind == "WAVE" && type == "data" -> {
          require(chunkSize > 0)
          hasPayload = true
        }
        kind == "WEBP" && type in listOf("VP8 ", "VP8L", "VP8X") -> {
          require(chunkSize >= if (type == "VP8L") 5 else 10)
          if (type == "VP8X") fileDimensions(1L + data.fileTri(offset + 12), 1L + data.fileTri(offset + 15))
          else if (type == "VP8L") {
            require(data.fileByte(offset + 8) == 0x2f)
            val bits = data.fileUint(offset + 9, true)
            // VP8L packs width minus one and height minus one into 14 bits each.
            fileDimensions((bits and 0x3fffL) + 1L, ((bits shr 14) and 0x3fffL) + 1L)
          } else {
            require(
              data.fileByte(offset + 11) == 0x9d &&
                data.fileByte(offset + 12) == 0x01 &&
                data.fileByte(offset + 13) == 0x2a,
            )
            fileDimensions(
              (data.fileWord(offset + 14, true) and 0x3fff).toLong(),
              (data.fileWord(offset + 16, true) and 0x3fff).toLong(),
            )
          }
          hasHeader = true
          // VP8X only describes the canvas, so it sets the header flag but not the payload flag.
          if (type != "VP8X") hasPayload = true
        }
        kind == "WEBP" && type == "ANMF" -> hasPayload = chunkSize >= 16
      }
      // Odd-sized chunks carry one pad byte, so a 5-byte chunk advances 8+5+1=14.
      offset += 8 + chunkSize + (chunkSize and 1)
    }
    require(offset == data.size && hasHeader && hasPayload)
  }
}
