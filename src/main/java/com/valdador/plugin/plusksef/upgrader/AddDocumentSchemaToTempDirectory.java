/*
 * Copies a classpath resource into a folder under the directory named by the "plusworkflow.home"
 * system property. The one-argument copyFile builds the relative target
 * files/ksef/<schemaName>/<base file name> and passes it to the two-argument form. Because
 * schemaName starts as "v1", setSchemaName must run before copying to use another folder. Missing
 * parent directories are created and an existing file is replaced.
 */
package com.valdador.plugin.plusksef.upgrader;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FilenameUtils;

import lombok.SneakyThrows;

public class AddDocumentSchemaToTempDirectory {

    private String schemaName;

    private static final String PLUSWORKFLOW_HOME = "plusworkflow.home";
    private static final String KSEF_INVOICE_SCHEMA_DIR = "files/ksef/";

    public AddDocumentSchemaToTempDirectory() {
        this.schemaName = "v1";
    }

    @SneakyThrows
    void copyFile(String fileToCopy) {
        // FilenameUtils.getName keeps only the last path segment, so "schemas/FA.xsd" with schema
        // "v1" becomes "files/ksef/v1/FA.xsd".
        final String homeDestinationDir = Paths
                .get(KSEF_INVOICE_SCHEMA_DIR, this.schemaName, FilenameUtils.getName(fileToCopy))
                .toString();

        copyFile(fileToCopy, homeDestinationDir);
    }

    @SneakyThrows
    void copyFile(String fileToCopy, String homeDestinationDir) {
        final Path destinationCopyPath = Paths.get(System.getProperty(PLUSWORKFLOW_HOME), homeDestinationDir);

        // fileToCopy is resolved through the class loader, so it is a classpath resource path, not
        // a filesystem path.
        try (InputStream fileInputStream = getClass().getClassLoader().getResource(fileToCopy).openStream()) {
            Path parentDirectory = destinationCopyPath.getParent();
            if (parentDirectory != null && !Files.exists(parentDirectory)) {
                Files.createDirectories(parentDirectory);
            }

            Files.copy(fileInputStream, destinationCopyPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void setSchemaName(final String schemaName) {
        this.schemaName = schemaName;
    }

}
