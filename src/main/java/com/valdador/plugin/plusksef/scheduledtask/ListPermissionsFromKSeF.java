/*
 * Scheduled task that, for one stored KSeF import configuration, logs in to the KSeF API v2 and
 * lists the permissions and roles visible to that configuration's NIP. execute validates the
 * configuration id, loads the configuration and hands it, with a fresh summary, to processTask.
 * processTask builds one client and one access token, then runs seven searches in a fixed order.
 * Each search requests only the first page, records every returned item in the shared summary
 * under a category label, and writes the item to the task log as JSON. A failure inside one search
 * is counted in the summary and does not stop the searches after it, while a failure before the
 * searches aborts the run.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.plusmpm.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v2.services.KSeFServiceApiV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.scheduledtask.summary.ListPermissionsFromKSeFSummary;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import pl.akmf.ksef.sdk.api.builders.permission.entity.EntityAuthorizationPermissionsQueryRequestBuilder;
import pl.akmf.ksef.sdk.api.builders.permission.euentity.EuEntityPermissionsQueryRequestBuilder;
import pl.akmf.ksef.sdk.api.builders.permission.person.PersonPermissionsQueryRequestBuilder;
import pl.akmf.ksef.sdk.api.builders.permission.subunit.SubunitPermissionsQueryRequestBuilder;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.permission.search.EntityAuthorizationGrant;
import pl.akmf.ksef.sdk.client.model.permission.search.EntityAuthorizationPermissionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.EntityRole;
import pl.akmf.ksef.sdk.client.model.permission.search.EuEntityPermission;
import pl.akmf.ksef.sdk.client.model.permission.search.EuEntityPermissionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.PersonPermission;
import pl.akmf.ksef.sdk.client.model.permission.search.PersonPermissionQueryType;
import pl.akmf.ksef.sdk.client.model.permission.search.PersonPermissionsAuthorizedIdentifier;
import pl.akmf.ksef.sdk.client.model.permission.search.PersonPermissionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryEntityAuthorizationPermissionsResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryEntityRolesResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryEuEntityPermissionsResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryPersonPermissionsResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryPersonalGrantItem;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryPersonalGrantRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryPersonalGrantResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QuerySubunitPermissionsResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryType;
import pl.akmf.ksef.sdk.client.model.permission.search.SubordinateEntityRole;
import pl.akmf.ksef.sdk.client.model.permission.search.SubordinateEntityRolesQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.SubordinateEntityRolesQueryResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.SubunitPermission;
import pl.akmf.ksef.sdk.client.model.permission.search.SubunitPermissionsQueryRequest;

/**
 * Task class found through its annotation; the two services are injected as fields, and every log
 * line goes to taskLog, which this class inherits from AbstractAdvancedTask.
 */
@ScheduledTask
public class ListPermissionsFromKSeF extends AbstractAdvancedTask {

    private static final Logger log = LoggerFactory.getLogger(ListPermissionsFromKSeF.class);

    /**
     * Serves both as the registered task id and as the prefix of every message key in definition,
     * e.g. the name key is ID followed by ".name".
     */
    private static final String ID = "plusksef.scheduledTask.ListPermissionsFromKSeF";

    /**
     * The first page size for every permission search.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Shared static mapper, used only by logGenericPermission; it is configured once during class
     * initialisation and only read afterwards.
     */
    private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

    /**
     * Algorithm name handed to MessageDigest in toSha256.
     */
    public static final String SHA_256 = "SHA-256";

    /**
     * Builds the KSeF client and obtains the auth tokens used by every search.
     */
    @Autowired
    private KSeFServiceApiV2 kSeFServiceApiV2;

    /**
     * Loads the stored configuration (URLs, NIP, API version) for the id given to execute.
     */
    @Autowired
    private ConfigurationService configService;

    /**
     * Registers JavaTimeModule so java.time values inside the SDK model objects can be serialised,
     * and disables WRITE_DATES_AS_TIMESTAMPS so those values are written as ISO-8601 strings
     * instead of numbers in the logged JSON.
     */
    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return mapper;
    }


    /**
     * Declares the task with a single string parameter, configId; every name and description is a
     * message key built from ID rather than literal text.
     */
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {

        builder.id(ID)
                .name(ID.concat(".name"))
                .description(ID.concat(".desc"))
                .category(Categories.KSEF)
                .parameter()
                    .id("configId")
                    .name(ID.concat(".param.configId.name"))
                    .description(ID.concat(".param.configId.desc"))
                    .type(Types.STRING)
                .create();
    }

    /**
     * Runs the whole listing for one configuration and returns a text report. The two Assert
     * checks sit outside the try, so a blank id, or a configuration not set to API v2, makes
     * Assert throw IllegalArgumentException out of execute instead of producing a report; an
     * exception from readConfigurationFromPCM also escapes. Any exception out of processTask is
     * caught and turned into a one-line failure message, and the summary, with its error count, is
     * then not returned.
     */
    @SneakyThrows
    public String execute(@Param String configId) {
        taskLog.debug("Processing configuration: " + configId);
        // Rejects null and whitespace-only ids, e.g. "  " trims to empty and fails.
        Assert.isTrue(configId != null && !configId.trim().isEmpty(), "Configuration ID is required");

        KsefImportConfig config = configService.readConfigurationFromPCM(configId);
        // Every search below calls v2 permission endpoints of the SDK, so other API versions are
        // refused before any network call.
        Assert.isTrue(config.getApiVersion() == KsefApiVersion.V2, "Permissions listing is only available for KSeF API v2");

        // The summary is filled by the searches and also carries the configuration id and NIP into
        // the final report.
        ListPermissionsFromKSeFSummary summary = new ListPermissionsFromKSeFSummary();
        summary.setConfigId(configId);
        summary.setNip(config.getNip());

        try {
            processTask(config, summary);
            return summary.buildSummary();
        } catch (Exception e) {
            // Only the message text is logged and returned here, without the stack trace;
            // processTask has already logged the full exception.
            taskLog.error("Failed to connect to KSeF: " + e.getMessage());
            return "Failed to connect to KSeF: " + e.getMessage();
        }
    }

    @SneakyThrows
    private void processTask(KsefImportConfig config, ListPermissionsFromKSeFSummary summary) {
        try {
            taskLog.debug("Initializing KSeF client for configuration: " + config.getConfigId());
            KSeFClient ksefClient = kSeFServiceApiV2.initKsefClient(config.getKsefUrl(), config.getKsefSuffixUri(), config.getKsefQrUri());
            // The token is read once and all seven searches reuse it, so they all run under the
            // same authenticated context.
            String accessToken = kSeFServiceApiV2.getAuthTokens(ksefClient, config).getAccessToken();
            
            taskLog.info("Fetching permissions for configuration: " + config.getConfigId());
            taskLog.info("NIP: " + config.getNip());

            taskLog.info("=== 1. Searching entity invoice roles ===");
            searchEntityInvoiceRoles(ksefClient, accessToken, summary);

            taskLog.info("=== 2. Searching personal grant permissions ===");
            searchPersonalGrantPermissions(ksefClient, accessToken, summary);

            taskLog.info("=== 3. Searching granted person permissions ===");
            // Steps 3 and 7 are the only ones that take the configuration's NIP; the other
            // searches send no identifier of their own.
            searchGrantedPersonPermissions(ksefClient, accessToken, summary, config.getNip());

            taskLog.info("=== 4. Searching subunit admin permissions ===");
            searchSubunitAdminPermissions(ksefClient, accessToken, summary);

            taskLog.info("=== 5. Searching subordinate entity invoice roles ===");
            searchSubordinateEntityInvoiceRoles(ksefClient, accessToken, summary);

            taskLog.info("=== 6. Searching entity authorization grants ===");
            searchEntityAuthorizationGrants(ksefClient, accessToken, summary);

            taskLog.info("=== 7. Searching granted EU entity permissions ===");
            searchGrantedEuEntityPermissions(ksefClient, accessToken, summary, config.getNip());

            taskLog.info("Completed fetching all permissions for configuration: " + config.getConfigId());

        } catch (ApiException e) {
            taskLog.error("KSeF API error while fetching permissions: " + e.getMessage(), e);
            summary.increaseErrors();
            throw e;
        } catch (Exception e) {
            taskLog.error("Error while fetching permissions: " + e.getMessage(), e);
            summary.increaseErrors();
            throw e;
        }
    }

    /**
     * Fetches page 0 of entity invoice roles, up to DEFAULT_PAGE_SIZE items, and never requests
     * further pages. A null response, a null role list and an empty list all end in the same "none
     * found" log line. A failed call counts one error in the summary; a failure on a single role,
     * such as a role whose role value is null so name() throws, is only logged as a warning and
     * the loop moves on without counting an error.
     */
    private void searchEntityInvoiceRoles(KSeFClient ksefClient, String accessToken, ListPermissionsFromKSeFSummary summary) {
        try {
            QueryEntityRolesResponse response = ksefClient.searchEntityInvoiceRoles(0, DEFAULT_PAGE_SIZE, accessToken);
            if (response != null && response.getRoles() != null && !response.getRoles().isEmpty()) {
                taskLog.info("Found " + response.getRoles().size() + " entity invoice roles");
                for (EntityRole role : response.getRoles()) {
                    try {
                        // Roles carry no delegation flag here, so null is passed; addPermission
                        // runs before the log call, so an item that fails at this point is neither
                        // recorded nor logged.
                        summary.addPermission(role.getRole().name(), role.getDescription(), "Entity Invoice Role", null);
                        logGenericPermission(role, "Entity Invoice Role");
                    } catch (Exception e) {
                        taskLog.warn("Error logging entity invoice role: " + e.getMessage(), e);
                    }
                }
            } else {
                taskLog.info("No entity invoice roles found");
            }
        } catch (Exception e) {
            taskLog.warn("Error searching entity invoice roles: " + e.getMessage());
            summary.increaseErrors();
        }
    }

    /**
     * Sends a request made with the no-argument constructor, so no filter is set here, and records
     * each item's scope together with its canDelegate value; this and the granted person search
     * are the only two that pass a delegation flag.
     */
    private void searchPersonalGrantPermissions(KSeFClient ksefClient, String accessToken, ListPermissionsFromKSeFSummary summary) {
        try {
            QueryPersonalGrantRequest request = new QueryPersonalGrantRequest();

            QueryPersonalGrantResponse response = ksefClient.searchPersonalGrantPermission(request, 0, DEFAULT_PAGE_SIZE, accessToken);
            if (response != null && response.getPermissions() != null && !response.getPermissions().isEmpty()) {
                taskLog.info("Found " + response.getPermissions().size() + " personal grant permissions");

                for (QueryPersonalGrantItem permission : response.getPermissions()) {
                    try {
                        summary.addPermission(permission.getPermissionScope().name(), permission.getDescription(), "Personal Grant", permission.getCanDelegate());
                        logGenericPermission(permission, "Personal Grant");
                    } catch (Exception e) {
                        taskLog.warn("Error logging permission details: " + e.getMessage());
                    }
                }
            } else {
                taskLog.info("No personal grant permissions found in response");
            }
        } catch (Exception e) {
            taskLog.warn("Error searching personal grant permissions: " + e.getMessage());
            summary.increaseErrors();
        }
    }

    /**
     * Asks for permissions granted in the current context to the identifier of type NIP equal to
     * the configuration's NIP, then records each item's scope and delegation flag under "Granted
     * Person Permission".
     */
    private void searchGrantedPersonPermissions(KSeFClient ksefClient, String accessToken,
                                                ListPermissionsFromKSeFSummary summary, String nip) {
        try {
            PersonPermissionsQueryRequest request = new PersonPermissionsQueryRequestBuilder()
                    .withAuthorizedIdentifier(new PersonPermissionsAuthorizedIdentifier(PersonPermissionsAuthorizedIdentifier.IdentifierType.NIP, nip))
                    .withQueryType(PersonPermissionQueryType.PERMISSION_GRANTED_IN_CURRENT_CONTEXT)
                    .build();
            QueryPersonPermissionsResponse response = ksefClient.searchGrantedPersonPermissions(
                    request, 0, DEFAULT_PAGE_SIZE, accessToken);
            if (response != null && response.getPermissions() != null && !response.getPermissions().isEmpty()) {
                taskLog.info("Found " + response.getPermissions().size() + " granted person permissions");
                for (PersonPermission permission : response.getPermissions()) {
                    try {
                        summary.addPermission(permission.getPermissionScope().name(),
                                permission.getDescription(), "Granted Person Permission", permission.isCanDelegate());
                        logGenericPermission(permission, "Granted Person Permission");
                    } catch (Exception e) {
                        taskLog.warn("Error logging granted person permission: " + e.getMessage());
                    }
                }
            } else {
                taskLog.info("No granted person permissions found");
            }
        } catch (Exception e) {
            taskLog.warn("Error searching granted person permissions: " + e.getMessage());
            summary.increaseErrors();
        }
    }


    /**
     * Builds the request from a builder with nothing set, so no subunit filter is applied here;
     * items are recorded with their scope and without a delegation flag.
     */
    private void searchSubunitAdminPermissions(KSeFClient ksefClient, String accessToken, ListPermissionsFromKSeFSummary summary) {
        try {
            SubunitPermissionsQueryRequest request = new SubunitPermissionsQueryRequestBuilder().build();
            
            QuerySubunitPermissionsResponse response = ksefClient.searchSubunitAdminPermissions(request, 0, DEFAULT_PAGE_SIZE, accessToken);
            if (response != null && response.getPermissions() != null && !response.getPermissions().isEmpty()) {
                taskLog.info("Found " + response.getPermissions().size() + " subunit admin permissions");
                for (SubunitPermission permission : response.getPermissions()) {
                    try {
                        summary.addPermission(permission.getPermissionScope().name(), permission.getDescription(), "Subunit Admin Permission", null);
                        logGenericPermission(permission, "Subunit Admin Permission");
                    } catch (Exception e) {
                        taskLog.warn("Error logging subunit admin permission: " + e.getMessage());
                    }
                }
            } else {
                taskLog.info("No subunit admin permissions found");
            }
        } catch (Exception e) {
            taskLog.warn("Error searching subunit admin permissions: " + e.getMessage());
            summary.increaseErrors();
        }
    }

    /**
     * Same single-page pattern for roles of subordinate entities, using a request from the
     * no-argument constructor; each entry is named by its role value.
     */
    private void searchSubordinateEntityInvoiceRoles(KSeFClient ksefClient, String accessToken, ListPermissionsFromKSeFSummary summary) {
        try {
            SubordinateEntityRolesQueryRequest request = new SubordinateEntityRolesQueryRequest();
            
            SubordinateEntityRolesQueryResponse response = ksefClient.searchSubordinateEntityInvoiceRoles(request, 0, DEFAULT_PAGE_SIZE, accessToken);
            if (response != null && response.getRoles() != null && !response.getRoles().isEmpty()) {
                taskLog.info("Found " + response.getRoles().size() + " subordinate entity invoice roles");
                for (SubordinateEntityRole role : response.getRoles()) {
                    try {
                        summary.addPermission(role.getRole().name(), role.getDescription(), "Subordinate Entity Invoice Role", null);
                        logGenericPermission(role, "Subordinate Entity Invoice Role");
                    } catch (Exception e) {
                        taskLog.warn("Error logging subordinate entity invoice role: " + e.getMessage());
                    }
                }
            } else {
                taskLog.info("No subordinate entity invoice roles found");
            }
        } catch (Exception e) {
            taskLog.warn("Error searching subordinate entity invoice roles: " + e.getMessage());
            summary.increaseErrors();
        }
    }

    /**
     * Queries with QueryType.GRANTED and records each grant under its authorization scope; this
     * list is read from getAuthorizationGrants rather than getPermissions.
     */
    private void searchEntityAuthorizationGrants(KSeFClient ksefClient, String accessToken, ListPermissionsFromKSeFSummary summary) {
        try {
            EntityAuthorizationPermissionsQueryRequest request = new EntityAuthorizationPermissionsQueryRequestBuilder()
                    .withQueryType(QueryType.GRANTED).build();

            QueryEntityAuthorizationPermissionsResponse response = ksefClient.searchEntityAuthorizationGrants(request, 0, DEFAULT_PAGE_SIZE, accessToken);
            if (response != null && response.getAuthorizationGrants() != null && !response.getAuthorizationGrants().isEmpty()) {
                taskLog.info("Found " + response.getAuthorizationGrants().size() + " entity authorization grants");
                for (EntityAuthorizationGrant grant : response.getAuthorizationGrants()) {
                    try {
                        summary.addPermission(grant.getAuthorizationScope().name(), grant.getDescription(), "Entity Authorization Grant", null);
                        logGenericPermission(grant, "Entity Authorization Grant");
                    } catch (Exception e) {
                        taskLog.warn("Error logging entity authorization grant: " + e.getMessage());
                    }
                }
            } else {
                taskLog.info("No entity authorization grants found");
            }
        } catch (Exception e) {
            taskLog.warn("Error searching entity authorization grants: " + e.getMessage());
            summary.increaseErrors();
        }
    }

    /**
     * Identifies the authorized party by a fingerprint rather than by the NIP itself: the NIP is
     * hashed with toSha256 and sent as the fingerprint identifier. A null NIP makes toSha256 throw
     * NullPointerException, which the outer catch turns into one counted error.
     */
    private void searchGrantedEuEntityPermissions(KSeFClient ksefClient, String accessToken,
                                                  ListPermissionsFromKSeFSummary summary, String nip) {
        try {
            EuEntityPermissionsQueryRequest request = new EuEntityPermissionsQueryRequestBuilder()
                    .withAuthorizedFingerprintIdentifier(toSha256(nip))
                    .build();
            QueryEuEntityPermissionsResponse response = ksefClient.searchGrantedEuEntityPermissions(request, 0, DEFAULT_PAGE_SIZE, accessToken);
            if (response != null && response.getPermissions() != null && !response.getPermissions().isEmpty()) {
                taskLog.info("Found " + response.getPermissions().size() + " granted EU entity permissions");
                for (EuEntityPermission permission : response.getPermissions()) {
                    try {
                        summary.addPermission(permission.getPermissionScope().name(),
                                permission.getDescription(),
                                "Granted EU Entity Permission", null);
                        logGenericPermission(permission, "Granted EU Entity Permission");
                    } catch (Exception e) {
                        taskLog.warn("Error logging granted EU entity permission: " + e.getMessage());
                    }
                }
            } else {
                taskLog.info("No granted EU entity permissions found");
            }
        } catch (Exception e) {
            taskLog.warn("Error searching granted EU entity permissions: " + e.getMessage());
            summary.increaseErrors();
        }
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes of input as 64 uppercase hex characters, two
     * for each byte of the 32-byte hash.
     */
    private static String toSha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance(SHA_256);
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, e.g. byte -1 becomes 255
                // and gives "ff" instead of "ffffffff".
                String hex = Integer.toHexString(0xff & b);
                // Integer.toHexString drops leading zeros, so a value below 16 needs padding: byte
                // 10 gives "a", written out as "0a".
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            // Locale.ROOT keeps the uppercase conversion independent of the default locale.
            return hexString.toString().toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm on every Java platform, so this
            // checked exception is wrapped as an unchecked one rather than declared.
            throw new RuntimeException("SHA-256 algorithm not found", e);
        }
    }

    /**
     * Logs one item as "[type] json". If Jackson cannot serialise it, the same line is written
     * with toString() instead, or with "null", so this method does not throw into the caller's
     * loop.
     */
    private void logGenericPermission(Object permission, String permissionType) {
        try {
            String permissionJson = OBJECT_MAPPER.writeValueAsString(permission);
            taskLog.info(String.format("[%s] %s", permissionType, permissionJson));
        } catch (Exception e) {
            taskLog.info(String.format("[%s] %s", permissionType, permission != null ? permission.toString() : "null"));
        }
    }
}
