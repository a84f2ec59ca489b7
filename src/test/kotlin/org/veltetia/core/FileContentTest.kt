/*
 * FileContent checks: a minimal valid file of each supported family, built from bytes by the tiny
 * builders below, is accepted with its media type; files whose bytes do not match their name or
 * declared type, or that break the main rule of their format, are refused.
 */
package org.veltetia.core

import java.io.ByteArrayOutputStream
import java.nio.charset.MalformedInputException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class FileContentTest {
    /**
     * Each Int keeps only its low 8 bits, so 0xFF and 255 give the same byte.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Returns n bytes of v, least significant first: le(16, 4) is 10 00 00 00. Any bytes above n
     * are dropped.
     */
    private fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    /**
     * Big-endian form, le reversed: be(1, 4) is 00 00 00 01.
     */
    private fun be(v: Long, n: Int) = le(v, n).reversedArray()
    /**
     * Returns a copy with one byte replaced, leaving the shared fixture unchanged for other cases.
     */
    private fun ByteArray.with(index: Int, value: Int) = copyOf().also { it[index] = value.toByte() }

    /** Joins Strings (as ISO-8859-1 bytes) and ByteArrays. */
    private fun cat(vararg parts: Any) = ByteArrayOutputStream().apply {
        // ISO-8859-1 turns each char up to U+00FF into one byte, so control characters in the
        // literals come out byte for byte. Any other argument must be a ByteArray, or the cast
        // throws.
        parts.forEach { write(if (it is String) it.toByteArray(Charsets.ISO_8859_1) else it as ByteArray) }
    }.toByteArray()

    private val pdf = cat("%PDF-1.7\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n")

    /**
     * Writes the length of the data only, then the type and data, then a big-endian CRC-32 over
     * type and data.
     */
    private fun pngChunk(type: String, data: ByteArray) =
        cat(be(data.size.toLong(), 4), type, data, be(CRC32().apply { update(cat(type, data)) }.value, 4))

    /**
     * An 8-byte signature, then a 25-byte IHDR chunk (4 length + 4 type + 13 data + 4 CRC), ending
     * at offset 33. Offset 41 is therefore the first IDAT data byte, and changing it breaks that
     * chunk's CRC.
     */
    private val png = cat(bytes(0x89), "PNG\r\n\u001a\n", pngChunk("IHDR", cat(be(1, 4), be(1, 4), bytes(8, 0, 0, 0, 0))),
        pngChunk("IDAT", bytes(0x78, 1, 0x63, 0, 0, 0, 1, 0, 1)), pngChunk("IEND", ByteArray(0)))

    // SOI, SOF0 (8-bit, 1x1, one component), SOS, entropy data with a stuffed FF 00, EOI.
    private val jpeg = bytes(0xFF, 0xD8, 0xFF, 0xC0, 0, 11, 8, 0, 1, 0, 1, 1, 1, 0x11, 0,
        0xFF, 0xDA, 0, 8, 1, 1, 0, 0, 63, 0, 0x12, 0xFF, 0x00, 0x34, 0xFF, 0xD9)

    // 1x1 screen with a 2-colour table, a graphic control extension, one frame, trailer.
    private val gif = cat("GIF89a", bytes(1, 0, 1, 0, 0x80, 0, 0, 0, 0, 0, 255, 255, 255,
        0x21, 0xF9, 4, 0, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0, 0x3B))

    private fun riff(kind: String, vararg chunks: ByteArray) = cat("RIFF", le(4L + cat(*chunks).size, 4), kind, *chunks)
    /**
     * A VP8L chunk declares 5 bytes and is followed by one pad byte, keeping RIFF's even chunk
     * alignment. The RIFF size is 4 + 14 = 18, so setting byte 4 to 19 makes it disagree with the
     * file.
     */
    private val webp = riff("WEBP", cat("VP8L", le(5, 4), bytes(0x2F, 0, 0, 0, 0, 0)))
    /**
     * PCM format chunk with 1 channel, 8,000 Hz and 16 bits, so block align is 2 and byte rate is
     * 8,000 × 2 = 16,000.
     */
    private val wavFmt = cat("fmt ", le(16, 4), le(1, 2), le(1, 2), le(8000, 4), le(16000, 4), le(2, 2), le(16, 2))
    /**
     * One 2-byte sample. The refused WAV case drops this data chunk and keeps only fmt.
     */
    private val wav = riff("WAVE", wavFmt, cat("data", le(2, 4), bytes(0, 0)))

    // Empty ID3v2.4 tag, then one MPEG-1 Layer III frame (32 kbit/s, 44.1 kHz: 104 bytes).
    private val mp3 = cat("ID3", bytes(4, 0, 0, 0, 0, 0, 0), bytes(0xFF, 0xFB, 0x10, 0xC4), ByteArray(100))
    /**
     * Marker, a block header declaring 34 bytes, 34 zero bytes, then the frame at offset 4 + 4 +
     * 34 = 42. Zeroing byte 42 removes the frame's first sync byte.
     */
    private val flac = cat("fLaC", bytes(0x80, 0, 0, 34), ByteArray(34), bytes(0xFF, 0xF8, 0x69, 0x08))

    /**
     * Builds one Ogg page with a single lacing segment, so the payload must be under 256 bytes.
     * Granule position is zero and serial is 1. The CRC field starts zeroed at offset 4+1+1+8+4+4
     * = 22.
     */
    private fun oggPage(flags: Int, sequence: Long, payload: ByteArray): ByteArray {
        val page = cat("OggS", bytes(0, flags), ByteArray(8), le(1, 4), le(sequence, 4), ByteArray(4), bytes(1, payload.size), payload)
        // Ogg's CRC-32 uses polynomial 0x04C11DB7, fed most significant bit first, with initial
        // value 0 and no final inversion. crc < 0 tests the top bit of the Int.
        var crc = 0
        for (b in page) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        // The checksum is stored little-endian at offset 22 of the same page it was computed over.
        return page.also { le(crc.toLong(), 4).copyInto(it, 22) }
    }

    /**
     * Flag 2 marks the beginning-of-stream page and 4 the end-of-stream page. Passing OpusTags as
     * the first packet gives a stream that lacks its identification header.
     */
    private fun ogg(first: String = "OpusHead") = cat(oggPage(2, 0, cat(first, bytes(1, 1, 0, 0), le(48000, 4), bytes(0, 0, 0))),
        oggPage(4, 1, cat("OpusTags", le(0, 4), le(0, 4))))

    /**
     * ISO base media box: a big-endian size that counts its own 8-byte header, then the type and
     * body.
     */
    private fun box(type: String, vararg body: Any) = cat(be(8L + cat(*body).size, 4), type, *body)
    /**
     * ftyp, then a single track whose hdlr names the handler (soun by default) with one mp4a
     * sample entry, then a one-byte mdat. A vide handler is refused.
     */
    private fun m4a(handler: String = "soun") = cat(box("ftyp", "M4A ", be(0, 4)),
        box("moov", box("trak", box("mdia", box("hdlr", be(0, 8), handler, be(0, 4)), box("minf", box("stbl",
            box("stsd", be(0, 4), be(1, 4), box("mp4a", ByteArray(16), be(2, 2), be(16, 2), ByteArray(8)))))))),
        box("mdat", bytes(0)))

    /** A ZIP from java.util.zip; a "mimetype" entry is stored, the rest deflated with data descriptors. */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            for ((name, text) in entries) {
                // Entry text is written as UTF-8 bytes.
                val data = text.toByteArray()
                zip.putNextEntry(ZipEntry(name).apply {
                    // ZipOutputStream needs size and CRC before a STORED entry is written, because
                    // they go in its local header.
                    if (name == "mimetype") {
                        method = ZipEntry.STORED; size = data.size.toLong(); crc = CRC32().apply { update(data) }.value
                    }
                })
                zip.write(data)
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /**
     * Maps each extension to its main part's path and the content-type fragment that names that
     * part.
     */
    private val ooxmlParts = mapOf("docx" to ("word/document.xml" to "wordprocessingml.document"),
        "xlsx" to ("xl/workbook.xml" to "spreadsheetml.sheet"), "pptx" to ("ppt/presentation.xml" to "presentationml.presentation"))

    /**
     * Writes the content-types override for the main part, a root relationship targeting it, the
     * main part itself, then any extra entries.
     */
    private fun ooxml(ext: String, main: String = "<root/>", vararg extra: Pair<String, String>): ByteArray {
        val (part, kind) = ooxmlParts.getValue(ext)
        return zip("[Content_Types].xml" to """<?xml version="1.0" encoding="UTF-8"?><Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Override PartName="/$part" ContentType="application/vnd.openxmlformats-officedocument.$kind.main+xml"/></Types>""",
            "_rels/.rels" to """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships"><Relationship Id="r1" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument" Target="$part"/></Relationships>""",
            part to main, *extra)
    }

    /**
     * mimetype is written first and stored, and the manifest's root entry repeats the same media
     * type.
     */
    private fun odf(kind: String) = zip("mimetype" to "application/vnd.oasis.opendocument.$kind",
        "content.xml" to """<office:document-content xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"/>""",
        "META-INF/manifest.xml" to """<manifest:manifest xmlns:manifest="urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"><manifest:file-entry manifest:full-path="/" manifest:media-type="application/vnd.oasis.opendocument.$kind"/></manifest:manifest>""")

    @Test
    fun `a valid file of each family is accepted with its media type`() {
        val ooxmlMime = "application/vnd.openxmlformats-officedocument."
        val odfMime = "application/vnd.oasis.opendocument."
        val valid = listOf(
            Triple("notas.txt", "text/plain", "Hola, ñandú\tfin\r\n".toByteArray()),
            Triple("a.pdf", "application/pdf", pdf),
            Triple("a.png", "image/png", png),
            // No cap on a side: a 70,000 x 1 image.
            Triple("wide.png", "image/png", cat(png.copyOf(8), pngChunk("IHDR", cat(be(70_000, 4), be(1, 4), bytes(8, 0, 0, 0, 0))), png.copyOfRange(33, png.size))),
            Triple("scan.JPG", "image/jpeg", jpeg),
            Triple("a.gif", "image/gif", gif),
            Triple("a.webp", "image/webp", webp),
            Triple("a.wav", "audio/wav", wav),
            Triple("a.mp3", "audio/mpeg", mp3),
            Triple("a.flac", "audio/flac", flac),
            Triple("a.ogg", "audio/ogg", ogg()),
            Triple("a.m4a", "audio/mp4", m4a()),
            Triple("a.docx", "${ooxmlMime}wordprocessingml.document", ooxml("docx")),
            Triple("a.xlsx", "${ooxmlMime}spreadsheetml.sheet", ooxml("xlsx")),
            Triple("a.pptx", "${ooxmlMime}presentationml.presentation", ooxml("pptx")),
            Triple("a.odt", "${odfMime}text", odf("text")),
            Triple("a.ods", "${odfMime}spreadsheet", odf("spreadsheet")),
            Triple("a.odp", "${odfMime}presentation", odf("presentation")),
        )
        // Given the declared type, validate returns name, type and size. Without it the type comes
        // from the extension, matched regardless of case as scan.JPG shows.
        for ((name, mime, data) in valid) {
            assertEquals(FileMetadata(name, mime, data.size), FileContent.validate(name, data, mime), name)
            assertEquals(mime, FileContent.validate(name, data).mime, name)
        }
        val limit = FileContent.maximumFileBytes("a.txt", "text/plain")
        // The text limit is 16,777,216 - 33 - 5 - 10 = 16,777,168 bytes. A file of exactly that
        // size passes; one byte more is refused in the next test.
        assertEquals(16_777_216 - 33 - 5 - 10, limit)
        FileContent.validate("a.txt", ByteArray(limit) { ' '.code.toByte() })

        val preview = 32 * 1024
        // The preview cut counts characters, not bytes. 32,767 a's plus ñ is 32,768 characters
        // (32,769 UTF-8 bytes) and comes back whole. One more a gives 32,769 characters, cut to
        // 32,768 with the notice appended.
        assertEquals("Hola", FileContent.textPreview("text/plain", "Hola".toByteArray()))
        assertEquals("a".repeat(preview - 1) + "ñ", FileContent.textPreview("text/plain", ("a".repeat(preview - 1) + "ñ").toByteArray()))
        assertEquals("a".repeat(preview) + "\n[Vista limitada]", FileContent.textPreview("text/plain", ("a".repeat(preview) + "ñ").toByteArray()))
        // Types that are not text get no preview.
        assertNull(FileContent.textPreview("application/pdf", pdf))
    }

    @Test
    fun `files that do not match their name, type or format are refused`() {
        class Refused(val name: String, val data: ByteArray, val mime: String?, val message: String, val type: KClass<out Exception> = IllegalArgumentException::class)
        // This is Kotlin's message for a require check that has no custom message.
        val failed = "Failed requirement."
        val openDocument = "No es un paquete OpenDocument del tipo declarado."
        // The truncations drop each format's final marker. Seven bytes remove the PDF's last line
        // and the newline before it, two bytes the JPEG end marker, and one byte the GIF trailer.
        // A trailing zero byte after the MP3 frame or the ZIP is also refused. Invalid UTF-8 fails
        // in the charset decoder with that decoder's own message.
        val refused = listOf(
            // Bytes of another format under the name.
            Refused("a.jpg", png, null, failed),
            Refused("a.webp", wav, null, failed),
            Refused("a.odt", ooxml("docx"), null, openDocument),
            Refused("a.docx", ooxml("xlsx"), null, "No es un paquete Office del tipo declarado."),
            Refused("a.ods", odf("text"), null, openDocument),
            // Declared type differs from the extension's; unsupported extension; a path as name.
            Refused("a.pdf", pdf, "image/png", "El tipo no coincide con el archivo."),
            Refused("a.exe", pdf, null, "Formato de archivo no admitido.", IllegalStateException::class),
            Refused("dir/a.pdf", pdf, null, "El nombre debe ser una etiqueta, no una ruta."),
            // The main rule of each family.
            Refused("a.txt", bytes(0xC3, 0x28), null, "Input length = 1", MalformedInputException::class),
            Refused("a.txt", bytes(0x41, 0x07), null, "El texto contiene controles no admitidos."),
            Refused("a.txt", ByteArray(FileContent.maximumFileBytes("a.txt", "text/plain") + 1) { ' '.code.toByte() }, null, "El archivo excede el límite documental."),
            Refused("a.pdf", pdf.copyOf(pdf.size - 7), null, failed),
            Refused("a.png", png.with(41, 0x79), null, failed),
            Refused("a.jpg", jpeg.copyOf(jpeg.size - 2), null, "JPEG incompleto.", IllegalStateException::class),
            Refused("a.gif", gif.copyOf(gif.size - 1), null, "GIF incompleto.", IllegalStateException::class),
            Refused("a.webp", webp.with(4, 19), null, failed),
            Refused("a.wav", riff("WAVE", wavFmt), null, failed),
            Refused("a.mp3", cat(mp3, bytes(0)), null, failed),
            Refused("a.flac", flac.with(42, 0), null, failed),
            Refused("a.ogg", ogg("OpusTags"), null, failed),
            Refused("a.m4a", m4a("vide"), null, "M4A sólo admite pistas de audio."),
            Refused("a.docx", ooxml("docx", "<!DOCTYPE root [<!ENTITY x \"y\">]><root>&x;</root>"), null, "No se admiten declaraciones DTD ni entidades."),
            Refused("a.docx", ooxml("docx", "<root/>", "word/vbaProject.bin" to "x"), null, "El paquete contiene macros u objetos activos."),
            Refused("a.xlsx", cat(ooxml("xlsx"), bytes(0)), null, "ZIP incompleto, ZIP64 o comentarios no admitidos."),
        )
        refused.forEachIndexed { index, case ->
            val problem = assertFailsWith(case.type, "case $index (${case.name}) was accepted") { FileContent.validate(case.name, case.data, case.mime) }
            assertEquals(case.message, problem.message, "case $index (${case.name})")
        }
    }
}
