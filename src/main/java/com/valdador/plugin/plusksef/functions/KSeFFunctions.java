/*
 * Exposes three server-side functions that each load a document's bytes by file id through the
 * document service. Each then asks the service for the schema version and returns whether it
 * equals 1, 2 or 3 respectively.
 */
package com.valdador.plugin.plusksef.functions;

import static com.valdador.pwfl.core.function.Function.FunctionAccessibility.SERVER;

import com.valdador.plugin.plusksef.document.service.KsefDocumentService;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import org.springframework.beans.factory.annotation.Autowired;

@Functions
public class KSeFFunctions {

    @Autowired
    private KsefDocumentService ksefDocumentService;

    @Function(value = "KSeF.isSchematV1", accessibility = SERVER)
    public Boolean ksefIsSchematV1(long fileId) throws Exception {
        // Each call reads the file again. Any failure reading it or detecting its version is
        // thrown to the caller rather than turned into false.
        byte[] bytes = ksefDocumentService.getDocumentBytes(fileId);
        // A detected version outside 1 to 3 makes all three functions return false.
        return ksefDocumentService.getSchemaVersion(bytes) == 1;
    }

    @Function(value = "KSeF.isSchematV2", accessibility = SERVER)
    public Boolean ksefIsSchematV2(long fileId) throws Exception {
        byte[] bytes = ksefDocumentService.getDocumentBytes(fileId);
        return ksefDocumentService.getSchemaVersion(bytes) == 2;
    }

    @Function(value = "KSeF.isSchematV3", accessibility = SERVER)
    public Boolean ksefIsSchematV3(long fileId) throws Exception {
        byte[] bytes = ksefDocumentService.getDocumentBytes(fileId);
        return ksefDocumentService.getSchemaVersion(bytes) == 3;
    }

}
