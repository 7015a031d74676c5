/*
 * Tree of Lombok beans that mirrors one page of query results. Each header carries the invoice's
 * own number, its KSeF number, its dates, the seller and buyer, and the amounts. Seller and buyer
 * reuse SubjectIdentifier and SubjectName, but sit under differently named fields so that the
 * issuedBy and issuedTo keys map directly. Nothing is parsed or converted here; every leaf value
 * stays a string.
 */
package com.valdador.plugin.plusksef.api.v1.model.query;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Answer of online/Query/Invoice/Sync: {"invoiceHeaderList":[{"invoiceReferenceNumber":"FV/1",
 * "ksefReferenceNumber":"...","invoicingDate":"2023-10-01","acquisitionTimestamp":"...",
 * "subjectBy":{"issuedByIdentifier":{"identifier":"..."},"issuedByName":{"fullName":"..."}},
 * "subjectTo":{"issuedToIdentifier":{...},"issuedToName":{...}},"net":"100","vat":"23","gross":"123"}]}.
 * Amounts stay text (Gson also reads JSON numbers into them).
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceQueryResponse {
    /**
     * Null when the answer has no list key, so check it for null before iterating.
     */
    private List<InvoiceHeader> invoiceHeaderList;

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InvoiceHeader {
        private String invoiceReferenceNumber;
        private String ksefReferenceNumber;
        private String invoicingDate;
        /**
         * Kept as the raw string the server sent; no date parsing happens in this model.
         */
        private String acquisitionTimestamp;
        private SubjectBy subjectBy;
        private SubjectTo subjectTo;
        /**
         * Text keeps the server's decimal digits exactly, with no floating-point rounding; convert
         * with BigDecimal if arithmetic is needed.
         */
        private String net;
        private String vat;
        private String gross;
    }

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SubjectBy {
        /**
         * Either nested object may be null when a header leaves it out, so guard each step of a
         * chain such as getSubjectBy().getIssuedByName().
         */
        private SubjectIdentifier issuedByIdentifier;
        private SubjectName issuedByName;
    }

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SubjectTo {
        private SubjectIdentifier issuedToIdentifier;
        private SubjectName issuedToName;
    }

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SubjectIdentifier {
        private String identifier;
    }

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SubjectName {
        private String fullName;
    }
}
