/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.services;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import pl.akmf.ksef.sdk.client.interfaces.QrCodeService;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DefaultQrCodeService implements QrCodeService {

    @Override
    public byte[] generateQrCode(String payload, int pixelsPerModule, int qrSize) throws WriterException, IOException {
        int size = qrSize > 0 ? qrSize : pixelsPerModule * (Encoder.encode(payload, ErrorCorrectionLevel.L).getMatrix().getWidth() + 8);
        return png(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)));
    }

    @Override
    public byte[] addLabelToQrCode(byte[] qrPng, String label) throws IOException {
        BufferedImage qr = ImageIO.read(new ByteArrayInputStream(qrPng));
        int width = qr.getWidth();
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, width / 14));
        Graphics2D probe = qr.createGraphics();
        FontMetrics metrics = probe.getFontMetrics(font);
        while (metrics.stringWidth(label) > width - 8 && font.getSize() > 6) {
            font = font.deriveFont((float) font.getSize() - 1);
            metrics = probe.getFontMetrics(font);
        }
        probe.dispose();
        BufferedImage out = new BufferedImage(width, qr.getHeight() + metrics.getHeight() + 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(qr, 0, 0, null);
        g.setColor(Color.BLACK);
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.drawString(label, (width - metrics.stringWidth(label)) / 2, qr.getHeight() + 4 + metrics.getAscent());
        g.dispose();
        return png(out);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
