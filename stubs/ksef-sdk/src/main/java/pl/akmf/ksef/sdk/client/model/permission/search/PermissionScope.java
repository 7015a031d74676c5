/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.permission.search;

public enum PermissionScope {
    InvoiceWrite, InvoiceRead, Introspection, CredentialsRead, CredentialsManage, SubunitManage, EnforcementOperations, VatUeManage
}
