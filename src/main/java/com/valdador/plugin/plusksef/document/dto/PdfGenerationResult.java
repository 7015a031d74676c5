/*
 * Holds a generated PDF in a ByteArrayOutputStream along with its KSeF number, verification URL
 * and certificate URL.
 */
package com.valdador.plugin.plusksef.document.dto;

import java.io.ByteArrayOutputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PdfGenerationResult {
    private final ByteArrayOutputStream pdfOutputStream;
    private final String ksefNumber;
    private final String verificationUrl;
    private final String certificateUrl;
}
