package com.valdador.plugin.plusksef.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.valdador.plugin.plusksef.HostFixture;
import com.valdador.plugin.plusksef.KsefServerFixture;
import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;
import standin.host.Store;
import standin.ksef.KsefServer;

/** The invoice document jobs through the host: PDF preview, QR images, QR II verification, schema functions. */
class InvoiceDocumentJobsTest {

    static final String NIP = "1111111111";
    static final String SERIAL = "5A17C0DE01";

    private static KsefServer server;
    private static Host host;
    private static String qrUri;
    private static long previews;
    private static byte[] invoice;
    private static long invoiceId;
    private static String ksefNumber;

    @BeforeAll
    static void start() throws Exception {
        String certificate = resource("offline-cert.pem");
        try (InputStream in = new ByteArrayInputStream(certificate.getBytes(StandardCharsets.US_ASCII))) {
            server = KsefServerFixture.start(new KsefServer.Options().token(NIP, "token")
                    .offlineCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)));
        }
        qrUri = "http://127.0.0.1:" + server.port() + "/qr";
        host = HostFixture.start("invoicedocs");
        host.runUpgrade("AddPdfGeneratorToHomeDirectory");
        host.saveConfiguration("offline", KsefServerFixture.v2Config(NIP, "tokenAuth", "token", "offlineCertificate", certificate,
                "offlineCertificatePrivateKey", resource("offline-key.pem")));
        host.addDocumentClass("Faktury", List.of());
        previews = host.addDocumentClass("Podglady", List.of());
        invoice = KsefServerFixture.invoice(NIP, "2222222222", "FV/1/2025", null, false);
        invoiceId = host.addFile("Faktury", "fv1.xml", invoice, Map.of());
        synchronized (server.state()) {
            ksefNumber = server.state().accept(NIP, invoice, false).ksefNumber;
        }
        host.bean(ImportedDocumentTableService.class).addInfo(NIP, "offline", "TEST", ksefNumber, invoiceId, "SUBJECT1");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        server.close();
    }

    static String resource(String name) throws Exception {
        try (InputStream in = InvoiceDocumentJobsTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    static String hash(byte[] content) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(content));
    }

    private static String process() {
        Map<String, String> types = new LinkedHashMap<>();
        for (String name : List.of("fileId", "ksefNo", "qr1", "qr2", "qrUrl", "status", "errors")) {
            types.put(name, name.equals("fileId") ? "INTEGER" : "STRING");
        }
        return host.startProcess("Obieg", "Krok", Map.of(), types);
    }

    /** Runs the application on the process's open activity and returns the process variables' values. */
    private static Map<String, Object> run(String application, String processId, String... args) throws Exception {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String arg : args) {
            String[] nameValue = arg.split("=", 2);
            params.computeIfAbsent(nameValue[0], k -> new ArrayList<>()).add(nameValue[1]);
        }
        host.runApplication(application, processId, host.process(processId).activities.get(0).id, params);
        Map<String, Object> values = new LinkedHashMap<>();
        host.process(processId).variables.forEach((name, v) -> values.put(name, v.value));
        return values;
    }

    private static long id(Object value) {
        return ((Number) value).longValue();
    }

    private static String page(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String decodeQr(BufferedImage image) throws Exception {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
    }

    @Test
    void theUpgradeTaskInstallsTheScriptAndTheLibraryAndTheOfflineKeyIsStoredEncrypted() throws Exception {
        String home = System.getProperty("plusworkflow.home");
        assertTrue(Files.readString(Paths.get(home, "files/ksef/scripts/generate-pdf.js")).contains("generateInvoicePdf"));
        assertTrue(Files.size(Paths.get(home, "files/ksef/scripts/lib/ksef-pdf-generator.es.js")) > 10000);
        String saved = Files.readString(Paths.get(home, "config/com.valdador.plugin-plus-ksef/offline.json"));
        assertTrue(saved.contains("\"offlineCertificatePrivateKey\":\"ENC:") && !saved.contains("PRIVATE KEY"), saved);
    }

    @Test
    void onlinePreviewArchivesThePdfWithTheKsefNumberAndQr1() throws Exception {
        String processId = process();
        Map<String, Object> out = run("GenerateKsefDocumentPreview", processId, "fileId=" + invoiceId, "documentClassName=Podglady",
                "invoiceMode=ONLINE", "variableToSaveFileId=fileId", "variableToSaveKsefNumber=ksefNo",
                "variableToSaveVerificationUrl=qr1", "variableToSaveCertificateUrl=qr2");
        String qr1 = qrUri + "/invoice/" + NIP + "/02-01-2025/" + hash(invoice);
        assertEquals(ksefNumber, out.get("ksefNo"));
        assertEquals(qr1, out.get("qr1"));
        assertEquals("", out.get("qr2"));
        long pdfId = id(out.get("fileId"));
        Store.FileRec pdf = host.file(pdfId);
        assertEquals("fv1.pdf", pdf.name);
        assertEquals(previews, pdf.documentClassId);
        assertEquals(processId, pdf.processes.get(0).processId);
        assertTrue(new String(host.bean(FileService.class).getFileContent(pdfId), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        String invoicePage = page(qr1);
        assertTrue(invoicePage.contains("akmf-alert--success") && invoicePage.contains(ksefNumber), invoicePage);

        // the same name in the process: a new version; saveAsNewVersion=false or another name: a new document
        run("GenerateKsefDocumentPreview", processId, "fileId=" + invoiceId, "documentClassName=Podglady", "addQrCode=false",
                "variableToSaveFileId=fileId", "variableToSaveVerificationUrl=qr1");
        assertEquals(pdfId, id(host.process(processId).variables.get("fileId").value));
        assertEquals(2, host.file(pdfId).versions.size());
        assertEquals("", host.process(processId).variables.get("qr1").value);
        out = run("GenerateKsefDocumentPreview", processId, "fileId=" + invoiceId, "documentClassName=Podglady",
                "saveAsNewVersion=false", "variableToSaveFileId=fileId");
        assertNotEquals(pdfId, id(out.get("fileId")));
        out = run("GenerateKsefDocumentPreview", processId, "fileId=" + invoiceId, "documentClassName=Podglady",
                "fileName= Podgląd ", "addDocumentToProcess=false", "variableToSaveFileId=fileId");
        assertEquals("Podgląd.pdf", host.file(id(out.get("fileId"))).name);
        assertTrue(host.file(id(out.get("fileId"))).processes.isEmpty());
    }

    @Test
    void offlinePreviewCarriesQr1AndTheSignedQr2() throws Exception {
        String processId = process();
        Map<String, Object> out = run("GenerateKsefDocumentPreview", processId, "fileId=" + invoiceId, "documentClassName=Podglady",
                "invoiceMode=OFFLINE", "pcmConfigId=offline", "language=EN", "variableToSaveFileId=fileId",
                "variableToSaveVerificationUrl=qr1", "variableToSaveCertificateUrl=qr2", "variableToSaveKsefNumber=ksefNo");
        assertEquals(qrUri + "/invoice/" + NIP + "/02-01-2025/" + hash(invoice), out.get("qr1"));
        String qr2 = (String) out.get("qr2");
        assertTrue(qr2.startsWith(qrUri + "/certificate/Nip/" + NIP + "/" + NIP + "/" + SERIAL + "/" + hash(invoice) + "/"), qr2);
        assertTrue(page(qr2).contains("akmf-alert--success"));
        assertEquals(ksefNumber, out.get("ksefNo"));
        assertTrue(host.bean(FileService.class).getFileContent(id(out.get("fileId"))).length > 1000);

        IllegalArgumentException noConfig = assertThrows(IllegalArgumentException.class, () -> run("GenerateKsefDocumentPreview",
                processId, "fileId=" + invoiceId, "documentClassName=Podglady", "invoiceMode=OFFLINE"));
        assertEquals("pcmConfigId is required for an offline invoice", noConfig.getMessage());
    }

    @Test
    void aFileThatIsNotAKsefInvoiceIsRefused() throws Exception {
        long note = host.addFile("Faktury", "note.xml", "<Notatka>x</Notatka>".getBytes(StandardCharsets.UTF_8), Map.of());
        String processId = process();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run("GenerateKsefDocumentPreview", processId,
                "fileId=" + note, "documentClassName=Podglady", "variableToSaveFileId=fileId"));
        assertEquals("The indicated xml file is not a ksef invoice.", e.getMessage());
        assertEquals(null, host.process(processId).variables.get("fileId").value);
        AcceptanceException qr = assertThrows(AcceptanceException.class, () -> run("GenerateKsefQrCode", processId,
                "fileId=" + note, "documentClassName=Podglady"));
        assertEquals("The indicated xml file is not a ksef invoice.", qr.getMessage());
    }

    @Test
    void qrImagesOfTheRequestedSizeWithAndWithoutLabel() throws Exception {
        String processId = process();
        Map<String, Object> out = run("GenerateKsefQrCode", processId, "fileId=" + invoiceId, "qrType=QR1", "documentClassName=Podglady",
                "qrCodeWidthAndHeight=240", "variableToSaveFileId=fileId", "variableToSaveQrCodeUrl=qrUrl");
        Store.FileRec png = host.file(id(out.get("fileId")));
        assertEquals("fv1_QR1.png", png.name);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(host.bean(FileService.class).getFileContent(png.id)));
        assertEquals(240, image.getWidth());
        assertEquals(240, image.getHeight());
        assertEquals(qrUri + "/invoice/" + NIP + "/02-01-2025/" + hash(invoice), decodeQr(image));
        assertEquals(decodeQr(image), out.get("qrUrl"));

        out = run("GenerateKsefQrCode", processId, "fileId=" + invoiceId, "qrType=QR2", "pcmConfigId=offline",
                "documentClassName=Podglady", "label=OFFLINE FV/1/2025", "fileName=kod", "variableToSaveFileId=fileId",
                "variableToSaveQrCodeUrl=qrUrl");
        png = host.file(id(out.get("fileId")));
        assertEquals("kod.png", png.name);
        image = ImageIO.read(new ByteArrayInputStream(host.bean(FileService.class).getFileContent(png.id)));
        assertEquals(300, image.getWidth());
        assertTrue(image.getHeight() > 300, "the label goes below the code");
        assertEquals(out.get("qrUrl"), decodeQr(image.getSubimage(0, 0, 300, 300)));
        assertTrue(((String) out.get("qrUrl")).startsWith(qrUri + "/certificate/Nip/"));

        AcceptanceException e = assertThrows(AcceptanceException.class, () -> run("GenerateKsefQrCode", processId,
                "fileId=" + invoiceId, "qrType=QR2", "documentClassName=Podglady"));
        assertEquals("pcmConfigId is required for QR2", e.getMessage());
    }

    @Test
    void verifyOfflineQr2CodeAgainstTheServer() throws Exception {
        String processId = process();
        String qr2 = (String) run("GenerateKsefQrCode", processId, "fileId=" + invoiceId, "qrType=QR2", "pcmConfigId=offline",
                "documentClassName=Podglady", "variableToSaveQrCodeUrl=qrUrl").get("qrUrl");

        Map<String, Object> out = run("VerifyOfflineQr2Code", processId, "qr2Url=" + qr2, "status=status", "errorDescription=errors");
        assertEquals("Weryfikacja prawidłowa", out.get("status"));
        assertEquals("", out.get("errors"));

        String tampered = qr2.replace("/" + hash(invoice) + "/", "/" + hash("other".getBytes(StandardCharsets.UTF_8)) + "/");
        out = run("VerifyOfflineQr2Code", processId, "qr2Url=" + tampered, "status=status", "errorDescription=errors");
        assertEquals("Weryfikacja nieprawidłowa", out.get("status"));
        assertEquals("Podpis linku nie jest prawidłowy dla certyfikatu", out.get("errors"));

        String unknown = qr2.replace("/" + SERIAL + "/", "/ABC/").replace("/" + hash(invoice) + "/", "/xyz/");
        out = run("VerifyOfflineQr2Code", processId, "qr2Url=" + unknown, "status=status", "errorDescription=errors");
        assertEquals("Certyfikat o numerze seryjnym ABC nie został wydany w KSeF; Podpis linku nie jest prawidłowy dla certyfikatu; "
                + "Skrót faktury ma nieprawidłowy format (oczekiwano SHA-256 w Base64URL)", out.get("errors"));

        out = run("VerifyOfflineQr2Code", processId, "qr2Url=" + qrUri + "/invoice/" + NIP + "/02-01-2025/" + hash(invoice),
                "status=status", "errorDescription=errors");
        assertEquals("Weryfikacja nieprawidłowa", out.get("status"));
        assertEquals("Adres nie jest linkiem weryfikacji certyfikatu KSeF (kod QR II). Dozwolone początki adresu: " + qrUri
                + "/certificate, https://qr-demo.ksef.mf.gov.pl/certificate, https://qr.ksef.mf.gov.pl/certificate", out.get("errors"));
    }

    @Test
    void schemaFunctionsOnArchivedFa1Fa2Fa3() throws Exception {
        String fa3 = new String(invoice, StandardCharsets.UTF_8);
        List<String> namespaces = List.of("http://crd.gov.pl/wzor/2021/11/29/11089/", "http://crd.gov.pl/wzor/2023/06/29/12648/",
                "http://crd.gov.pl/wzor/2025/06/25/13775/");
        for (int version = 1; version <= 3; version++) {
            long fileId = host.addFile("Faktury", "fa" + version + ".xml",
                    fa3.replace(namespaces.get(2), namespaces.get(version - 1)).getBytes(StandardCharsets.UTF_8), Map.of());
            for (int asked = 1; asked <= 3; asked++) {
                assertEquals(asked == version, host.callFunction("KSeF.isSchematV" + asked, List.of(String.valueOf(fileId))),
                        "FA(" + version + ") isSchematV" + asked);
            }
        }
    }
}
