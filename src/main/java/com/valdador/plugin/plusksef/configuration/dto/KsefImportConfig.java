/*
 * Bean for one configuration, filled by ConfigurationService and rewritten in place by
 * KsefConfigSensitiveFieldsCrypto. Because of that rewriting, tokenAuth and the four certificate
 * and key fields may hold ENC:-prefixed values until they are decrypted. authenticationMethod
 * starts as KSEF_TOKEN whenever nothing sets it. mappings pairs indexes of the class in
 * documentClassId with KSeF values.
 */
package com.valdador.plugin.plusksef.configuration.dto;

import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v2.enums.KsefV2AuthenticationMethod;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One KSeF configuration as stored in its JSON file; the field names are the file's keys. The
 * URLs are not stored but derived from the system type on every read.
 */
@Getter
@Setter
public class KsefImportConfig {

    private String configId;
    private String nip;
    /**
     * Constant name of KsefV1SystemType or KsefV2SystemType, depending on apiVersion.
     */
    private String ksefSystemType;
    private KsefApiVersion apiVersion;
    private String tokenAuth;
    /**
     * How API v2 signs in: with tokenAuth, or with the qualified signature certificate and its
     * PKCS#8 private key (both PEM text).
     */
    private KsefV2AuthenticationMethod authenticationMethod = KsefV2AuthenticationMethod.KSEF_TOKEN;
    private String qualifiedSignatureCertificate;
    private String qualifiedSignaturePrivateKey;
    /**
     * The KSeF offline certificate and its PKCS#8 private key (both PEM text) that sign QR2 links.
     */
    private String offlineCertificate;
    private String offlineCertificatePrivateKey;
    private String ksefUrl;
    private String ksefSuffixUri;
    private String ksefQrUri;
    private Long documentClassId;
    private List<IndexMapping> mappings;

    /**
     * Fills a document class index with a KSeF value named by a MappingsForIndexesApiV1Enum or
     * MappingsForIndexesApiV2Enum key.
     */
    @Getter
    @Setter
    public static class IndexMapping {
        private Long docClassIndex;
        private String ksefParam;
    }
}
