/*
 * Checks an uploaded OOXML (docx, xlsx, pptx) or OpenDocument package before it is accepted,
 * streaming it with ZipInputStream and matching each entry, in order, against the inventory
 * returned by OfficeArchive.inspect. Each entry's name is checked, then it is expanded into a
 * zero-on-growth buffer under total, per-entry and compression-ratio limits. XML and .rels parts
 * go through a SAX handler that rejects active elements, field codes, macro attributes and
 * non-hyperlink external targets, and it also gathers resolved internal references. After the
 * loop, every reference must name an existing entry, and the format's required parts and content
 * type or mimetype must match the declared extension and mime. Every failure is raised by require,
 * error or the parser.
 */
package org.veltetia.core

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

/** Validación conservadora de la estructura real de paquetes OOXML y OpenDocument. */
internal object OfficeContent {
    /**
     * Checked before each entry is added, so a package with 2,049 entries is rejected at the last
     * one.
     */
    const val MAX_ENTRIES = 2_048
    /**
     * Total decompressed bytes summed over all entries: 33,554,432.
     */
    const val MAX_EXPANDED_BYTES = 32 * 1024 * 1024
    const val MAX_ENTRY_BYTES = 8 * 1024 * 1024
    private const val MAX_NAME_CHARS = 255
    private const val READ_BUFFER_BYTES = 8 * 1024
    /**
     * Together with the next constant this caps expansion per entry: 1,000 compressed bytes may
     * expand to 100,000, while a 10-byte entry still gets max(4,096, 1,000) = 4,096.
     */
    private const val MAX_COMPRESSION_RATIO = 100
    private const val MIN_EXPANSION_ALLOWANCE = 4 * 1024L
    private const val MAX_XML_DEPTH = 64
    private const val MAX_XML_ELEMENTS = 100_000
    private const val MAX_XML_ATTRIBUTES = 128
    /**
     * Limits how many fldChar begin markers may be open at once, that is, how deeply complex
     * fields can nest.
     */
    private const val MAX_OPEN_FIELDS = 16
    private const val MAX_FIELD_CODE_CHARS = 8 * 1024

    /**
     * Extensions not in this map are handled by the OpenDocument branch of validate.
     */
    private val required = mapOf("docx" to "word/document.xml", "xlsx" to "xl/workbook.xml", "pptx" to "ppt/presentation.xml")
    /**
     * One of these values must appear among the contentType attributes of [Content_Types].xml for
     * the declared extension.
     */
    private val contentTypes = mapOf(
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml",
    )
    /**
     * Matched as substrings of the lowercased entry name, so any path containing "vba" anywhere is
     * rejected.
     */
    private val activeEntryMarkers = listOf("vbaproject", "vba", "activex", "embeddings/", "scripts/", "basic/", "macros/")
    /**
     * Compared with lowercased local names after hyphens are removed, so "event-listeners" matches
     * "eventlisteners".
     */
    private val activeElements = listOf(
        "script", "scripts", "object", "objectole", "oleobject", "ddelink", "ddelinks",
        "eventlistener", "eventlisteners", "plugin", "applet", "floatingframe", "altchunk", "webextension",
    )
    /**
     * Group 1 captures the encoding pseudo-attribute of an XML declaration.
     */
    private val encodingDeclaration = Regex("<\\?xml[^?]*encoding\\s*=\\s*['\"]([^'\"]+)['\"]", RegexOption.IGNORE_CASE)
    /**
     * Matches these field instructions only as whole words, in any case.
     */
    private val activeFieldCode = Regex("\\b(DDE|DDEAUTO|INCLUDETEXT|INCLUDEPICTURE)\\b", RegexOption.IGNORE_CASE)
    private val uriScheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

    /**
     * The extension picks the OOXML or OpenDocument rules, and mime is compared only against an
     * OpenDocument mimetype entry.
     */
    fun validate(extension: String, mime: String, data: ByteArray) {
        val inventory = OfficeArchive.inspect(data)
        var index = 0
        val entries = mutableSetOf<String>()
        val xmlReferences = mutableSetOf<String>()
        var expandedBytes = 0L
        var declaredMime: String? = null
        var contentTypeOk = false
        ZipInputStream(data.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Streamed entries must line up one-for-one and in order with the inspected
                // inventory, with matching names.
                require(entries.size < MAX_ENTRIES)
                require(index < inventory.size)
                val inspected = inventory[index++]
                require(entry.name == inspected.name)
                checkEntryName(entry.name)
                // Lowercasing the key makes duplicate detection, the active checks and later
                // reference matching case-insensitive.
                val key = entry.name.lowercase()
                require(entries.add(key)) { "Paquete con entradas duplicadas." }
                require(!activeEntry(key)) { "El paquete contiene macros u objetos activos." }
                val output = WipingOutput()
                val buffer = ByteArray(READ_BUFFER_BYTES)
                try {
                    while (true) {
                        val read = zip.read(buffer)
                        if (read < 0) break
                        expandedBytes += read
                        // The limits are tested before writing, so neither the running total nor
                        // the buffer ever goes past its cap.
                        require(expandedBytes <= MAX_EXPANDED_BYTES && output.size() + read <= MAX_ENTRY_BYTES) { "El paquete excede los límites de expansión." }
                        output.write(buffer, 0, read)
                    }
                    // Compared only after the data has been read, because ZipInputStream fills in
                    // size, compressed size and CRC for data-descriptor entries once the entry is
                    // consumed.
                    checkEntryHeader(entry, inspected)
                    val expansionLimit = maxOf(MIN_EXPANSION_ALLOWANCE, inspected.compressed * MAX_COMPRESSION_RATIO)
                    require(output.size() <= expansionLimit) { "Relación de compresión excesiva." }
                    val bytes = output.toByteArray()
                    try {
                        // Decoded as ASCII and later compared exactly with mime, so any trailing
                        // byte makes the match fail.
                        if (key == "mimetype") declaredMime = String(bytes, Charsets.US_ASCII)
                        if (key.endsWith(".xml") || key.endsWith(".rels")) {
                            val inspection = inspectXml(bytes, entry.name)
                            xmlReferences += inspection.references
                            // For an OpenDocument extension the lookup is null and never found,
                            // which leaves contentTypeOk false; that flag is only checked on the
                            // OOXML branch.
                            if (key == "[content_types].xml") contentTypeOk = contentTypes[extension] in inspection.types
                        }
                    } finally {
                        // The copy from toByteArray is zeroed here, and the stream's own array is
                        // zeroed by wipe.
                        bytes.fill(0)
                    }
                    zip.closeEntry()
                } finally {
                    buffer.fill(0)
                    output.wipe()
                }
            }
        }
        // Makes sure no inventory entry was skipped by the stream.
        require(entries.size == inventory.size)
        // References are stored lowercased and already resolved, so they compare directly against
        // the lowercased entry keys.
        require(entries.containsAll(xmlReferences)) { "El paquete contiene referencias internas inexistentes." }
        if (extension in required) {
            val mainPart = required.getValue(extension)
            require(entries.containsAll(listOf("[content_types].xml", "_rels/.rels", mainPart)) && contentTypeOk) { "No es un paquete Office del tipo declarado." }
        } else {
            require(declaredMime == mime && entries.containsAll(listOf("mimetype", "content.xml", "meta-inf/manifest.xml"))) { "No es un paquete OpenDocument del tipo declarado." }
        }
    }

    /**
     * Rejects empty, overlong, rooted, backslash, drive-colon and control-character names, and any
     * "." or ".." segment, so "a/../b" fails.
     */
    private fun checkEntryName(name: String) {
        require(name.isNotEmpty() && name.length <= MAX_NAME_CHARS && !name.startsWith('/') &&
            '\\' !in name && ':' !in name && name.all { !it.isISOControl() }
        )
        name.split('/').forEach { require(it != ".." && it != ".") }
    }

    private fun checkEntryHeader(actual: ZipEntry, declared: OfficeArchive.Entry) {
        require(actual.size == declared.size && actual.compressedSize == declared.compressed && actual.crc == declared.crc)
    }

    /**
     * Rejects, for example, "word/vbaProject.bin" by marker, any top-level name beginning with
     * "object", and executables or libraries.
     */
    private fun activeEntry(name: String): Boolean =
        activeEntryMarkers.any(name::contains) || name.startsWith("object") || name.endsWith(".exe") || name.endsWith(".dll")

    /**
     * Holds per-part parse state, and path is the part's own entry name, which relative targets
     * are resolved against.
     */
    private class XmlInspection(private val path: String) : DefaultHandler() {
        val references = mutableSetOf<String>()
        val types = mutableSetOf<String>()
        private var depth = 0
        private var elements = 0
        // Non-null while inside an instrText element; it records that element's depth so its end
        // can be recognised, and field gathers its text.
        private var fieldDepth: Int? = null
        private val field = StringBuilder()
        // Code collects instrText between begin and separate, and collecting turns false
        // afterwards, so instrText after separate is rejected.
        private data class ComplexField(val code: StringBuilder = StringBuilder(), var collecting: Boolean = true)

        private val fields = mutableListOf<ComplexField>()

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
            depth += 1
            elements += 1
            require(depth <= MAX_XML_DEPTH && elements <= MAX_XML_ELEMENTS && attributes.length <= MAX_XML_ATTRIBUTES)
            val name = (localName ?: qName).orEmpty().lowercase()
            require(name.replace("-", "") !in activeElements) { "El paquete contiene contenido activo." }
            if (name == "fldchar") checkFieldDelimiter(attributes)
            // instrText elements may not nest, because only one buffer and depth are kept.
            if (name == "instrtext") {
                require(fieldDepth == null)
                fieldDepth = depth
            }
            if (name == "relationship") checkRelationship(attributes)
            checkAttributes(name, attributes)
        }

        // Tracks nested complex fields (begin / separate / end) and checks their collected codes.
        private fun checkFieldDelimiter(attributes: Attributes) {
            // Exactly one fldCharType attribute is required, so none or several both fail.
            val typeIndex = (0 until attributes.length)
                .singleOrNull { attributes.getLocalName(it).equals("fldCharType", ignoreCase = true) }
                ?: error("Campo complejo sin delimitador.")
            val type: String? = attributes.getValue(typeIndex)
            when (type) {
                "begin" -> {
                    require(fields.size < MAX_OPEN_FIELDS)
                    fields += ComplexField()
                }
                "separate", "end" -> {
                    val current = fields.lastOrNull() ?: error("Campo complejo sin inicio.")
                    // The collected code is checked at separate and checked again at end, which
                    // also covers fields that have no separate.
                    checkedField(current.code.toString())
                    current.collecting = false
                    if (type == "end") fields.removeAt(fields.lastIndex)
                }
                else -> error("Delimitador de campo inválido.")
            }
        }

        private fun checkRelationship(attributes: Attributes) {
            if (attributes.getValue("TargetMode").equals("External", ignoreCase = true)) {
                require(attributes.getValue("Type")?.endsWith("/hyperlink") == true &&
                    safeLink(attributes.getValue("Target"))
                ) { "Relación externa activa no admitida." }
            } else {
                // Internal targets are resolved relative to the part whose relationships are being
                // read, and unresolvable ones fail.
                attributes.getValue("Target")?.let { require(internalReference(it, relationship = true)) }
            }
        }

        private fun checkAttributes(name: String, attributes: Attributes) {
            for (index in 0 until attributes.length) {
                val attribute = attributes.getLocalName(index).lowercase()
                val value = attributes.getValue(index)
                // OpenDocument attributes that bind macros or events are refused outright.
                require(attribute !in listOf("macro-name", "event-name"))
                // Covers field codes given inline as an instr attribute rather than through
                // instrText runs.
                if (attribute == "instr") checkedField(value!!)
                // In [Content_Types].xml these values come from Default and Override, and they are
                // what the extension's main type is looked up in.
                if (attribute == "contenttype") value!!.let {
                    require(!(it.contains("macroEnabled", true) || it.contains("vba", true)))
                    types += it
                }
                if (attribute == "href") value!!.let {
                    // A scheme or protocol-relative href is allowed only on an "a" element with a
                    // mailto, http or https target; any other href must resolve inside the package
                    // and may not be rooted.
                    require(if (it.startsWith("//") || uriScheme.containsMatchIn(it)) name == "a" && safeLink(it) else internalReference(it)) {
                        "El paquete contiene referencias externas activas."
                    }
                }
            }
        }

        override fun characters(characters: CharArray, start: Int, length: Int) {
            if (fieldDepth != null) {
                // SAX may deliver text in several chunks, so the limit applies to the running
                // length.
                require(field.length + length <= MAX_FIELD_CODE_CHARS)
                field.appendRange(characters, start, start + length)
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            // A closing instrText outside any fldChar field is checked alone; otherwise its text
            // joins the innermost open field, and only while that field is still collecting.
            if (fieldDepth == depth) {
                val current = fields.lastOrNull()
                if (current == null) {
                    checkedField(field.toString())
                } else {
                    require(current.collecting && current.code.length + field.length <= MAX_FIELD_CODE_CHARS)
                    current.code.append(field)
                }
                field.clear()
                fieldDepth = null
            }
            depth -= 1
        }

        override fun endDocument() {
            // Every begun field must be ended and no instrText may be left open at the end of the
            // part.
            require(fields.isEmpty() && fieldDepth == null) { "Campo complejo incompleto." }
        }

        private fun checkedField(value: String) {
            require(!activeFieldCode.containsMatchIn(value)) { "Campo activo no admitido." }
        }
        private fun safeLink(value: String?): Boolean {
            // Malformed text makes the URI constructor throw, which rejects the package.
            val uri = URI(value ?: return false)
            return when (uri.scheme?.lowercase()) {
                "mailto" -> !uri.schemeSpecificPart.isNullOrEmpty()
                "http", "https" -> !uri.host.isNullOrEmpty()
                else -> false
            }
        }

        // Example: in "word/_rels/document.xml.rels", target "media/a.png" uses base "word" and
        // records "word/media/a.png"; in "_rels/.rels", "/xl/workbook.xml" starts from the root
        // and records "xl/workbook.xml". A ".." above the root returns false.
        private fun internalReference(value: String, relationship: Boolean = false): Boolean {
            val uri = URI(value)
            val cleanPath = uri.path ?: return false
            if (uri.isAbsolute || uri.authority != null || '\\' in cleanPath) return false
            // An empty path, such as a fragment alone, counts as internal and records nothing.
            if (cleanPath.isEmpty()) return true
            if (!relationship && cleanPath.startsWith('/')) return false
            val currentDirectory = path.substringBeforeLast('/', "")
            val baseDirectory = if (relationship) {
                currentDirectory.removeSuffix("/_rels").removeSuffix("_rels")
            } else {
                currentDirectory
            }
            val parts = if (cleanPath.startsWith('/')) {
                mutableListOf()
            } else {
                baseDirectory.split('/').filter(String::isNotEmpty).toMutableList()
            }
            for (part in cleanPath.split('/')) {
                when (part) {
                    "", "." -> Unit
                    ".." -> {
                        if (parts.isEmpty()) return false
                        parts.removeAt(parts.lastIndex)
                    }
                    else -> parts += part
                }
            }
            references += parts.joinToString("/").lowercase()
            return true
        }

        // Errors stop parsing, while warnings keep the default handling.
        override fun fatalError(error: SAXParseException) { throw error }
        override fun error(error: SAXParseException) { throw error }
    }

    private fun inspectXml(bytes: ByteArray, path: String): XmlInspection {
        FileContent.checkedText(bytes)
        val text = String(bytes, Charsets.UTF_8)
        // A plain text check rejects any DTD or entity declaration before the parser sees it.
        require(!text.contains("<!DOCTYPE", true) && !text.contains("<!ENTITY", true)) {
            "No se admiten declaraciones DTD ni entidades."
        }
        // A missing declaration or missing encoding passes, while any declared encoding other than
        // UTF-8 or US-ASCII fails.
        require(encodingDeclaration.find(text)?.groupValues?.get(1)?.lowercase()?.let { it == "utf-8" || it == "us-ascii" } != false)
        val factory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            isValidating = false
        }
        val reader = factory.newSAXParser().xmlReader
        val inspection = XmlInspection(path)
        reader.contentHandler = inspection
        reader.errorHandler = inspection
        // Any external entity lookup throws, and the input is always parsed as UTF-8.
        reader.setEntityResolver { _, _ -> throw SAXException("External entity rejected") }
        reader.parse(InputSource(bytes.inputStream()).apply { encoding = "UTF-8" })
        return inspection
    }

    /**
     * When the buffer has to grow, the old array is zeroed after copying, so no earlier partial
     * copies remain in memory.
     */
    private class WipingOutput : ByteArrayOutputStream() {
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            if (count + length > buf.size) {
                val old = buf
                buf = old.copyOf(maxOf(count + length, old.size * 2))
                old.fill(0)
            }
            super.write(bytes, offset, length)
        }
        /**
         * Clears the whole backing array, not just the written part, and then resets count.
         */
        fun wipe() { buf.fill(0); reset() }
    }
}
