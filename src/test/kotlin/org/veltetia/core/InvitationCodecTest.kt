/*
 * Invitation text (InvitationCodec encode/decode, fingerprint) and its QR code, read back with
 * ZXing's own decoder. Invitation texts are built here from raw JSON bytes.
 */
package org.veltetia.core

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/**
 * Checks the invitation text format in both directions, along with its QR rendering. Each text is
 * built by hand: json edits a base map of raw JSON values for that case, and wrap adds the codec
 * prefix and Base64, so decode can be fed wrong field types, missing or extra keys and broken
 * bytes. Each refusal is checked by its ClientProblem message. QR codes are checked by rendering
 * the matrix to pixels and reading them back with ZXing's QRCodeReader.
 */
class InvitationCodecTest {
    /**
     * A 32-byte root written as 64 hex digits: the first 16 are set and the rest are zeros.
     */
    private val root = "0a1b2c3d4e5f6789" + "00".repeat(24)
    /**
     * Values are raw JSON text: strings carry their own quotes and scheme is a bare number. The
     * linked map keeps the key order stable in the JSON produced.
     */
    private val base = linkedMapOf(
        "api" to "\"https://api.example.org\"",
        "ca" to "\"https://ca.example.org/\"",
        "service" to "\"${"5a".repeat(32)}\"",
        "person" to "\"${"c3".repeat(16)}\"",
        "scheme" to "2",
        "root" to "\"$root\"",
        "name" to "\"Ana\"",
    )

    /** The base JSON with keys replaced, added, or removed (null). */
    private fun json(vararg changes: Pair<String, String?>): String {
        // base is copied so each case edits its own map. A null value deletes the key, and any
        // other value replaces the existing one or is added at the end.
        val map = LinkedHashMap(base)
        for ((key, value) in changes) if (value == null) map.remove(key) else map[key] = value
        return map.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }
    }

    /**
     * The byte overload lets cases pass bytes that are not valid UTF-8.
     */
    private fun wrap(bytes: ByteArray) = InvitationCodec.PREFIX + Base64.getEncoder().encodeToString(bytes)
    private fun wrap(json: String) = wrap(json.toByteArray())

    /**
     * The name ends with an emoji outside the Basic Multilingual Plane, so the round trip also
     * covers surrogate pairs.
     */
    private val invitation = Invitation(
        api = "https://api.example.org", ca = "https://ca.example.org/", service = "5a".repeat(32),
        person = "c3".repeat(16), scheme = 2, root = root, name = "Ana 😀",
    )

    @Test
    fun encodesDecodesAndFingerprints() {
        val text = InvitationCodec.encode(invitation)
        assertEquals(InvitationCodec.PREFIX, text.take(InvitationCodec.PREFIX.length))
        // Spaces, tabs and line breaks around the text are removed before decoding.
        assertEquals(invitation, InvitationCodec.decode(" \t\n$text\r\n"))
        // The fingerprint is the first 16 hex digits of the root, upper-cased, in four groups
        // joined by a middle dot.
        assertEquals("0A1B·2C3D·4E5F·6789", InvitationCodec.decode(text).fingerprint())
        // fingerprint refuses a 31-byte root with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { InvitationCodec.fingerprint(ByteArray(31)) }
    }

    @Test
    fun encodeRefusesInvalidAndOversizedInvitations() {
        // Twelve 60-character labels joined by dots make a 731-character host, so the encoded text
        // goes over the length limit.
        val longHost = List(12) { "a".repeat(60) }.joinToString(".")
        val cases = listOf(
            invitation.copy(scheme = 3) to "Esquema de firma desconocido.",
            invitation.copy(api = "https://$longHost", ca = "https://$longHost/") to "Invitación demasiado larga.",
        )
        for ((bad, message) in cases) {
            assertEquals(message, assertFailsWith<ClientProblem> { InvitationCodec.encode(bad) }.message, "$bad")
        }
    }

    @Test
    fun decodeRefusesDamagedTextsWithTheirMessages() {
        val damaged = "Invitación dañada."
        val address = "La dirección debe ser una raíz HTTPS sin credenciales ni parámetros."
        val identifier = "Identificador no válido en la invitación."
        val name = "Nombre no válido en la invitación."
        // The valid base JSON in Base64, used to test a text with the wrong scheme and host and a
        // text with the wrong version.
        val encoded = Base64.getEncoder().encodeToString(json().toByteArray())
        // null message: the text is accepted.
        val cases = listOf(
            "x".repeat(2049) to "Invitación demasiado larga.",
            "https://example.org/?v=1&d=$encoded" to "No es una invitación de Secure Documents.",
            "sdoc://alta?v=2&d=$encoded" to "Versión de invitación no admitida.",
            InvitationCodec.PREFIX + "@@@@" to damaged,
            wrap(byteArrayOf(0x7b, 0xff.toByte(), 0x7d)) to damaged,
            wrap("[1,2]") to damaged,
            wrap("{\"api\":") to damaged,
            wrap(json("root" to null)) to "Faltan datos en la invitación.",
            wrap(json("extra" to "1")) to "La invitación trae datos desconocidos.",
            wrap(json("scheme" to "\"2\"")) to damaged,
            wrap(json("scheme" to "2.5")) to damaged,
            wrap(json("api" to "7")) to damaged,
            wrap(json("ca" to "{}")) to damaged,
            wrap(json("name" to "null")) to damaged,
            wrap(json("api" to "\"http://api.example.org\"")) to address,
            wrap(json("ca" to "\"https://ca.example.org/path\"")) to address,
            wrap(json("api" to "\"https://u@api.example.org\"")) to address,
            wrap(json("api" to "\"https://api.example.org/?q=1\"")) to address,
            wrap(json("person" to "\"${"c3".repeat(15)}\"")) to identifier,
            wrap(json("service" to "\"${"5A".repeat(32)}\"")) to identifier,
            wrap(json("root" to "\"${"0g".repeat(32)}\"")) to identifier,
            wrap(json("scheme" to "3")) to "Esquema de firma desconocido.",
            wrap(json("name" to "\"  \"")) to name,
            wrap(json("name" to "\"a\\u0007b\"")) to name,
            wrap(json("name" to "\"\\ud800x\"")) to name,
            wrap(json("name" to "\"${"x".repeat(81)}\"")) to name,
            wrap(json("name" to "\"${"😀".repeat(80)}\"")) to null,
            wrap(json("name" to null, "scheme" to "1")) to null,
        )
        // A null message means decode must succeed. 80 emoji are accepted although each takes two
        // UTF-16 units, while 81 plain characters are refused, so the name limit counts
        // characters. A text with no name and scheme 1 is accepted too.
        for ((text, message) in cases) {
            if (message == null) {
                InvitationCodec.decode(text)
            } else {
                val problem = assertFailsWith<ClientProblem>(text) { InvitationCodec.decode(text) }
                assertEquals(message, problem.message, text)
            }
        }
    }

    /** Renders the matrix with a 4-module quiet zone, 4 pixels a module, and decodes it with ZXing. */
    private fun readBack(matrix: QrMatrix): String {
        val scale = 4
        // The side adds a 4-module quiet zone on each edge. For a 21-module matrix it is (21 + 8)
        // × 4 = 116 pixels.
        val side = (matrix.size + 8) * scale
        val pixels = IntArray(side * side) { index ->
            val x = index % side / scale - 4
            val y = index / side / scale - 4
            val dark = x in 0 until matrix.size && y in 0 until matrix.size && matrix.dark(x, y)
            if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))
        return QRCodeReader().decode(bitmap).text
    }

    @Test
    fun qrCodeOfAnInvitationReadsBack() {
        val text = InvitationCodec.encode(invitation)
        assertEquals(text, readBack(QrCode.encode(text)))
    }

    @Test
    fun qrCodeLimits() {
        // The longest accepted text is exactly 2048 characters including the prefix. An empty text
        // and one of 2049 characters are both refused.
        val longest = InvitationCodec.PREFIX + "A".repeat(2048 - InvitationCodec.PREFIX.length)
        assertEquals(longest, readBack(QrCode.encode(longest)))
        for (text in listOf("", longest + "A")) {
            assertFailsWith<IllegalArgumentException>("${text.length}") { QrCode.encode(text) }
        }
    }
}
