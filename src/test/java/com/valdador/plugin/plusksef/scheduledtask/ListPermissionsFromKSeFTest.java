/*
 * Runs the permission listing task against the local KSeF server. The owner NIP has only a token,
 * while the second NIP is seeded with one entity role, one person grant and one authorization
 * grant. The tests check the text report for both NIPs and that a token belonging to another NIP
 * fails to authenticate. They also check that a V1 configuration is refused before any sign-in,
 * which they detect from the server's access token count.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.plusksef.HostFixture;
import com.valdador.plugin.plusksef.KsefServerFixture;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;
import standin.ksef.KsefServer;

class ListPermissionsFromKSeFTest {

    private static KsefServer server;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Each permission names the NIP, the listing it appears under, its scope and its
        // description; the report shows the three listings as Entity Invoice Role, Granted Person
        // Permission and Entity Authorization Grant.
        server = KsefServerFixture.start(new KsefServer.Options()
                .token("1111111111", "owner-token")
                .token("2222222222", "seeded-token")
                .permission("2222222222", "entities/roles", "VatGroupUnit", "VAT group")
                .permission("2222222222", "persons/grants", "InvoiceRead", "Accountant")
                .permission("2222222222", "authorizations/grants", "SelfInvoicing", "Self-invoicing"));
        host = HostFixture.start("listpermissions");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        server.close();
    }

    private static String run(String configId) throws Exception {
        return host.runTask("ListPermissionsFromKSeF", Map.of("configId", List.of(configId)));
    }

    @Test
    void listsThePermissionsTheServerHoldsForTheNip() throws Exception {
        host.saveConfiguration("owner", KsefServerFixture.v2Config("1111111111", "tokenAuth", "owner-token"));
        host.saveConfiguration("seeded", KsefServerFixture.v2Config("2222222222", "tokenAuth", "seeded-token"));

        String owner = run("owner");
        // With nothing seeded, the owner gets six personal grants with the description Owner. The
        // header line comes first, then one line per permission, separated by newlines.
        assertTrue(owner.startsWith("Config: owner, NIP: 1111111111, permissions found: 6, errors: 0.\n"), owner);
        for (String scope : List.of("InvoiceWrite", "InvoiceRead", "Introspection", "CredentialsRead", "CredentialsManage", "SubunitManage")) {
            assertTrue(owner.contains("\n[Personal Grant] " + scope + ": Owner (can delegate: no)"), owner);
        }

        // The exact report: the header with the count, then one line per seeded permission in this
        // order, with no trailing newline.
        assertEquals("Config: seeded, NIP: 2222222222, permissions found: 3, errors: 0.\n"
                + "[Entity Invoice Role] VatGroupUnit: VAT group\n"
                + "[Granted Person Permission] InvoiceRead: Accountant (can delegate: no)\n"
                + "[Entity Authorization Grant] SelfInvoicing: Self-invoicing", run("seeded"));
    }

    @Test
    void aTokenTheServerDoesNotAcceptFailsTheConnection() throws Exception {
        // NIP 1111111111 paired with the other NIP's token.
        host.saveConfiguration("wrong", KsefServerFixture.v2Config("1111111111", "tokenAuth", "seeded-token"));
        String result = run("wrong");
        // The server's status 450 and its message are passed into the result text, not thrown.
        assertTrue(result.startsWith("Failed to connect to KSeF: KSeF authentication failed with status 450: "), result);
        assertTrue(result.contains("not a token of NIP 1111111111"), result);
    }

    @Test
    void aV1ConfigurationIsRefusedBeforeAnyCall() throws Exception {
        host.saveConfiguration("v1", "{\"nip\":\"1111111111\",\"ksefSystemType\":\"TEST\",\"apiVersion\":\"V1\",\"tokenAuth\":\"owner-token\"}"
                .getBytes(StandardCharsets.UTF_8));
        // Access tokens are counted before the run; an unchanged count afterwards shows that no
        // sign-in happened.
        int signIns;
        synchronized (server.state()) {
            signIns = server.state().accessTokens.size();
        }
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run("v1"));
        assertEquals("Permissions listing is only available for KSeF API v2", e.getMessage());
        synchronized (server.state()) {
            assertEquals(signIns, server.state().accessTokens.size(), "no sign-in");
        }
    }
}
