/*
 * Checks that a byte array is an M4A audio file, throwing on the first rule it breaks. validate
 * parses the top-level atoms, then walks moov, trak, mdia, minf, stbl and stsd through children,
 * which runs atoms again on each box's payload after its 8-byte header. Every level must be filled
 * exactly by its atoms, so truncated, overlong or padded boxes fail. Failures surface as
 * exceptions from require, error or single.
 */
package org.veltetia.core

object Mp4Audio {
    // Accepts only a well-formed M4A container whose tracks are all audio.
    fun validate(data: ByteArray) {
        val atoms = atoms(data, 0, data.size)
        val ftyp = atoms.firstOrNull() ?: error("M4A vacío.")
        // ftyp must be the first atom and hold at least 16 bytes, so the four-byte major brand at
        // offset 8 lies inside it.
        require(ftyp.type == "ftyp" && ftyp.end - ftyp.start >= 16)
        val major = String(data, ftyp.start + 8, 4, Charsets.US_ASCII)
        require(major in listOf("M4A ", "isom", "mp42", "mp41"))
        // Exactly one moov is required, so the single call below cannot fail. mdat must carry
        // bytes beyond its 8-byte header.
        require(atoms.count { it.type == "moov" } == 1)
        require(atoms.any { it.type == "mdat" && it.end > it.start + 8 })
        val moov = atoms.single { it.type == "moov" }
        val tracks = children(data, moov).filter { it.type == "trak" }
        require(tracks.size in 1..8)
        tracks.forEach { trak ->
            val mdia = children(data, trak).single { it.type == "mdia" }
            val mdiaChildren = children(data, mdia)
            val hdlr = mdiaChildren.single { it.type == "hdlr" }
            // In hdlr the handler type follows 8 header bytes, 4 of version and flags and 4
            // pre-defined bytes. The 24-byte minimum keeps those four bytes inside the box.
            require(hdlr.end - hdlr.start >= 24 && fileStarts(data, hdlr.start + 16, "soun")) {
                "M4A sólo admite pistas de audio."
            }
            val minf = mdiaChildren.single { it.type == "minf" }
            val stbl = children(data, minf).single { it.type == "stbl" }
            val stsd = children(data, stbl).single { it.type == "stsd" }
            require(stsd.end - stsd.start >= 16)
            // stsd has 8 header bytes and 4 of version and flags, so the entry count is at offset
            // 12 and sample entries begin at 16.
            val count = fileUint(data, stsd.start + 12, false)
            val entries = atoms(data, stsd.start + 16, stsd.end)
            // The declared count must equal the entries actually parsed. For example, a count of 2
            // with one parsed entry fails.
            require(count in 1..8L && count == entries.size.toLong())
            entries.forEach { entry ->
                require(entry.type in listOf("mp4a", "alac") && entry.end - entry.start >= 36) {
                    "Códec de audio M4A no admitido."
                }
                // An audio sample entry has 8 header bytes, 6 reserved, a 2-byte data reference
                // index and 8 reserved. That puts the channel count at 24 and the sample size at
                // 26, both inside the 36-byte minimum.
                val channels = fileWord(data, entry.start + 24, false)
                require(channels in 1..8)
                val bits = fileWord(data, entry.start + 26, false)
                require(bits in listOf(8, 16, 24, 32))
            }
        }
    }

    private data class Atom(val type: String, val start: Int, val end: Int)

    /**
     * Skips only the parent's 8-byte header, so it suits boxes whose payload is nothing but child
     * atoms.
     */
    private fun children(data: ByteArray, parent: Atom): List<Atom> = atoms(data, parent.start + 8, parent.end)

    // Splits a byte range into consecutive size-prefixed atoms that must fill it exactly.
    private fun atoms(data: ByteArray, start: Int, end: Int): List<Atom> {
        val found = mutableListOf<Atom>()
        var offset = start
        while (offset < end) {
            require(end - offset >= 8 && found.size < 4096)
            // The size must be between 8 and the bytes left in the range. This also rejects size
            // values 0 and 1. For example, with offset 0 and end 100, a size of 120 fails.
            val size = fileUint(data, offset, false).also { require(it in 8L..(end - offset)) }
            val type = String(data, offset + 4, 4, Charsets.US_ASCII)
            val next = offset + size.toInt()
            found += Atom(type, offset, next)
            offset = next
        }
        require(offset == end)
        return found
    }
}
