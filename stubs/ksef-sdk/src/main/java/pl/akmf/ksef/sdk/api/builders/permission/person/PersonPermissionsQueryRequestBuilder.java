/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.builders.permission.person;

import pl.akmf.ksef.sdk.client.model.permission.search.PersonPermissionQueryType;
import pl.akmf.ksef.sdk.client.model.permission.search.PersonPermissionsAuthorizedIdentifier;
import pl.akmf.ksef.sdk.client.model.permission.search.PersonPermissionsQueryRequest;

public class PersonPermissionsQueryRequestBuilder {
    private final PersonPermissionsQueryRequest request = new PersonPermissionsQueryRequest();

    public PersonPermissionsQueryRequestBuilder withAuthorizedIdentifier(PersonPermissionsAuthorizedIdentifier authorizedIdentifier) {
        request.setAuthorizedIdentifier(authorizedIdentifier);
        return this;
    }

    public PersonPermissionsQueryRequestBuilder withQueryType(PersonPermissionQueryType queryType) {
        request.setQueryType(queryType);
        return this;
    }

    public PersonPermissionsQueryRequest build() {
        return request;
    }
}
