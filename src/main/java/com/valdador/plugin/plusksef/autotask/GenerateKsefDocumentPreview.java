/*
 * Workflow automatic task that turns a KSeF invoice XML file from the archive into a PDF preview
 * and stores the PDF as a new archive document. The definition method declares the task's
 * parameters for the designer, and execute receives them by the same names. execute loads and
 * checks the source file, picks one of two PDF generators from the invoice mode and QR flag, and
 * archives the bytes under a derived name. It then optionally fires document-class actions and
 * writes the document's file id and the generation results into the process variables the caller
 * chose.
 */
package com.valdador.plugin.plusksef.autotask;

import com.plusmpm.util.documents.DocumentEventTypes;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.document.dto.PdfGenerationResult;
import com.valdador.plugin.plusksef.document.enums.Language;
import com.valdador.plugin.plusksef.document.service.ArchiveDocumentService;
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
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@Application
@ComponentsFormScript("dist/plusksef/autotask/GenerateKsefDocumentPreview/pwe_dynamic_form.js")
public class GenerateKsefDocumentPreview {
    /**
     * Task identifier, also used as the prefix of every name and description message key declared
     * in definition, so changing it changes all those keys.
     */
    private static final String ID = "plusksef.autotask.GenerateKsefDocumentPreview";
    /**
     * Default value of invoiceMode and the value execute compares against; the comparison is exact
     * and case-sensitive.
     */
    private static final String ONLINE = "ONLINE";
    

    @Autowired
    private FileService fileService;

    @Autowired
    private KsefDocumentService ksefDocumentService;
    
    @Autowired
    private ArchiveDocumentService archiveDocumentService;
    
    @Autowired
    private DocumentClassActionService documentClassActionService;
    
    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
            .id(ID)
            .name(ID + ".name")
            .description(ID + ".desc")
            .category(Categories.KSEF)               
            .icon(DivanteIcon.SETTINGS)
            .parameter()
                .id("fileId")
                .name(ID + ".param.fileId.name")
                .description(ID + ".param.fileId.desc")
                .type(Types.INTEGER)
                .create()
            .parameter()
                .id("targetFormat")
                .name(ID + ".param.targetFormat.name")
                .description(ID + ".param.targetFormat.desc")
                .type(Types.STRING)
                .defaultValue("PDF")
                .create()
            .parameter()
                .id("addQrCode")
                .name(ID + ".param.addQrCode.name")
                .description(ID + ".param.addQrCode.desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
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
                .id("invoiceMode")
                .name(ID + ".param.invoiceMode.name")
                .description(ID + ".param.invoiceMode.desc")
                .type(Types.STRING)
                .defaultValue(ONLINE)
                .create()
            .parameter()
                .id("pcmConfigId")
                .name(ID + ".param.pcmConfigId.name")
                .description(ID + ".param.pcmConfigId.desc")
                .type(Types.STRING)
                .optional()
                .create()
            .parameter() 
                .id("language")
                .name(ID + ".param.language.name")
                .description(ID + ".param.language.desc")
                .type(Types.STRING)
                .defaultValue("PL")
                .create()
            .parameter()
                .id("variableToSaveKsefNumber")
                .name(ID + ".param.variableToSaveKsefNumber.name")
                .description(ID + ".param.variableToSaveKsefNumber.desc")
                .type(Types.VARIABLE)
                .optional()
                .create()
            .parameter()
                .id("variableToSaveVerificationUrl")
                .name(ID + ".param.variableToSaveVerificationUrl.name")
                .description(ID + ".param.variableToSaveVerificationUrl.desc")
                .type(Types.VARIABLE)
                .optional()
                .create()
            .parameter()
                .id("variableToSaveCertificateUrl")
                .name(ID + ".param.variableToSaveCertificateUrl.name")
                .description(ID + ".param.variableToSaveCertificateUrl.desc")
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
                .id("aggregateAdditionalInfoToPositions")
                .name(ID + ".param.aggregateAdditionalInfoToPositions.name")
                .description(ID + ".param.aggregateAdditionalInfoToPositions.desc")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .optional()
                .create();
    }

    /**
     * Steps are ordered so that nothing is archived until the source file has passed the KSeF
     * check and a PDF has been generated; exceptions from the services propagate unwrapped through
     * the throws clause.
     */
    public void execute(
        @Param Integer fileId,
        @Param String documentClassName,
        @Param Boolean addQrCode,
        @Param Boolean addDocumentToProcess,
        @Param Boolean saveAsNewVersion,
        @Param Variable variableToSaveFileId,
        @Param Boolean executeDocumentAction,
        @Param String invoiceMode,
        @Param String pcmConfigId,
        @Param String language,
        @Param Variable variableToSaveKsefNumber,
        @Param Variable variableToSaveVerificationUrl,
        @Param Variable variableToSaveCertificateUrl,
        @Param String fileName,
        @Param Boolean aggregateAdditionalInfoToPositions,
        WorkflowContext context) throws Exception {

        WfFile wfFile = fileService.getFile(fileId, new String[] {});
        // Assert.isTrue throws IllegalArgumentException with this message when the service rejects
        // the file, stopping the task before any PDF work.
        Assert.isTrue(ksefDocumentService.isKsefInvoiceDocument(wfFile), "The indicated xml file is not a ksef invoice.");

        // Unknown, null or empty language codes fall back to Polish instead of failing.
        Language languageEnum = validateAndGetLanguage(language);
        // A null parameter value is treated as false.
        boolean aggregateInfo = Boolean.TRUE.equals(aggregateAdditionalInfoToPositions);

        PdfGenerationResult pdfGenerationResult = null;
        
        // The offline generator is used only when invoiceMode is not exactly ONLINE and addQrCode
        // is TRUE; for example, OFFLINE with addQrCode false still goes to the first generator,
        // which receives the false flag. invoiceMode must not be null, since equals is called on
        // it.
        if (invoiceMode.equals(ONLINE) || !Boolean.TRUE.equals(addQrCode)) {
            pdfGenerationResult = ksefDocumentService.generatePdfFromKsefInvoiceXml(
                    wfFile, pcmConfigId, addQrCode, languageEnum, aggregateInfo);
        } else {
            // This path takes no addQrCode argument because it is reached only when the flag is
            // TRUE.
            pdfGenerationResult = ksefDocumentService.generatePdfFromOfflineInvoiceXml(
                    wfFile, pcmConfigId, languageEnum, aggregateInfo);
        }

        String newFileName = createFileName(fileName, wfFile);

        // The PDF is copied out of the result's output stream into a byte array for archiving; the
        // result object is kept for the KSeF number and URLs written at the end.
        byte[] pdfBytes = pdfGenerationResult.getPdfOutputStream().toByteArray();
        // Stores the PDF in the given document class under the activity and process of the current
        // context; saveAsNewVersion and addDocumentToProcess are passed through unchanged.
        WfDocument wfDocument = archiveDocumentService.addNewDocumentToArchive(
                documentClassName, newFileName, pdfBytes, null, 
                saveAsNewVersion, addDocumentToProcess, 
                context.getActivityId(), context.getProcessId(), null);

        // Null or false skips the actions; they run with the new-document-in-process event only
        // after the document exists.
        if (Boolean.TRUE.equals(executeDocumentAction)) {
            documentClassActionService.executeProcessActions(wfDocument, DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS, 
                    context.getProcessId(), context.getActivityId());
        }

        // Output variables are written last, so they are set only when archiving, and the actions
        // if enabled, finished without throwing.
        setOutputVariables(variableToSaveFileId, variableToSaveKsefNumber, 
        		variableToSaveVerificationUrl, variableToSaveCertificateUrl, wfDocument, pdfGenerationResult);
    }


	/**
	 * Writes each requested output; a variable left unset in the configuration arrives as null and
	 * is skipped, so any subset of the four outputs can be chosen.
	 */
	private static void setOutputVariables(Variable variableToSaveFileId, Variable variableToSaveKsefNumber,
			Variable variableToSaveVerificationUrl, Variable variableToSaveCertificateUrl, WfDocument wfDocument,
			PdfGenerationResult pdfGenerationResult) {
		if (variableToSaveFileId != null) {
            // Stores the id of the archived PDF document's file, not of the source XML file.
            variableToSaveFileId.setValue(wfDocument.getFile().getId());
        }
		if (variableToSaveKsefNumber != null) {
		    variableToSaveKsefNumber.setValue(pdfGenerationResult.getKsefNumber());
		}
		if (variableToSaveVerificationUrl != null) {
		    variableToSaveVerificationUrl.setValue(pdfGenerationResult.getVerificationUrl());
		}
		if (variableToSaveCertificateUrl != null) {
		    variableToSaveCertificateUrl.setValue(pdfGenerationResult.getCertificateUrl());
		}
	}
    
    /**
     * Matches the lower-cased input against each Language code, so a code can match only if
     * getCode returns it in lower case; for example, the default PL becomes pl before comparison.
     * The first match wins, and no match returns Language.PL.
     */
    private Language validateAndGetLanguage(String language) {
        if (language == null || language.isEmpty()) {
            return Language.PL;
        }
        String languageLower = language.toLowerCase();
        for (Language lang : Language.values()) {
            if (lang.getCode().equals(languageLower)) {
                return lang;
            }
        }
        return Language.PL;
    }
    
    /**
     * A caller name with non-blank text is trimmed and gets .pdf appended unless it already ends
     * with that extension in any case: ' invoice ' becomes 'invoice.pdf', and 'Scan.PDF' stays as
     * is. Otherwise the source file name loses only its last extension, so 'FA_1.xml' gives
     * 'FA_1.pdf' and 'a.b.xml' gives 'a.b.pdf'.
     */
    private String createFileName(String fileName, WfFile wfFile) {
        if (fileName != null && !fileName.trim().isEmpty()) {
            String newFileName = fileName.trim();
            if (!newFileName.toLowerCase().endsWith(".pdf")) {
                newFileName += ".pdf";
            }
            return newFileName;
        } else {
            return FilenameUtils.removeExtension(wfFile.getFileName()) + ".pdf";
        }
    }

}
