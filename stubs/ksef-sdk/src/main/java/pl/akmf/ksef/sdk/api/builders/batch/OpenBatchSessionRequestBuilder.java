/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.builders.batch;

import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.FormCode;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchFile;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchFilePart;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;

import java.util.ArrayList;

/** The batch file is the unencrypted ZIP; its parts are described by their encrypted bytes. */
public final class OpenBatchSessionRequestBuilder {
    private final OpenBatchSessionRequest request = new OpenBatchSessionRequest();

    public static OpenBatchSessionRequestBuilder create() {
        return new OpenBatchSessionRequestBuilder();
    }

    public OpenBatchSessionRequestBuilder withFormCode(SystemCode systemCode, SchemaVersion schemaVersion, SessionValue value) {
        request.setFormCode(new FormCode(systemCode, schemaVersion, value));
        return this;
    }

    public OpenBatchSessionRequestBuilder withOfflineMode(boolean offlineMode) {
        request.setOfflineMode(offlineMode);
        return this;
    }

    public OpenBatchSessionRequestBuilder withBatchFile(long fileSize, String fileHash) {
        request.setBatchFile(new BatchFile(fileSize, fileHash, new ArrayList<>()));
        return this;
    }

    public OpenBatchSessionRequestBuilder addBatchFilePart(int ordinalNumber, long fileSize, String fileHash) {
        request.getBatchFile().getFileParts().add(new BatchFilePart(ordinalNumber, fileSize, fileHash));
        return this;
    }

    public OpenBatchSessionRequestBuilder endBatchFile() {
        return this;
    }

    public OpenBatchSessionRequestBuilder withEncryption(String encryptedSymmetricKey, String initializationVector) {
        request.setEncryption(new EncryptionInfo(encryptedSymmetricKey, initializationVector));
        return this;
    }

    public OpenBatchSessionRequest build() {
        return request;
    }
}
