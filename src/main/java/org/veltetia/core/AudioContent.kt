/*
 * Checks that bytes form a structurally valid FLAC, Ogg or MP3 stream by walking its blocks, pages
 * or frames from the start. Each check returns nothing and rejects bad input by throwing
 * IllegalArgumentException from require.
 */
package org.veltetia.core

/** Tasas de bits MPEG-1 Layer III en kbit/s, indexadas por el campo del encabezado de trama. */
private val MP3_BITRATES = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)

/** Frecuencias de muestreo MPEG-1 en Hz, indexadas por el campo del encabezado de trama. */
private val MP3_SAMPLE_RATES = intArrayOf(44100, 48000, 32000)

object AudioContent {
    fun flac(data: ByteArray) {
        // The minimum is the 4-byte magic, a 4-byte block header, the 34-byte first block and one
        // frame byte.
        require(data.size >= 43)
        require(fileStarts(data, 0, "fLaC"))
        var offset = 4
        var first = true
        while (true) {
            val header = fileByte(data, offset)
            // Bit 7 of the header byte marks the last block, and the next three bytes are a
            // big-endian body length.
            val length =
                (fileByte(data, offset + 1) shl 16) or
                    (fileByte(data, offset + 2) shl 8) or
                    fileByte(data, offset + 3)
            require(length <= data.size - offset - 4)
            if (first) {
                // The first block must be type 0 with a 34-byte body.
                require(header and 0x7f == 0 && length == 34)
                first = false
            }
            offset += length + 4
            if (header and 0x80 != 0) {
                break
            }
        }
        // Audio frames must follow, starting with the sync byte 0xFF and then 0xF8 or 0xF9.
        require(fileByte(data, offset) == 0xFF)
        require(fileByte(data, offset + 1) and 0xfe == 0xf8)
    }

    fun ogg(data: ByteArray) {
        var offset = 0
        var first = true
        while (offset < data.size) {
            require(data.size - offset >= 27)
            require(fileStarts(data, offset, "OggS"))
            require(fileByte(data, offset + 4) == 0)
            // Byte 26 counts the lacing bytes, and their sum is the page's payload length.
            val segments = fileByte(data, offset + 26)
            var length = 0
            for (index in 0 until segments) {
                length += fileByte(data, offset + 27 + index)
            }
            val payload = offset + 27 + segments
            require(length <= data.size - payload)
            if (first) {
                require(isOggIdentification(data, payload, length))
                first = false
            }
            offset = payload + length
        }
        // Empty input fails here, since at least one page must be read.
        require(!first)
    }

    fun mp3(data: ByteArray) {
        var offset = if (fileStarts(data, 0, "ID3")) skipId3v2(data) else 0
        var frames = 0
        while (offset < data.size) {
            // A 128-byte TAG block is accepted only as the exact tail.
            if (data.size - offset == 128 && fileStarts(data, offset, "TAG")) {
                offset += 128
                break
            }
            require(data.size - offset >= 4)
            require(fileByte(data, offset) == 0xFF)
            // Only MPEG-1 Layer III sync words pass, with either value of the protection bit.
            require(fileByte(data, offset + 1) and 0xfe == 0xfa)
            val header = fileByte(data, offset + 2)
            val bitrateIndex = header shr 4
            val sampleIndex = (header shr 2) and 0x03
            val padding = (header shr 1) and 0x01
            require(bitrateIndex in 1..14 && sampleIndex in 0..2)
            val bitrate = MP3_BITRATES[bitrateIndex]
            val length =
                144000 * bitrate / MP3_SAMPLE_RATES[sampleIndex] + padding
            require(length <= data.size - offset)
            offset += length
            frames++
        }
        require(frames > 0 && offset == data.size)
    }

    // The first Ogg page must carry an Opus or Vorbis identification header
    private fun isOggIdentification(data: ByteArray, payload: Int, length: Int): Boolean {
        if (length >= 8 && fileStarts(data, payload, "OpusHead")) {
            return true
        }
        return length >= 7 &&
            fileByte(data, payload) == 1 &&
            fileStarts(data, payload + 1, "vorbis")
    }

    private fun skipId3v2(data: ByteArray): Int {
        require(data.size >= 10)
        require(fileByte(data, 3) in 2..4)
        var length = 0
        for (index in 6..9) {
            val value = fileByte(data, index)
            require(value < 128)
            // The size is synchsafe, with seven bits per byte, so bytes 00 00 02 01 give 257 and
            // the audio starts at 267.
            length = (length shl 7) or value
        }
        // Bit 0x10 of byte 5 announces a 10-byte footer after the tag.
        val next = 10 + length + if (fileByte(data, 5) and 0x10 != 0) 10 else 0
        require(next <= data.size)
        return next
    }
}
