/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.interfaces;

import com.google.zxing.WriterException;

import java.io.IOException;

public interface QrCodeService {

    /** PNG of the payload's QR code, qrSize pixels square (or pixelsPerModule per module when qrSize is not positive). */
    byte[] generateQrCode(String payload, int pixelsPerModule, int qrSize) throws WriterException, IOException;

    /** PNG of the given QR PNG with the label centred below it. */
    byte[] addLabelToQrCode(byte[] qrPng, String label) throws IOException;
}
