/*
 * Records the evidence export of an endorsed version in a CryptoTrace: collect times the building
 * of the files, whose commit is recomputed over the opened content, and exported logs the written
 * package by file name and size only, since content.sdcf holds the document in clear.
 */
package org.veltetia.core

/**
 * Registra en la traza criptográfica la composición y la exportación del
 * paquete de evidencia de las conformidades, sin mostrar el contenido.
 */
internal object EvidenceTrace {

    /**
     * Mide la composición de los archivos; un fallo queda registrado con su
     * error y se vuelve a lanzar.
     */
    fun collect(trace: CryptoTrace, build: () -> Map<String, ByteArray>): Map<String, ByteArray> =
        trace.measure(
            TraceFlow.EVIDENCIA,
            "Componer la evidencia",
            "SHA3-256 · commit del contenido abierto",
            "FIPS 202",
            fields = { files -> listOf(TraceField.Text("Archivos", files.size.toString())) },
        ) { build() }

    /** Registra el paquete guardado: cada archivo con su tamaño y la divergencia. */
    fun exported(trace: CryptoTrace, files: Map<String, ByteArray>, divergence: Boolean) {
        trace.record(
            TraceFlow.EVIDENCIA,
            "Exportar la evidencia",
            "SDOC-ENDORSEMENT-EVIDENCE-v1",
        ) {
            buildList {
                // Only sizes are shown: content.sdcf is the document in clear.
                files.forEach { (name, bytes) -> add(TraceField.Hidden(name, bytes.size)) }
                add(TraceField.Check("Mismo contenido en las firmas", !divergence, if (divergence) "alarma registrada" else null))
            }
        }
    }
}
