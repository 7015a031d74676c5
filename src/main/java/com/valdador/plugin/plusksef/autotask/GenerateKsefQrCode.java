/*
 * Workflow automatic task that builds a KSeF verification URL for an invoice XML file in the
 * archive, renders it as a PNG QR code, and archives the image as a new document. execute
 * validates the parameters and picks the URL builder by qrType. It passes the URL to
 * generateQrCodePng, names the file with createFileName and archives it, then optionally runs
 * document-class actions and fills the chosen process variables. Every failure inside execute
 * reaches the workflow as an AcceptanceException carrying the original message.
 */
package com.valdador.plugin.plusksef.autotask;

import com.plusmpm.util.documents.DocumentEventTypes;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.document.service.ArchiveDocumentService;
import com.valdador.plugin.plusksef.document.service.KSeFQrURLGenerator;
import com.valdador.plugin.plusksef.document.service.KsefDocumentService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import pl.akmf.ksef.sdk.api.services.DefaultQrCodeService;
import pl.akmf.ksef.sdk.client.interfaces.QrCodeService;

@Application
@ComponentsFormScript("dist/plusksef/autotask/GenerateKsefQrCode/pwe_dynamic_form.js")
public class GenerateKsefQrCode {

    /**
     * Task identifier and the prefix for every message key declared in definition.
     */
    private static final String ID = "plusksef.autotask.GenerateKsefQrCode";
    /**
     * The two accepted qrType values; execute compares them exactly, so lower-case qr1 is
     * rejected.
     */
    private static final String QR1 = "QR1";
    private static final String QR2 = "QR2";
    /**
     * Constant second argument to generateQrCode, passed alongside the requested width and height.
     */
    private static final int PIXELS_PER_MODULE = 20;

    @Autowired
    private FileService fileService;

    @Autowired
    private KsefDocumentService ksefDocumentService;

    @Autowired
    private ArchiveDocumentService archiveDocumentService;

    @Autowired
    private DocumentClassActionService documentClassActionService;

    @Autowired
    private KSeFQrURLGenerator kSeFQrURLGenerator;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
            .id(ID)
            .name(ID + ".name")
            .description(ID + ".desc")
            .category(Categories.KSEF)               
            .icon(DivanteIcon.IMAGE)
            .parameter()
                .id("fileId")
                .name(ID + ".param.fileId.name")
                .description(ID + ".param.fileId.desc")
                .type(Types.INTEGER)
                .create()
            .parameter()
                .id("qrType")
                .name(ID + ".param.qrType.name")
                .description(ID + ".param.qrType.desc")
                .type(Types.STRING)
                .defaultValue(QR1)
                .create()
            .parameter()
                .id("pcmConfigId")
                .name(ID + ".param.pcmConfigId.name")
                .description(ID + ".param.pcmConfigId.desc")
                .type(Types.STRING)
                .optional()
                .create()
            .parameter()
                .id("documentClassName")
                .name(ID + ".param.documentClassName.name")
                .description(ID + ".param.documentClassName.desc")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("addDocumentToProcess")
                .name(ID + ".param.addDocumentToProcess.name")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
            .parameter()
                .id("saveAsNewVersion")
                .name(ID + ".param.saveAsNewVersion.name")
                .description(ID + ".param.saveAsNewVersion.desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
            .parameter()
                .id("executeDocumentAction")
                .name(ID + ".param.executeDocumentAction.name")
                .description(ID + ".param.executeDocumentAction.desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
            .parameter()
                .id("variableToSaveFileId")
                .name(ID + ".param.variableToSaveFileId.name")
                .description(ID + ".param.variableToSaveFileId.desc")
                .type(Types.VARIABLE)
                .optional()
                .create()
            .parameter()
                .id("variableToSaveQrCodeUrl")
                .name(ID + ".param.variableToSaveQrCodeUrl.name")
                .description(ID + ".param.variableToSaveQrCodeUrl.desc")
                .type(Types.VARIABLE)
                .optional()
                .create()
            .parameter()
                .id("fileName")
                .name(ID + ".param.fileName.name")
                .description(ID + ".param.fileName.desc")
                .type(Types.STRING)
                .optional()
                .create()
                 .parameter()
                .id("label")
                .name(ID + ".param.label.name")
                .description(ID + ".param.label.desc")
                .type(Types.STRING)
                .optional()
                .create()
                 .parameter()
                .id("qrCodeWidthAndHeight")
                .name(ID + ".param.qrCodeWidthAndHeight.name")
                .description(ID + ".param.qrCodeWidthAndHeight.desc")
                .type(Types.INTEGER)
                .defaultValue(300)
                .create();
    }

    /**
     * The try block covers every step. Assert failures, the invalid-qrType exception, service
     * errors and a null size failing on unboxing are all rethrown as AcceptanceException with the
     * same message and the original as cause.
     */
    public void execute(
            @Param Integer fileId,
            @Param String qrType,
            @Param String pcmConfigId,
            @Param String documentClassName,
            @Param Boolean addDocumentToProcess,
            @Param Boolean saveAsNewVersion,
            @Param Boolean executeDocumentAction,
            @Param Variable variableToSaveFileId,
            @Param Variable variableToSaveQrCodeUrl,
            @Param String fileName,
            @Param String label,
            @Param Integer qrCodeWidthAndHeight,
            WorkflowContext context) throws Exception {

        try {
            // Required inputs are checked before any service call; hasText also rejects empty and
            // whitespace-only strings.
            Assert.notNull(fileId, "fileId is required");
            Assert.hasText(qrType, "qrType is required");
            Assert.hasText(documentClassName, "documentClassName is required");

            WfFile wfFile = fileService.getFile(fileId, new String[] {});
            Assert.isTrue(ksefDocumentService.isKsefInvoiceDocument(wfFile), "The indicated xml file is not a ksef invoice.");

            String qrUrl;
            // QR1 builds an invoice verification URL from the file alone, while QR2 builds a
            // certificate verification URL and also needs pcmConfigId; any other value fails.
            if (QR1.equals(qrType)) {
                qrUrl = kSeFQrURLGenerator.buildInvoiceVerificationUrl(wfFile).getUrl();
            } else if (QR2.equals(qrType)) {
                Assert.hasText(pcmConfigId, "pcmConfigId is required for QR2");
                qrUrl = kSeFQrURLGenerator.buildCertificateVerificationUrl(wfFile, pcmConfigId).getUrl();
            } else {
                throw new IllegalArgumentException("Invalid qrType: " + qrType + ". Expected QR1 or QR2.");
            }

            // Stops the task if the builder returned null or blank text, before any image is made
            // or archived.
            Assert.hasText(qrUrl, "QR code URL cannot be empty");

            // qrCodeWidthAndHeight is unboxed to int for this call, so a null value throws here
            // inside the try block.
            byte[] qrCodePngBytes = generateQrCodePng(qrUrl, label, qrCodeWidthAndHeight);

            String newFileName = createFileName(fileName, wfFile, qrType);

            // Archives the PNG under the current activity and process, with saveAsNewVersion and
            // addDocumentToProcess passed through.
            WfDocument wfDocument = archiveDocumentService.addNewDocumentToArchive(
                    documentClassName, newFileName, qrCodePngBytes, null,
                    saveAsNewVersion, addDocumentToProcess,
                    context.getActivityId(), context.getProcessId(), null);

            // Actions run only for an explicit TRUE and only after the document exists.
            if (Boolean.TRUE.equals(executeDocumentAction)) {
                documentClassActionService.executeProcessActions(wfDocument, DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS,
                        context.getProcessId(), context.getActivityId());
            }

            // Each output variable is optional and skipped when null; the file id is that of the
            // new PNG document, and the URL is the exact text encoded in the QR code.
            if (variableToSaveFileId != null) {
                variableToSaveFileId.setValue(wfDocument.getFile().getId());
            }
            if (variableToSaveQrCodeUrl != null) {
                variableToSaveQrCodeUrl.setValue(qrUrl);
            }

        } catch (Exception e) {
            throw new AcceptanceException(e.getMessage(), e);
        }
    }

    /**
     * Creates a fresh DefaultQrCodeService per call and encodes the URL at the requested size. A
     * label is added only when it has non-whitespace text, so a null, empty or blank label returns
     * the bare QR image bytes.
     */
    private byte[] generateQrCodePng(String qrUrl, String label, int qrCodeWidthAndHeight) throws Exception {
        QrCodeService qrCodeService = new DefaultQrCodeService();
        byte[] qrBytes = qrCodeService.generateQrCode(qrUrl, PIXELS_PER_MODULE, qrCodeWidthAndHeight);

        if (StringUtils.isNotBlank(label)) {
            return qrCodeService.addLabelToQrCode(qrBytes, label);
        }

        return qrBytes;
    }

    /**
     * A non-blank caller name is trimmed and given a .png suffix unless it already ends with one
     * in any case, so ' code ' becomes 'code.png'. Otherwise the source name minus its last
     * extension gets the QR type appended: 'FA_1.xml' with QR2 gives 'FA_1_QR2.png', which keeps
     * the QR1 and QR2 images of one invoice apart.
     */
    private String createFileName(String fileName, WfFile wfFile, String qrType) {
        if (StringUtils.isNotBlank(fileName)) {
            String newFileName = fileName.trim();
            if (!newFileName.toLowerCase().endsWith(".png")) {
                newFileName = newFileName + ".png";
            }
            return newFileName;
        } else {
            String baseName = FilenameUtils.removeExtension(wfFile.getFileName());
            return baseName + "_" + qrType + ".png";
        }
    }
}
