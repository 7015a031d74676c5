/*
 * Integration tests of the API v1 service, run against a KsefServer holding one token per NIP and
 * a started Host. One test walks the whole seller-to-buyer flow: session reuse, sending, status,
 * UPO after termination, paged queries and download. The others check how server and gateway
 * errors become ApiException codes and descriptions. The server, Host and service are static and
 * set up once, so no test may close or reconfigure them.
 */
package com.valdador.plugin.plusksef.api.v1.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valdador.plugin.plusksef.HostFixture;
import com.valdador.plugin.plusksef.api.v1.enums.KsefV1SystemType;
import com.valdador.plugin.plusksef.api.v1.model.invoice.InvoiceStatusResponse;
import com.valdador.plugin.plusksef.api.v1.model.query.InvoiceQueryResponse.InvoiceHeader;
import com.valdador.plugin.plusksef.api.v1.service.dto.SessionInfo;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;
import standin.ksef.KsefServer;

class KsEFServiceApiV1ImplTest {

    private static final String SELLER = "1111111111";
    private static final String BUYER = "2222222222";

    private static KsefServer server;
    private static Host host;
    private static KSeFServiceApiV1 api;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        server = KsefServer.start(0, new KsefServer.Options().token(SELLER, "seller-token").token(BUYER, "buyer-token"));
        // Set before the TEST URL is read below, so url comes from the enum exactly as the plug-in
        // resolves it, rather than being rebuilt here.
        System.setProperty("plusksef.ksef.v1.url.TEST", "http://127.0.0.1:" + server.port() + "/api");
        host = HostFixture.start("ksefv1");
        api = host.bean(KSeFServiceApiV1.class);
        url = KsefV1SystemType.TEST.getUrl();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        server.close();
    }

    /**
     * The token must be the one registered for the NIP, otherwise getSession fails as in the
     * wrong-token test.
     */
    private static KsefImportConfig config(String nip, String token) {
        KsefImportConfig config = new KsefImportConfig();
        config.setNip(nip);
        config.setKsefSystemType("TEST");
        config.setTokenAuth(token);
        config.setKsefUrl(url);
        return config;
    }

    /** An FA(2) VAT invoice of 123.00 PLN from the seller to the buyer. */
    private static byte[] invoice(String number) {
        // Holds only the two parties and the Fa block, with no Naglowek, and uses the FA(2)
        // namespace rather than the FA(3) one of KsefServerFixture.invoice.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Faktura xmlns=\"http://crd.gov.pl/wzor/2023/06/29/12648/\">"
                + "<Podmiot1><DaneIdentyfikacyjne><NIP>" + SELLER + "</NIP><Nazwa>Seller</Nazwa></DaneIdentyfikacyjne></Podmiot1>"
                + "<Podmiot2><DaneIdentyfikacyjne><NIP>" + BUYER + "</NIP><Nazwa>Buyer</Nazwa></DaneIdentyfikacyjne></Podmiot2>"
                + "<Fa><KodWaluty>PLN</KodWaluty><P_1>2025-01-02</P_1><P_2>" + number + "</P_2>"
                + "<P_13_1>100.00</P_13_1><P_14_1>23.00</P_14_1><P_15>123.00</P_15><RodzajFaktury>VAT</RodzajFaktury></Fa></Faktura>")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void sessionSendStatusQueryDownloadAndUpo() throws Exception {
        KsefImportConfig sellerConfig = config(SELLER, "seller-token");
        SessionInfo seller = api.getSession(sellerConfig);
        // The second call returns the very same SessionInfo object, so the session is reused
        // rather than reopened.
        assertSame(seller, api.getSession(sellerConfig));

        List<byte[]> sent = List.of(invoice("FV/1"), invoice("FV/2"));
        List<String> ksefNumbers = new ArrayList<>();
        for (byte[] xml : sent) {
            String element = api.sendInvoice(url, seller.getSessionToken(), xml).getElementReferenceNumber();
            // The status is loaded right after sending and must already carry code 200; the
            // processing description becomes the assertion message.
            InvoiceStatusResponse status = api.loadInvoiceStatus(url, seller.getSessionToken(), element);
            assertEquals(200, status.getProcessingCode(), status.getProcessingDescription());
            ksefNumbers.add(status.getInvoiceStatus().getKsefReferenceNumber());
        }
        // KSeF numbers begin with the seller's NIP and a dash.
        assertTrue(ksefNumbers.get(0).startsWith(SELLER + "-"), ksefNumbers.get(0));

        api.terminateSession(url, seller.getSessionToken());
        // The UPO is fetched only after the session is terminated and waitingForUPOGenerated has
        // returned. It must name the session reference and both KSeF numbers.
        api.waitingForUPOGenerated(url, seller.getReferenceNumber(), 30);
        String upo = new String(api.getUPO(url, seller.getReferenceNumber()).orElseThrow(), StandardCharsets.UTF_8);
        assertTrue(upo.contains(seller.getReferenceNumber()) && upo.contains(ksefNumbers.get(0)) && upo.contains(ksefNumbers.get(1)), upo);

        SessionInfo buyer = api.getSession(config(BUYER, "buyer-token"));
        Date from = new Date(System.currentTimeMillis() - 3_600_000);
        Date to = new Date(System.currentTimeMillis() + 3_600_000);
        List<String> found = new ArrayList<>();
        // Page size 1 with offsets 0, 1 and 2 gives two pages of one header each and then an empty
        // page, in sending order.
        for (int offset = 0; offset < 3; offset++) {
            List<InvoiceHeader> page = api.invoiceQuery(url, buyer.getSessionToken(), from, to, 1, offset).getInvoiceHeaderList();
            assertEquals(offset < 2 ? 1 : 0, page.size());
            page.forEach(header -> found.add(header.getKsefReferenceNumber()));
        }
        assertEquals(ksefNumbers, found);
        InvoiceHeader header = api.invoiceQuery(url, buyer.getSessionToken(), from, to, 10, 0).getInvoiceHeaderList().get(0);
        // FV/1's header carries the number, the seller and buyer identifiers and names, and a
        // gross of 123.00 that reads as the Double 123.0.
        assertEquals(List.of("FV/1", SELLER, "Seller", BUYER, "Buyer", 123.0), List.of(header.getInvoiceReferenceNumber(),
                header.getSubjectBy().getIssuedByIdentifier().getIdentifier(), header.getSubjectBy().getIssuedByName().getFullName(),
                header.getSubjectTo().getIssuedToIdentifier().getIdentifier(), header.getSubjectTo().getIssuedToName().getFullName(),
                Double.valueOf(header.getGross())));
        // A window whose start equals its end finds nothing.
        assertEquals(0, api.invoiceQuery(url, buyer.getSessionToken(), to, to, 10, 0).getInvoiceHeaderList().size());

        for (int i = 0; i < sent.size(); i++) {
            assertArrayEquals(sent.get(i), api.getInvoice(url, ksefNumbers.get(i), buyer.getSessionToken()));
        }
    }

    @Test
    void wrongTokenEndsInTheServersError() {
        // No token is registered for this NIP, so the server refuses it, and its own code and
        // description reach the caller unchanged.
        ApiException e = assertThrows(ApiException.class, () -> api.getSession(config("3333333333", "seller-token")));
        assertEquals(21301, e.getCode());
        assertEquals("Brak autoryzacji.", e.getDescription());
    }

    @Test
    void anErrorPageWithoutDetailsEndsInTheHttpStatus() throws Exception {
        // A bare HttpServer on a free port answers every path with a 502 HTML page that carries no
        // KSeF error body.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            ApiException e = assertThrows(ApiException.class,
                    () -> api.loadInvoiceStatus("http://127.0.0.1:" + gateway.getAddress().getPort() + "/api", "token", "reference"));
            // With no error details to parse, the code falls back to the HTTP status and the
            // description to its reason phrase.
            assertEquals(502, e.getCode());
            assertEquals("Bad Gateway", e.getDescription());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            gateway.stop(0);
        }
    }
}
