/*
 * Nested Lombok beans mirror the JSON body one to one. The object tree is built with the builders
 * and serialised as it stands, so nothing here checks or fills in values.
 */
package com.valdador.plugin.plusksef.api.v1.model.invoice;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of PUT online/Invoice/Send: {"invoiceHash":{"hashSHA":{"algorithm":"SHA-256","encoding":"Base64",
 * "value":"..."},"fileSize":123},"invoicePayload":{"type":"plain","invoiceBody":"<Base64 XML>"}}.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SendInvoiceRequest {
    private InvoiceHash invoiceHash;
    private InvoicePayload invoicePayload;

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InvoiceHash {
        private HashSHA hashSHA;
        /**
         * Size in bytes as an int, paired with the hash of the same content.
         */
        private int fileSize;

        @Getter
        @Setter
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class HashSHA {
            /**
             * Free strings with no defaults; the builder caller must set them, e.g. SHA-256 and
             * Base64 as in the body shape above.
             */
            private String algorithm;
            private String encoding;
            private String value;
        }
    }

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InvoicePayload {
        /**
         * Also a free string, "plain" in the body shape above; invoiceBody holds the Base64 text
         * of the XML.
         */
        private String type;
        private String invoiceBody;
    }
}
