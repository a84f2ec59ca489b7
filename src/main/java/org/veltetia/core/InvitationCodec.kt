/*
 * Converts an Invitation to and from shareable text made of a fixed prefix and the Base64 of a
 * compact JSON object, with size caps on both the JSON bytes and the final text. Decoding runs in
 * a fixed order: trim, bound the length, check the scheme prefix and then the version prefix,
 * decode bounded Base64, parse strict UTF-8 JSON, require exactly the known keys with the right
 * JSON types, then validate. Every low-level parse failure goes through damaged, so the caller
 * sees one ClientProblem message. The object also derives short root fingerprints and bounded
 * display names.
 */
package org.veltetia.core

import java.nio.charset.CharacterCodingException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Codifica y decodifica invitaciones de alta. */
object InvitationCodec {
    const val PREFIX = "sdoc://alta?v=1&d="
    const val TEXT_MAX_CHARS = 2048
    const val JSON_MAX_BYTES = 1536
    const val NAME_MAX_CODE_POINTS = 80
    /**
     * Matches any version, so decode can tell foreign text from a supported scheme with an
     * unsupported version.
     */
    private const val SCHEME_PREFIX = "sdoc://alta?v="
    private const val FINGERPRINT_BYTES = 8
    private const val FINGERPRINT_SEPARATOR = "·"
    /**
     * Name is the only optional key; ALLOWED adds it to the required set.
     */
    private val REQUIRED = setOf("api", "ca", "service", "person", "scheme", "root")
    private val ALLOWED = REQUIRED + "name"
    private const val DAMAGED = "Invitación dañada."

    fun encode(invitation: Invitation): String {
        invitation.validate()
        val bytes = buildJsonObject {
            put("api", invitation.api)
            put("ca", invitation.ca)
            put("service", invitation.service)
            put("person", invitation.person)
            put("scheme", invitation.scheme)
            put("root", invitation.root)
            invitation.name?.let { put("name", it) }
        }.toString().encodeToByteArray()
        // With Base64's 4/3 growth plus the 18-character prefix, JSON above roughly 1520 bytes
        // already exceeds TEXT_MAX_CHARS, so the text check is the tighter limit near the byte
        // cap.
        if (bytes.size > JSON_MAX_BYTES) throw ClientProblem("Invitación demasiado larga.")
        val text = PREFIX + Encoding.base64(bytes)
        if (text.length > TEXT_MAX_CHARS) throw ClientProblem("Invitación demasiado larga.")
        return text
    }

    fun decode(text: String): Invitation {
        // Only space, tab, newline and carriage return are stripped, which covers text pasted with
        // surrounding line breaks.
        val normalized = text.trim(' ', '\t', '\n', '\r')
        // Bounding the length before any decoding limits the work done on oversized input.
        if (normalized.length > TEXT_MAX_CHARS) throw ClientProblem("Invitación demasiado larga.")
        if (!normalized.startsWith(SCHEME_PREFIX)) {
            throw ClientProblem("No es una invitación de Secure Documents.")
        }
        if (!normalized.startsWith(PREFIX)) {
            throw ClientProblem("Versión de invitación no admitida.")
        }
        val encodedData = normalized.substring(PREFIX.length)
        if (encodedData.length > TEXT_MAX_CHARS) throw ClientProblem("Invitación demasiado larga.")
        // JSON_MAX_BYTES is passed as the decode bound, the same cap that encode enforces.
        val bytes = damaged { Encoding.base64(encodedData, JSON_MAX_BYTES) }
        val json = damaged {
            // Strict decoding makes malformed UTF-8 raise CharacterCodingException, which damaged
            // maps to DAMAGED; valid JSON that is not an object, such as an array, fails the cast
            // below.
            ProfileJson.json.parseToJsonElement(bytes.decodeToString(throwOnInvalidSequence = true))
        } as? JsonObject ?: throw ClientProblem(DAMAGED)
        // Missing keys and unknown keys get separate messages; for example, an otherwise complete
        // object with an extra key is rejected by the second check.
        if (!json.keys.containsAll(REQUIRED)) throw ClientProblem("Faltan datos en la invitación.")
        if (!ALLOWED.containsAll(json.keys)) {
            throw ClientProblem("La invitación trae datos desconocidos.")
        }
        val invitation = Invitation(
            api = json.string("api"),
            ca = json.string("ca"),
            service = json.string("service"),
            person = json.string("person"),
            scheme = json.integer("scheme"),
            root = json.string("root"),
            name = if ("name" in json) json.string("name") else null,
        )
        // Type checks only prove the shape; validate then applies the content rules, as encode
        // does.
        invitation.validate()
        return invitation
    }

    /** Huella corta de los primeros ocho bytes de la raíz, mostrada como cuatro grupos de cuatro. */
    fun fingerprint(root: ByteArray): String {
        // Example: a root starting with bytes 01 through 08 gives 0102·0304·0506·0708.
        require(root.size == 32) { "La huella necesita 32 bytes." }
        return Encoding.hex(root.copyOf(FINGERPRINT_BYTES)).uppercase()
            .chunked(4).joinToString(FINGERPRINT_SEPARATOR)
    }

    /** Calcula la huella de una raíz dada en hexadecimal. */
    fun fingerprint(rootHex: String): String = fingerprint(Encoding.hex(rootHex, 32))

    /**
     * Counting code points lets a character outside the BMP count as one, and codePoints yields
     * surrogate values only when they are unpaired, so lone halves are rejected.
     */
    internal fun validName(name: String): Boolean = name.isNotBlank() &&
        name.codePointCount(0, name.length) in 1..NAME_MAX_CODE_POINTS &&
        name.codePoints().noneMatch { codePoint ->
            Character.isISOControl(codePoint) ||
                Character.getType(codePoint) == Character.SURROGATE.toInt()
        }

    /**
     * Returns null, rather than throwing, for an absent name or one that stays invalid after
     * bounding.
     */
    internal fun displayName(name: String?): String? {
        val value = name?.trim() ?: return null
        val bounded = if (value.codePointCount(0, value.length) <= NAME_MAX_CODE_POINTS) {
            value
        } else {
            // Offsets are taken in code points, so cutting a 100-code-point name keeps exactly 80
            // without splitting a surrogate pair; trailing spaces exposed by the cut are trimmed.
            value.substring(0, value.offsetByCodePoints(0, NAME_MAX_CODE_POINTS)).trimEnd()
        }
        return bounded.takeIf(::validName)
    }

    /**
     * A ClientProblem raised inside the block is rethrown unchanged so its specific message
     * survives; only the three listed exception types become DAMAGED, and any others propagate.
     */
    private fun <T> damaged(block: () -> T): T = try {
        block()
    } catch (problem: ClientProblem) {
        throw problem
    } catch (_: SerializationException) {
        throw ClientProblem(DAMAGED)
    } catch (_: CharacterCodingException) {
        throw ClientProblem(DAMAGED)
    } catch (_: IllegalArgumentException) {
        throw ClientProblem(DAMAGED)
    }

    /**
     * Callers check key presence first, so getValue finds the key; objects and arrays fail the
     * cast.
     */
    private fun JsonObject.primitive(key: String): JsonPrimitive =
        getValue(key) as? JsonPrimitive ?: throw ClientProblem(DAMAGED)

    private fun JsonObject.string(key: String): String {
        val value = primitive(key)
        // JSON null and bare numbers or booleans are primitives but not strings, so they are
        // rejected here.
        if (!value.isString) throw ClientProblem(DAMAGED)
        return value.content
    }

    /**
     * A quoted "1" is rejected, and intOrNull gives null for values such as 1.5 or numbers beyond
     * the Int range.
     */
    private fun JsonObject.integer(key: String): Int {
        val value = primitive(key)
        return if (value.isString) throw ClientProblem(DAMAGED) else value.intOrNull
            ?: throw ClientProblem(DAMAGED)
    }
}
