/*
 * Upgrader task that hands the script and library paths to
 * AddDocumentSchemaToTempDirectory.copyFile. The destination folders are taken from
 * KsefPdfGeneratorService constants, so the copy targets and the service share one definition.
 */
package com.valdador.plugin.plusksef.upgrader;

import com.valdador.plugin.plusksef.document.service.KsefPdfGeneratorService;
import com.valdador.upgrader.change.task.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade task that puts the PDF script and the PDF generator library the script loads into the
 * host's home folder, where KsefPdfGeneratorService runs them from; existing copies are replaced.
 */
public class AddPdfGeneratorToHomeDirectory implements Task {

    private static final Logger log = LoggerFactory.getLogger(AddPdfGeneratorToHomeDirectory.class);

    private static final String SCRIPT = "ksef/scripts/generate-pdf.js";
    private static final String LIBRARY = "ksef/scripts/lib/ksef-pdf-generator.es.js";

    @Override
    public void run() {
        // The script is copied first and the library second; the info line is written only after
        // both copyFile calls return.
        AddDocumentSchemaToTempDirectory copier = new AddDocumentSchemaToTempDirectory();
        copier.copyFile(SCRIPT, KsefPdfGeneratorService.NODE_SCRIPT_HOME_DESTINATION_DIR);
        copier.copyFile(LIBRARY, KsefPdfGeneratorService.JS_LIB_HOME_DESTINATION_DIR);
        log.info("Copied {} and {} to the home folder", SCRIPT, LIBRARY);
    }

    @Override
    public void rollback() {
        // Only a warning is logged; the copied files stay in the home folder.
        log.warn("Rollback is not supported for copying the PDF generator");
    }
}
