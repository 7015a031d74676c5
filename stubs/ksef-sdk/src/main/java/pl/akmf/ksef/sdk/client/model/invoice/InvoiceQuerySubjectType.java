/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.invoice;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum InvoiceQuerySubjectType {
    SUBJECT1("Subject1"),
    SUBJECT2("Subject2"),
    SUBJECT3("Subject3");

    @JsonValue
    private final String value;
}
