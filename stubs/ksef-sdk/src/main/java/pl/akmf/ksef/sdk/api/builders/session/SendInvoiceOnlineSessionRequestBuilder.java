/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.builders.session;

import pl.akmf.ksef.sdk.client.model.session.SendInvoiceOnlineSessionRequest;

/** Hashes are Base64 SHA-256; the content is the Base64 of the AES-encrypted invoice. */
public final class SendInvoiceOnlineSessionRequestBuilder {
    private final SendInvoiceOnlineSessionRequest request = new SendInvoiceOnlineSessionRequest();

    public static SendInvoiceOnlineSessionRequestBuilder create() {
        return new SendInvoiceOnlineSessionRequestBuilder();
    }

    public SendInvoiceOnlineSessionRequestBuilder withInvoiceHash(String invoiceHash) {
        request.setInvoiceHash(invoiceHash);
        return this;
    }

    public SendInvoiceOnlineSessionRequestBuilder withInvoiceSize(long invoiceSize) {
        request.setInvoiceSize(invoiceSize);
        return this;
    }

    public SendInvoiceOnlineSessionRequestBuilder withEncryptedInvoiceHash(String encryptedInvoiceHash) {
        request.setEncryptedInvoiceHash(encryptedInvoiceHash);
        return this;
    }

    public SendInvoiceOnlineSessionRequestBuilder withEncryptedInvoiceSize(long encryptedInvoiceSize) {
        request.setEncryptedInvoiceSize(encryptedInvoiceSize);
        return this;
    }

    public SendInvoiceOnlineSessionRequestBuilder withEncryptedInvoiceContent(String encryptedInvoiceContent) {
        request.setEncryptedInvoiceContent(encryptedInvoiceContent);
        return this;
    }

    public SendInvoiceOnlineSessionRequestBuilder withOfflineMode(boolean offlineMode) {
        request.setOfflineMode(offlineMode);
        return this;
    }

    public SendInvoiceOnlineSessionRequest build() {
        return request;
    }
}
