/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.permission.search;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum PersonPermissionQueryType {
    PERMISSION_GRANTED_IN_CURRENT_CONTEXT("PermissionsGrantedInCurrentContext");

    @JsonValue
    private final String value;
}
