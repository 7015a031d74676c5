/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.auth;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum PublicKeyCertificateUsage {
    KSEF_TOKEN_ENCRYPTION("KsefTokenEncryption"),
    SYMMETRIC_KEY_ENCRYPTION("SymmetricKeyEncryption");

    @JsonValue
    private final String value;
}
