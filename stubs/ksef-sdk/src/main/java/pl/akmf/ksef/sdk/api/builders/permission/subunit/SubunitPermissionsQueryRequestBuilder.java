/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.builders.permission.subunit;

import pl.akmf.ksef.sdk.client.model.permission.search.SubunitPermissionsQueryRequest;

public class SubunitPermissionsQueryRequestBuilder {

    public SubunitPermissionsQueryRequest build() {
        return new SubunitPermissionsQueryRequest();
    }
}
