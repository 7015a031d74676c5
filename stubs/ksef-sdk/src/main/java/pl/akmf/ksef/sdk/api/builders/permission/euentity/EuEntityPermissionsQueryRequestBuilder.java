/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.builders.permission.euentity;

import pl.akmf.ksef.sdk.client.model.permission.search.EuEntityPermissionsQueryRequest;

public class EuEntityPermissionsQueryRequestBuilder {
    private String authorizedFingerprintIdentifier;

    public EuEntityPermissionsQueryRequestBuilder withAuthorizedFingerprintIdentifier(String authorizedFingerprintIdentifier) {
        this.authorizedFingerprintIdentifier = authorizedFingerprintIdentifier;
        return this;
    }

    public EuEntityPermissionsQueryRequest build() {
        return new EuEntityPermissionsQueryRequest(authorizedFingerprintIdentifier);
    }
}
