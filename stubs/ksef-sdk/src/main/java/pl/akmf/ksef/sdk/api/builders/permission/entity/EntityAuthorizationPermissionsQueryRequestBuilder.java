/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.builders.permission.entity;

import pl.akmf.ksef.sdk.client.model.permission.search.EntityAuthorizationPermissionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryType;

public class EntityAuthorizationPermissionsQueryRequestBuilder {
    private QueryType queryType;

    public EntityAuthorizationPermissionsQueryRequestBuilder withQueryType(QueryType queryType) {
        this.queryType = queryType;
        return this;
    }

    public EntityAuthorizationPermissionsQueryRequest build() {
        return new EntityAuthorizationPermissionsQueryRequest(queryType);
    }
}
