package com.valdador.plugin.plusksef.document.service;

import com.valdador.plugin.core.lib.service.NodeService;
import com.valdador.plugin.plusksef.document.enums.Language;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Renders KSeF invoices to PDF by running a Node.js script as a child process: XML goes in on
 * stdin, PDF bytes come back on stdout.
 */
@Service
public class KsefPdfGeneratorService {

    private static final Logger log = LoggerFactory.getLogger(KsefPdfGeneratorService.class);

    public static final String NODE_SCRIPT_HOME_DESTINATION_DIR = "files/ksef/scripts/generate-pdf.js";
    public static final String JS_LIB_HOME_DESTINATION_DIR = "files/ksef/scripts/lib/ksef-pdf-generator.es.js";

    private static final int TIMEOUT_SECONDS = 60;

    private static final String PLUSWORKFLOW_HOME = "plusworkflow.home";

    private static final String SKIP_MARKER = "SKIP";

    @Autowired
    NodeService nodeService;

    /**
     * Generates a PDF from the given KSeF invoice XML document (UTF-8 encoded bytes).
     */
    public ByteArrayOutputStream generatePdfFromXml(byte[] xmlDocumentBytes) throws IOException, InterruptedException {
        // Blank strings become the SKIP marker in the overload below, so the script gets no KSeF
        // number or QR codes and renders Polish.
        return generatePdfFromXml(
            xmlDocumentBytes,
            "",
            "",
            "",
            Language.PL,
            false);
    }

    /**
     * Generates a PDF from the given KSeF invoice XML document (UTF-8 encoded bytes).
     *
     * @param xmlDocumentBytes The XML document bytes in UTF-8 encoding.
     * @param nrKSeF           The KSeF number to place on the invoice.
     * @param qrCode           The QR1 code data to place on the invoice.
     * @param qrCode2          The QR2 code data to place on the invoice.
     * @param language         The language of the generated PDF.
     * @param aggregateAdditionalInfoToPositions
     *                         Flag passed to the generator script.
     * @return An in-memory PDF stream containing the generated invoice.
     * @throws IOException          If PDF generation fails (timeout, error,
     *                              etc.).
     * @throws InterruptedException If the process is interrupted.
     */
    public ByteArrayOutputStream generatePdfFromXml(
            byte[] xmlDocumentBytes,
            String nrKSeF,
            String qrCode,
            String qrCode2,
            Language language,
            boolean aggregateAdditionalInfoToPositions)
            throws IOException, InterruptedException {

        // Paths to Node.js script and executable
        Path scriptPath = Paths.get(
                System.getProperty(PLUSWORKFLOW_HOME),
                NODE_SCRIPT_HOME_DESTINATION_DIR);

        // Fails with IOException before any process starts if the Node binary is missing or not
        // executable.
        Path nodeExecutablePath = resolveNodeExecutable();

        // Prepare the command to execute
        ProcessBuilder
                processBuilder =
                new ProcessBuilder(nodeExecutablePath.toString(),
                                   scriptPath.toString(),
                                   // nrKSeF
                                   StringUtils.isNotBlank(nrKSeF) ? nrKSeF : SKIP_MARKER,
                                   // qrCode
                                   StringUtils.isNotBlank(qrCode) ? qrCode : SKIP_MARKER,
                                   // qrCode2
                                   StringUtils.isNotBlank(qrCode2) ? qrCode2 : SKIP_MARKER,
                                   // language
                                   language != null ? language.getCode() : SKIP_MARKER,
                                   // aggregateAdditionalInfoToPositions
                                   Boolean.toString(aggregateAdditionalInfoToPositions));

        // Merging stderr into stdout means any script diagnostics land in the same buffer as the
        // PDF; this is why the buffer is logged as text on a non-zero exit and why only the exit
        // code separates a PDF from an error message.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();

        // Write the XML bytes to the script's STDIN
        try (OutputStream stdin = process.getOutputStream()) {
            // Closing stdin after the write signals end of input to the script; stdout is read
            // only after the whole document has been written.
            stdin.write(xmlDocumentBytes);
            stdin.flush();
        }

        // Read the PDF bytes from the script's STDOUT
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Reading to EOF blocks until the script closes stdout, so the timeout below only counts
        // time left after output ends, not the whole run.
        try (InputStream stdout = process.getInputStream()) {
            IOUtils.copy(stdout, outputStream);
        }

        // Wait for the process to finish (with timeout)
        boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // On timeout the process is killed and nothing collected so far is returned.
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("PDF generation timeout after " + TIMEOUT_SECONDS + " seconds");
        }

        int exitCode = process.exitValue();
        if (exitCode != 0) {
            String errorOutput = outputStream.toString("UTF-8");
            log.error("PDF generation failed with exit code {}: {}", exitCode, errorOutput);
            throw new IOException("PDF generation failed with exit code " + exitCode + ": " + errorOutput);
        }

        // A zero exit with no output still counts as failure, so callers never get an empty
        // stream.
        if (outputStream.size() == 0) {
            throw new IOException("PDF was not generated");
        }

        return outputStream;
    }

    /**
     * Both branches resolve against the plusworkflow.home system property; only the relative path
     * from NodeService differs per OS.
     */
    private Path resolveNodeExecutable() throws IOException {
        if (isWindows()) {
            Path windowsNode = Paths.get(System.getProperty(PLUSWORKFLOW_HOME), nodeService.getWindowsHomeDestinationPath());
            return ensureExecutableExists(windowsNode);
        } else {
            Path unixNode = Paths.get(System.getProperty(PLUSWORKFLOW_HOME), nodeService.getLinuxHomeDestinationPath());
            return ensureExecutableExists(unixNode);
        }
    }

    private Path ensureExecutableExists(Path executablePath) throws IOException {
        // The path must exist, be a regular file and be executable; a directory or non-executable
        // file at that path is rejected.
        if (Files.exists(executablePath) && Files.isRegularFile(executablePath) && Files.isExecutable(executablePath)) {
            return executablePath;
        }
        throw new IOException("Node executable not found at " + executablePath);
    }

    private static boolean isWindows() {
        // Substring match on the lower-cased os.name; a missing property gives an empty string and
        // therefore the non-Windows path.
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("win");
    }
}
