/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.builders.session;

import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.FormCode;
import pl.akmf.ksef.sdk.client.model.session.OpenOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;

public final class OpenOnlineSessionRequestBuilder {
    private final OpenOnlineSessionRequest request = new OpenOnlineSessionRequest();

    public static OpenOnlineSessionRequestBuilder create() {
        return new OpenOnlineSessionRequestBuilder();
    }

    public OpenOnlineSessionRequestBuilder withFormCode(SystemCode systemCode, SchemaVersion schemaVersion, SessionValue value) {
        request.setFormCode(new FormCode(systemCode, schemaVersion, value));
        return this;
    }

    public OpenOnlineSessionRequestBuilder withEncryption(String encryptedSymmetricKey, String initializationVector) {
        request.setEncryption(new EncryptionInfo(encryptedSymmetricKey, initializationVector));
        return this;
    }

    public OpenOnlineSessionRequest build() {
        return request;
    }
}
