/*
 * Holds versioned label strings, each ending in -v1, together with fixed byte counts for keys,
 * commitments, tags, prefixes and a length field. All are private constants, visible only inside
 * this file, except X25519_PRIVATE_BYTES, which IdentityTrace also shows.
 */
package org.veltetia.core

private const val SHARE_HPKE_INFO = "SDOC-SHARE-HPKE-v1"

private const val SHARE_SIGN_LABEL = "SDOC-SHARE-SIGN-v1"

private const val UPLOAD_LABEL = "SDOC-UPLOAD-v1"

private const val INTENT_LABEL = "SDOC-ACCESS-INTENT-v1"

private const val REQUEST_SIGN_LABEL = "SDOC-ACCESS-REQUEST-SIGN-v1"

private const val CONTRIBUTION_HPKE_INFO = "SDOC-ACCESS-CONTRIBUTION-HPKE-v1"

private const val CONTRIBUTION_SIGN_LABEL = "SDOC-ACCESS-CONTRIBUTION-SIGN-v1"

private const val DOCUMENT_KEY_BYTES = 32

internal const val X25519_PRIVATE_BYTES = 32

private const val COMMIT_BYTES = 32

private const val ENDORSEMENT_SIGN_LABEL = "SDOC-ENDORSE-SIGN-v1"

private const val SHOWN_PREFIX_BYTES = 512

private const val HPKE_TAG_BYTES = 16

private const val ENVELOPE_PREFIX_BYTES = 15

private const val MANIFEST_LENGTH_BYTES = 4

/*
 * Turns the bytes that each document operation already produced into a list of display rows
 * (TraceField): secrets appear only as sizes, wire bytes appear as dumps, and checks, digests and
 * layouts get their own rows. The public builders parse incoming bytes through WireLayouts and
 * share private helpers for the envelope, delivery, contribution and party rows. Every public
 * builder runs inside guard, so any parse or slicing exception replaces that builder's whole list
 * with a single fallback row. The object keeps no mutable state, so builders can be called in any
 * order and repeatedly.
 */
/**
 * Rastro de cada operación (sellado, publicación, verificación, apertura,
 * solicitud y aportación), armado desde los bytes que produjo el motor.
 *
 * 1. Todo valor secreto se muestra solo por su tamaño (`TraceField.Hidden`);
 *    jamás aparece como volcado. El preview es del CIFRADO, nunca del
 *    material secreto.
 *
 * 2. Cada corte de arreglo lo hace `ByteArray.copyOfRange`, que lanza
 *    IndexOutOfBoundsException si el rango no cabe y no devuelve
 *    parcial.
 *
 * 3. Cada función pública que arma un rastro ENVUELVE su cuerpo en guard:
 *    si una lectura falla, la muestra degrada a un renglón plano. Así un
 *    fallo de este lado no bloquea la operación que se describe.
 */
object DocumentTrace {

    // -----------------------------------------------------------------------
    // Etiquetas de pasos (que se muestran).
    // -----------------------------------------------------------------------

    const val SEAL = "Cifrar el documento y entregar la clave"

    const val PUBLISH = "Publicar la versión"

    const val VERIFY = "Verificar el sobre"

    const val OPEN_DIRECT = "Abrir el paquete directo"

    const val REQUEST = "Solicitar el acceso"

    const val CONTRIBUTE = "Aportar la parte"

    const val RECEIVE = "Recibir una aportación"

    const val OPEN_JOINT = "Reconstruir la clave y descifrar"


    /**
     * Seal standard label; its text is the GCM_STANDARD and HPKE_STANDARD strings joined by a
     * middle dot, but it is written out rather than built from them.
     */
    const val SEAL_STANDARD = "NIST SP 800-38D · RFC 9180 §5.1"

    const val HPKE_STANDARD = "RFC 9180 §5.1"

    const val GCM_STANDARD = "NIST SP 800-38D"

    // -----------------------------------------------------------------------
    // Etiquetas de primitiva (que se muestran)
    // -----------------------------------------------------------------------

    const val DEVICE_SIGNATURE = "Firma del dispositivo · SHA3-256"

    const val HPKE_SIGNED = "HPKE base · firma del dispositivo"

    const val DIRECT_OPEN = "HPKE base · AES-256-GCM"

    const val JOINT_OPEN = "Shamir GF(2⁸) · AES-256-GCM"

    /** Primitiva del sellado según el modo de reparto. */
    fun sealPrimitive(mode: String): String =
        if (mode == "direct") "AES-256-GCM · HPKE base por destinatario"
        else "AES-256-GCM · Shamir GF(2⁸) · HPKE base"

    /** Primitiva del sobre por su esquema (byte 13 del preámbulo). */
    fun signaturePrimitive(profile: Int): String =
        "${SignatureProfiles.label(profile)} · SHA3-256"

    /** Estándar base de cada esquema de firma.
     * Null para un perfil desconocido. */
    fun signatureStandard(profile: Int): String? = when (profile) {
        // Only profiles 1 and 2 have a standard; any other value, including the 0 that
        // envelopeProfile returns for a short envelope, gives null, so callers must handle a
        // missing standard.
        1 -> "SEC 1 v2 §4.1"
        2 -> "RFC 8017 §8.1"
        else -> null
    }

    /**
     * El perfil del sobre, leído del byte 13 del preámbulo.
     * Un sobre demasiado corto da 0.
     */
    fun envelopeProfile(envelope: ByteArray): Int =
        envelope.getOrNull(13)?.toInt() ?: 0

    // -----------------------------------------------------------------------
    // Envío: cifrado + entrega de K_doc
    // -----------------------------------------------------------------------

    /**
     * Lo que produjo el sellado: `outputs[0]` es el sobre, `outputs[1]` la
     * firma de carga y `outputs[2]` el SDEN del autor.
     */
    fun sealed(manifest: ByteArray, contentBytes: Int, outputs: Array<ByteArray>): List<TraceField> =
        guard {
            // Rows are appended in display order: secret sizes and the manifest digest first, then
            // the parsed envelope, then the upload signature and the author SDEN.
            val fields = mutableListOf<TraceField>()
            fields += TraceField.Hidden("Documento (SDCF)", contentBytes)
            fields += TraceField.Hidden("K_doc", DOCUMENT_KEY_BYTES)
            // The AAD digest is recomputed here from the manifest bytes with
            // EnvelopeSignatures.sha3; it is not read from the envelope.
            fields += TraceField.Digest("AAD = H_manifest", "SHA3-256",
                EnvelopeSignatures.sha3(manifest))
            fields += TraceField.Hidden("Compromiso", COMMIT_BYTES)
            // Sin sobre no queda nada más que rotular; un sobre ilegible
            // degrada a un renglón con su tamaño.
            val envelope = outputs.getOrNull(0) ?: return@guard fields
            // A null view (unparseable envelope) is the only case that gives the size-only row; if
            // the envelope parses but a later slice falls out of range, guard discards every row
            // built so far.
            val view = WireLayouts.envelope(envelope)
            if (view == null) {
                fields += TraceField.Text("Sobre SDEV", TraceFormat.size(envelope.size))
            } else {
                fields += envelopeFields(envelope, view)
                fields += deliveryFields(view)
                fields += TraceField.Bytes("Firma del sobre", view.signature)
                fields += TraceField.Text("Etiqueta del sobre", "SDOC-DOCUMENT-SIGN-v1")
            }
            // A missing outputs[1] or outputs[2] only drops its own row; the fixed label row after
            // each is added either way.
            outputs.getOrNull(1)?.let {
                fields += TraceField.Bytes("Firma de carga", it)
            }
            fields += TraceField.Text("Etiqueta de carga", UPLOAD_LABEL)
            outputs.getOrNull(2)?.let {
                fields += TraceField.Hidden("SDEN del autor", it.size)
            }
            fields += TraceField.Text("Etiqueta SDEN", ENDORSEMENT_SIGN_LABEL)
            fields
        }

    /**
     * El sobre, SEGMENTADO por el índice: el prefijo y cada campo CON
     * SU TAMAÑO. Del texto cifrado se muestran como mucho 512 bytes.
     */
    private fun envelopeFields(envelope: ByteArray, view: EnvelopeView): List<TraceField> {
        // Caps the dump: a 2000-byte ciphertext shows its first 512 bytes, while a 300-byte one
        // shows all 300.
        val previewBytes = minOf(view.ciphertextBytes, SHOWN_PREFIX_BYTES)
        val start = view.ciphertextOffset
        // copyOfRange throws if ciphertextOffset plus previewBytes runs past the end of the
        // envelope, and that exception reaches the guard in sealed.
        val sample = envelope.copyOfRange(start, start + previewBytes)
        // Tells the reader whether the dump is cut: 2000 bytes gives "Inicio del texto cifrado",
        // 300 bytes gives "Texto cifrado".
        val totalLabel = if (previewBytes < view.ciphertextBytes)
            "Inicio del texto cifrado" else "Texto cifrado"
        // Segments follow the byte order of the envelope: a fixed 15-byte prefix and a 4-byte
        // manifest length, then sizes taken from the parsed view.
        val layout = listOf(
            Segment("Prefijo", ENVELOPE_PREFIX_BYTES),
            Segment("Longitud del manifiesto", MANIFEST_LENGTH_BYTES),
            Segment("Manifiesto", view.manifestBytes),
            Segment("Nonce", view.nonce.size),
            Segment("Tag", view.tag.size),
            Segment("Texto cifrado", view.ciphertextBytes),
            Segment("Paquetes SDSP", view.packetBlockBytes),
            Segment("Longitud de firma", view.signatureFieldBytes),
            Segment("Firma", view.signature.size)
        )
        // The ciphertext row carries the truncated sample plus the full ciphertext length, so both
        // the dump and the real size can be shown.
        return listOf(
            TraceField.Bytes("Nonce GCM", view.nonce),
            TraceField.Bytes("Tag GCM", view.tag),
            TraceField.Bytes(totalLabel, sample, view.ciphertextBytes),
            TraceField.Layout("Sobre SDEV", layout)
        )
    }

    /** El reparto de K_doc, con la carga cifrada por destinatario. */
    private fun deliveryFields(view: EnvelopeView): List<TraceField> {
        // Modo 2 = entrega directa; cualquier otro, reparto Shamir.
        val direct = view.mode == 2
        val fields = mutableListOf<TraceField>()
        fields += if (direct) {
            TraceField.Text("Reparto", "K_doc completa por destinatario (${view.packets.size})")
        } else {
            // Shamir mode splits the key between client and office, and the office half is split
            // again among lawyers; with threshold 2 and 3 lawyers the row ends "despacho: 2 de 3
            // abogados".
            val outer = "2 de 2 (cliente · despacho)"
            val inner = "${view.threshold} de ${view.lawyers} abogados"
            TraceField.Text("Reparto", "Shamir $outer; despacho: $inner")
        }
        // The suite is taken from the first readable packet only; if every packet is null, the
        // suite row is left out.
        view.packets.filterNotNull().firstOrNull()?.let {
            fields += TraceField.Text("Suite HPKE", it.suite)
        }
        fields += TraceField.Text(
            "info HPKE", "$SHARE_HPKE_INFO ‖ cabecera SDSP")
        fields += TraceField.Text("Etiqueta SDSP", SHARE_SIGN_LABEL)
        val inner = if (direct) "Carga con K_doc" else "Parte"
        // Null packets are iterated too, so each recipient's number matches its packet's position;
        // a null packet gets a placeholder row instead of its four detail rows.
        view.packets.forEachIndexed { i, packet ->
            val label = "Destinatario ${i + 1}"
            if (packet == null) {
                fields += TraceField.Text(label, "paquete no legible")
            } else {
                fields += TraceField.Text(label, party(packet))
                // El texto cifrado lleva 16 bytes de tag AEAD.
                fields += TraceField.Hidden("$inner ${i + 1}",
                    packet.ciphertext.size - HPKE_TAG_BYTES)
                fields += TraceField.Bytes("enc ${i + 1}", packet.enc)
                fields += TraceField.Bytes("Cifrado ${i + 1}", packet.ciphertext)
                fields += TraceField.Bytes("Firma SDSP ${i + 1}", packet.signature)
            }
        }
        return fields
    }

    /** Etapa de publicación: el sobre, la firma de CARGA y el recibo. */
    fun published(
        envelope: ByteArray,
        signature: String,
        version: Long
    ): List<TraceField> = guard {
        val detail = "versión $version · ${TraceFormat.size(envelope.size)}"
        // The upload signature arrives as text and is turned into bytes with Encoding.base64,
        // called with 384; any exception there is caught by guard.
        val signatureBytes = Encoding.base64(signature, 384)
        listOf(
            TraceField.Bytes("Sobre enviado", envelope),
            TraceField.Bytes("Firma de carga", signatureBytes),
            TraceField.Text("Etiqueta", UPLOAD_LABEL),
            TraceField.Check("Recibo del servidor", true, detail)
        )
    }

    // -----------------------------------------------------------------------
    // Apertura directa: verificación del sobre
    // -----------------------------------------------------------------------

    /**
     * Verificación de la versión: certificados del autor y firma del
     * sobre, más la firma, el modo de reparto y el hash del sobre.
     */
    fun verified(version: NativeDocumentVersion): List<TraceField> = guard {
        val fields = mutableListOf<TraceField>()
        // The certificate and signature checks are always written as passed; only the envelope
        // parse decides whether the signature and mode rows appear.
        fields += TraceField.Check("Certificados del autor", true,
            "cadena y vigencia al admitir · emisor del manifiesto")
        fields += TraceField.Check("Firma del sobre", true, "SDOC-DOCUMENT-SIGN-v1")
        val view = WireLayouts.envelope(version.envelope)
        if (view != null) {
            fields += TraceField.Bytes("Firma", view.signature)
            fields += TraceField.Text("Modo de reparto", modeName(view.mode))
        }
        // The hash comes from version.envelopeHash; it is not recomputed from the envelope bytes.
        fields += TraceField.Digest("Hash del sobre", "SHA3-256", version.envelopeHash)
        fields
    }

    /**
     * Apertura directa. `packet` es la entrega aceptada o el paquete
     * propio del sobre, según `accepted`; si es null o ilegible, su
     * bloque simplemente se omite.
     */
    fun openedDirect(
        packet: ByteArray?,
        accepted: Boolean,
        outputs: Array<ByteArray>
    ): List<TraceField> = guard {
        val source = if (accepted) "entrega aceptada" else "paquete propio del sobre"
        val fields = mutableListOf<TraceField>()
        fields += TraceField.Text("Paquete", source)
        // A null packet or a failed sharePacket parse both skip the three byte rows; the check and
        // hidden rows below are still added.
        val sealed = packet?.let { WireLayouts.sharePacket(it) }
        if (sealed != null) {
            fields += TraceField.Bytes("enc", sealed.enc)
            fields += TraceField.Bytes("Cifrado HPKE", sealed.ciphertext)
            fields += TraceField.Bytes("Firma SDSP", sealed.signature)
        }
        fields += TraceField.Check("Firma del emisor", true, SHARE_SIGN_LABEL)
        fields += TraceField.Hidden("Privada de recepción", X25519_PRIVATE_BYTES)
        fields += TraceField.Hidden("K_doc", DOCUMENT_KEY_BYTES)
        fields += TraceField.Check("AES-256-GCM", true, "AAD = H_manifest")
        // outputs[0] es el documento; outputs[1], el compromiso.
        outputs.getOrNull(0)?.let {
            fields += TraceField.Hidden("Documento (SDCF)", it.size)
        }
        outputs.getOrNull(1)?.let {
            fields += TraceField.Hidden("Compromiso", it.size)
        }
        fields
    }

    /**
     * El paquete PROPIO del dispositivo dentro del sobre, buscado por
     * identidad del dispositivo. Null si el sobre no se lee o el
     * dispositivo no figura entre los destinatarios.
     */
    fun ownPacket(envelope: ByteArray, deviceId: String): ByteArray? {
        // Recipients are matched by the device field of each parsed packet, and null packets never
        // match.
        val view = WireLayouts.envelope(envelope) ?: return null
        val index = view.packets.indexOfFirst { it?.device == deviceId }
        // When no packet matches, indexOfFirst gives -1 and getOrNull(-1) gives null, so a missing
        // device yields null instead of throwing; this relies on packets and packetBytes sharing
        // positions.
        return view.packetBytes.getOrNull(index)
    }

    /**
     * Builds the access-request trace; outputs[0] is never read, and the temporary private key
     * appears only as its 32-byte size.
     */
    fun requested(outputs: Array<ByteArray>): List<TraceField> = guard {
        val fields = mutableListOf<TraceField>()
        fields += TraceField.Hidden("Privada temporal X25519", X25519_PRIVATE_BYTES)
        // outputs[1] es el SDAR firmado; sin él no queda nada más que rotular.
        val signed = outputs.getOrNull(1) ?: return@guard fields
        // If the SDAR cannot be parsed, the four parsed rows are skipped, but the raw signed bytes
        // and their label are still shown.
        val request = WireLayouts.request(signed)
        if (request != null) {
            fields += TraceField.Bytes("Pública temporal", request.temporaryPublic)
            fields += TraceField.Text("Esquema", SignatureProfiles.label(request.profile))
            fields += TraceField.Text("Quórum",
                "cliente + ${request.threshold} de ${request.lawyers}")
            fields += TraceField.Text("Vigencia", "${request.lifetimeSeconds} s")
        }
        fields += TraceField.Bytes("SDAR firmado", signed)
        fields += TraceField.Text("Etiqueta", REQUEST_SIGN_LABEL)
        // The intent signature row appears only when outputs has a third entry; its label row is
        // added regardless.
        outputs.getOrNull(2)?.let {
            fields += TraceField.Bytes("Firma de intención", it)
        }
        fields += TraceField.Text("Etiqueta de intención", INTENT_LABEL)
        fields
    }

    // -----------------------------------------------------------------------
    // Aportaciones a un acceso
    // -----------------------------------------------------------------------

    /** Recepción de una aportación SDAC. */
    fun received(wire: ByteArray): List<TraceField> = guard {
        val fields = mutableListOf<TraceField>()
        // The signature check is always written as passed here; the parsed rows come from
        // contributionFields.
        fields += TraceField.Check("Firma SDAC", true, CONTRIBUTION_SIGN_LABEL)
        fields += TraceField.Hidden("Privada temporal X25519", X25519_PRIVATE_BYTES)
        fields.addAll(contributionFields(wire))
        fields
    }

    /**
     * Aportación propia: la privada de recepción se etiqueta como
     * `Hidden` con su TAMAÑO, jamás se vuelca.
     */
    fun contributed(wire: ByteArray): List<TraceField> = guard {
        val fields = mutableListOf<TraceField>()
        // In this trace the reception private key stands where received shows the temporary X25519
        // key, and it too appears only as its 32-byte size.
        fields += TraceField.Hidden("Privada de recepción", X25519_PRIVATE_BYTES)
        fields.addAll(contributionFields(wire))
        fields += TraceField.Text("info HPKE", "$CONTRIBUTION_HPKE_INFO ‖ contexto SDAC")
        fields
    }

    /** Los bytes de una SDAC: quién aporta, el tamaño de su parte,
     *  el cifrado HPKE y la SDAC firmada. */
    private fun contributionFields(wire: ByteArray): List<TraceField> {
        val fields = mutableListOf<TraceField>()
        // Rows from the parsed view come first; the raw SDAC dump and its label are added even
        // when parsing returns null.
        WireLayouts.contribution(wire)?.let { view ->
            fields += TraceField.Text("Aporta", party(view))
            // The share size is the HPKE ciphertext minus the 16-byte AEAD tag, the same rule
            // deliveryFields uses.
            fields += TraceField.Hidden("Parte", view.ciphertext.size - HPKE_TAG_BYTES)
            fields += TraceField.Bytes("enc", view.enc)
            fields += TraceField.Bytes("Cifrado HPKE", view.ciphertext)
        }
        fields += TraceField.Bytes("SDAC firmado", wire)
        fields += TraceField.Text("Etiqueta", CONTRIBUTION_SIGN_LABEL)
        return fields
    }

    /**
     * Resumen de la reconstrucción conjunta: las aportaciones contadas,
     * quién aportó y el documento; la clave reconstruida solo se rotula
     * como `Hidden` con su tamaño.
     */
    fun openedJoint(
        quorum: JointQuorum,
        contributors: Set<String>,
        intent: String,
        content: ByteArray
    ): List<TraceField> = guard {
        val fields = mutableListOf<TraceField>()
        // With clients 1, lawyers 2 and threshold 3, the row reads "cliente 1/1 · abogados 2/3".
        val tally = "cliente ${quorum.clients}/1 · abogados ${quorum.lawyers}/${quorum.threshold}"
        fields += TraceField.Text("Aportaciones", tally)
        if (contributors.isNotEmpty()) {
            // Los aportantes se muestran por su identificador abreviado.
            val names = contributors.sorted().joinToString(" · ") { shortId(it) }
            fields += TraceField.Text("Aportan", names)
        }
        fields += TraceField.Hidden("K_doc", DOCUMENT_KEY_BYTES)
        fields += TraceField.Check("Firma del sobre", true, "SDOC-DOCUMENT-SIGN-v1")
        fields += TraceField.Check("AES-256-GCM", true, "AAD = H_manifest")
        fields += TraceField.Hidden("Documento (SDCF)", content.size)
        // Only the "open" intent adds the 32-byte commitment row; any other intent leaves it out.
        if (intent == "open") {
            fields += TraceField.Hidden("Compromiso", COMMIT_BYTES)
        }
        fields
    }

    // -----------------------------------------------------------------------
    // Helpers compartidos
    // -----------------------------------------------------------------------

    /** Envuelve una lectura de bytes entrantes para que jamás aborte
     *  la acción que describe. */
    private inline fun guard(build: () -> List<TraceField>): List<TraceField> = try {
        // Because guard is inline, a return@guard inside a builder's lambda ends that lambda with
        // the list built so far.
        build()
    } catch (_: Throwable) {
        // Throwable is caught, so errors as well as exceptions end here, and any partial list is
        // dropped in favour of this single row.
        listOf(TraceField.Text("Lectura", "no disponible"))
    }

    private fun party(view: SealedShareView): String {
        // Rol 1 = cliente; cualquier otro, abogado.
        val role = if (view.role == 1) "cliente" else "abogado"
        return "$role · índice ${view.index} · ${shortId(view.person)}"
    }

    /**
     * take(8) does not throw on shorter ids, so a 5-character id is shown whole, with the ellipsis
     * still added.
     */
    private fun shortId(id: String) = id.take(8) + "…"

    private fun modeName(mode: Int) = when (mode) {
        // The text names byte 14 of the envelope, the byte the parsed view's mode is read from;
        // values other than 1 and 2 show as unknown.
        1 -> "conjunto (byte 14 = 1)"
        2 -> "directo (byte 14 = 2)"
        else -> "desconocido"
    }
}
