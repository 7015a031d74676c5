/*
 * Reads archived KSeF invoices through the FileService and turns them into PDFs. The XML bytes go
 * to KsefPdfGeneratorService together with the KSeF number from the document rows and the QR links
 * built by KSeFQrURLGenerator. The static parse and text helpers are the shared XML reader, which
 * KSeFQrURLGenerator also uses. This service and KSeFQrURLGenerator depend on each other through
 * injected fields.
 */
package com.valdador.plugin.plusksef.document.service;

import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;
import com.valdador.plugin.plusksef.db.entity.ImportedDocumentTableEntity;
import com.valdador.plugin.plusksef.db.service.ExportedDocumentTableService;
import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;
import com.valdador.plugin.plusksef.document.dto.PdfGenerationResult;
import com.valdador.plugin.plusksef.document.enums.Language;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads archived KSeF invoices: their bytes, their schema version and their PDF rendering.
 */
@Service
public class KsefDocumentService {

    /** Root namespaces of FA(1), FA(2) and FA(3), in that order. */
    private static final List<String> FA_NAMESPACES = List.of("http://crd.gov.pl/wzor/2021/11/29/11089/",
            "http://crd.gov.pl/wzor/2023/06/29/12648/", "http://crd.gov.pl/wzor/2025/06/25/13775/");

    @Autowired
    private FileService fileService;

    @Autowired
    private ExportedDocumentTableService exportedDocumentTableService;

    @Autowired
    private ImportedDocumentTableService importedDocumentTableService;

    @Autowired
    private KsefPdfGeneratorService ksefPdfGeneratorService;

    @Autowired
    private KSeFQrURLGenerator kSeFQrURLGenerator;

    public byte[] getDocumentBytes(long fileId) throws IOException {
        // The existence check comes first, so a missing file is reported as IOException before any
        // content is fetched.
        if (fileService.getFile(fileId) == null) {
            throw new IOException("No file " + fileId);
        }
        return fileService.getFileContent(fileId);
    }

    /**
     * 1, 2 or 3 for a Faktura root in the FA(1), FA(2) or FA(3) namespace; anything else throws.
     */
    public int getSchemaVersion(byte[] xml) {
        Element root = parse(xml);
        // indexOf gives -1 for an unknown namespace, which makes version 0. A root without a
        // namespace becomes the text "null" through String.valueOf, which is never in the list.
        // For example, the second namespace gives index 1 and version 2.
        int version = FA_NAMESPACES.indexOf(String.valueOf(root.getNamespaceURI())) + 1;
        if (!"Faktura".equals(root.getLocalName()) || version == 0) {
            throw new IllegalArgumentException("Not a KSeF invoice: {" + root.getNamespaceURI() + "}" + root.getLocalName());
        }
        return version;
    }

    public boolean isKsefInvoiceDocument(WfFile file) {
        try {
            // getSchemaVersion never returns less than 1. Every failure, whether a missing file,
            // unparsable XML or a wrong root, arrives as an exception and is turned into false.
            return file != null && getSchemaVersion(getDocumentBytes(file.getId())) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * PDF of an invoice sent online: the KSeF number from its exported or imported row (none when
     * it has no row), QR1 when addQrCode is true.
     */
    public PdfGenerationResult generatePdfFromKsefInvoiceXml(WfFile file, String pcmConfigId, Boolean addQrCode,
            Language language, boolean aggregateAdditionalInfoToPositions) throws Exception {
        // A null addQrCode counts as false. The QR generator reads the file and document rows on
        // its own, so the content is read twice.
        String qr1 = Boolean.TRUE.equals(addQrCode) ? kSeFQrURLGenerator.buildInvoiceVerificationUrl(file, pcmConfigId).getUrl() : null;
        return generate(file, qr1, null, language, aggregateAdditionalInfoToPositions);
    }

    /**
     * PDF of an offline invoice with QR1 and QR2 (QR2 needs the configuration's offline certificate).
     */
    public PdfGenerationResult generatePdfFromOfflineInvoiceXml(WfFile file, String pcmConfigId, Language language,
            boolean aggregateAdditionalInfoToPositions) throws Exception {
        // QR2 has no fallback configuration, so the id is required up front. Both links are built
        // before any PDF work, so a missing offline certificate fails the whole call.
        Assert.hasText(pcmConfigId, "pcmConfigId is required for an offline invoice");
        String qr1 = kSeFQrURLGenerator.buildInvoiceVerificationUrl(file, pcmConfigId).getUrl();
        String qr2 = kSeFQrURLGenerator.buildCertificateVerificationUrl(file, pcmConfigId).getUrl();
        return generate(file, qr1, qr2, language, aggregateAdditionalInfoToPositions);
    }

    private PdfGenerationResult generate(WfFile file, String qr1, String qr2, Language language, boolean aggregate)
            throws Exception {
        // An exported row whose KSeF number is null maps to an empty Optional, so the imported row
        // is consulted then. orElseGet runs that second lookup only in that case or when there is
        // no exported row.
        String ksefNumber = exportedDocumentTableService.getEntity(file.getId()).map(ExportedDocumentTableEntity::getKsefReferenceNumber)
                .orElseGet(() -> importedDocumentTableService.getEntity(file.getId())
                        .map(ImportedDocumentTableEntity::getKsefReferenceNumber).orElse(null));
        byte[] xml = getDocumentBytes(file.getId());
        // The result carries the same KSeF number and links that were passed to the renderer.
        return new PdfGenerationResult(ksefPdfGeneratorService.generatePdfFromXml(xml, ksefNumber, qr1, qr2, language, aggregate),
                ksefNumber, qr1, qr2);
    }

    /** The root element of the XML (namespace aware, no DTDs); IllegalArgumentException when it does not parse. */
    static Element parse(byte[] xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required, because getNamespaceURI and getLocalName, used by
            // getSchemaVersion and text, return null on a DOM that is not namespace aware.
            factory.setNamespaceAware(true);
            // Any DOCTYPE makes parsing fail, which keeps DTD processing and entity expansion out
            // of reach.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            var builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones,
            // instead of the parser's default reporting.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            // Every failure comes out as IllegalArgumentException, including a null array, which
            // ByteArrayInputStream rejects inside the try.
            throw new IllegalArgumentException("Not an XML document: " + e.getMessage(), e);
        }
    }

    /** Trimmed text at the path of child local names, or null. */
    static String text(Element element, String... path) {
        for (String name : path) {
            Node child = element == null ? null : element.getFirstChild();
            // Only direct children are scanned, matched by local name in any namespace. The first
            // match wins, so repeated elements after the first are never reached.
            while (child != null && !(child instanceof Element && name.equals(child.getLocalName()))) {
                child = child.getNextSibling();
            }
            // A miss leaves null, and every later step carries that null through.
            element = (Element) child;
        }
        // getTextContent joins all descendant text, so a path ending on a container returns its
        // concatenated text. An empty element gives an empty string, which callers using
        // Assert.hasText reject.
        return element == null ? null : element.getTextContent().trim();
    }
}
