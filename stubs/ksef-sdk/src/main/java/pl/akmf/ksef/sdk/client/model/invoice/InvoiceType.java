/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.invoice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.Arrays;

@Getter
@RequiredArgsConstructor
public enum InvoiceType {
    VAT("Vat"),
    ZAL("Zal"),
    KOR("Kor"),
    ROZ("Roz"),
    UPR("Upr"),
    KOR_ZAL("KorZal"),
    KOR_ROZ("KorRoz");

    @JsonValue
    private final String value;

    /** Unknown wire values read as null. */
    @JsonCreator
    public static InvoiceType fromValue(String value) {
        return Arrays.stream(values()).filter(v -> v.value.equals(value)).findFirst().orElse(null);
    }
}
