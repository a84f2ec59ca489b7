/*
 * Encodes non-empty text of at most 2048 characters as a square QrMatrix with ZXing, using medium
 * error correction, no quiet-zone margin and UTF-8.
 */
package org.veltetia.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCode {
    fun encode(text: String): QrMatrix {
        require(text.isNotEmpty() && text.length <= 2048)
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        // A requested size of 0 lets ZXing pick its own minimum size.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        // Flattens the grid row by row, so index 7 in a 5-wide code is x=2, y=1.
        val modules = BooleanArray(bits.width * bits.width) { index ->
            bits[index % bits.width, index / bits.width]
        }
        return QrMatrix(bits.width, modules)
    }
}
