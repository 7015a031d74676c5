/*
 * Test helpers for the API v2 tests. start launches a KsefServer and routes the TEST system type's
 * base and QR addresses to it through system properties. v2Config and invoice build the JSON
 * configuration bytes and the FA(3) XML bytes that the tests feed to the plug-in.
 */
package com.valdador.plugin.plusksef;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.ksef.KsefServer;

/**
 * Starts the stand-in KSeF server and points the TEST system type of API v2 at it (call before the
 * host starts); makes v2 configurations and small FA(3) invoices.
 */
public final class KsefServerFixture {

    private KsefServerFixture() {
    }

    public static KsefServer start(KsefServer.Options options) throws Exception {
        // The port actually chosen is read back from server.port() for both properties rather than
        // assumed.
        KsefServer server = KsefServer.start(0, options);
        System.setProperty("plusksef.ksef.v2.baseUri.TEST", "http://127.0.0.1:" + server.port());
        System.setProperty("plusksef.ksef.v2.qrUri.TEST", "http://127.0.0.1:" + server.port() + "/qr");
        return server;
    }

    /** A v2 TEST configuration for the NIP with the given extra fields (name, value, ...). */
    public static byte[] v2Config(String nip, String... fields) {
        // Copying the Map.of entries into a LinkedHashMap makes the map mutable and keeps the
        // extra fields in call order. The iteration order of Map.of is unspecified, so the order
        // of the first three keys in the JSON is not fixed.
        Map<String, String> config = new LinkedHashMap<>(Map.of("nip", nip, "ksefSystemType", "TEST", "apiVersion", "V2"));
        // fields is read as name, value pairs: ("tokenAuth", "t") adds tokenAuth=t. An odd count
        // throws ArrayIndexOutOfBoundsException on the last name, and a repeated or base key such
        // as "nip" overwrites the earlier value.
        for (int i = 0; i < fields.length; i += 2) {
            config.put(fields[i], fields[i + 1]);
        }
        return new Gson().toJson(config).getBytes(StandardCharsets.UTF_8);
    }

    /** An FA(3) VAT invoice of 123.00 PLN; thirdPartyNip may be null. */
    public static byte[] invoice(String sellerNip, String buyerNip, String number, String thirdPartyNip, boolean attachment) {
        // Built by plain concatenation with no escaping, so the numbers and NIPs must not contain
        // XML special characters. Podmiot3 appears only for a non-null thirdPartyNip, and
        // Zalacznik only when attachment is true; the v2 metadata tests split their results on
        // both.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Faktura xmlns=\"http://crd.gov.pl/wzor/2025/06/25/13775/\">"
                + "<Naglowek><KodFormularza kodSystemowy=\"FA (3)\" wersjaSchemy=\"1-0E\">FA</KodFormularza>"
                + "<WariantFormularza>3</WariantFormularza><DataWytworzeniaFa>2025-01-02T10:00:00Z</DataWytworzeniaFa></Naglowek>"
                + "<Podmiot1><DaneIdentyfikacyjne><NIP>" + sellerNip + "</NIP><Nazwa>Seller</Nazwa></DaneIdentyfikacyjne>"
                + "<Adres><KodKraju>PL</KodKraju><AdresL1>Warszawa</AdresL1></Adres></Podmiot1>"
                + "<Podmiot2><DaneIdentyfikacyjne><NIP>" + buyerNip + "</NIP><Nazwa>Buyer</Nazwa></DaneIdentyfikacyjne><JST>2</JST><GV>2</GV></Podmiot2>"
                + (thirdPartyNip == null ? "" : "<Podmiot3><DaneIdentyfikacyjne><NIP>" + thirdPartyNip + "</NIP></DaneIdentyfikacyjne><Rola>4</Rola></Podmiot3>")
                + "<Fa><KodWaluty>PLN</KodWaluty><P_1>2025-01-02</P_1><P_2>" + number + "</P_2>"
                + "<P_13_1>100.00</P_13_1><P_14_1>23.00</P_14_1><P_15>123.00</P_15><RodzajFaktury>VAT</RodzajFaktury></Fa>"
                + (attachment ? "<Zalacznik><BlokDanych><Tekst><Akapit>Annex</Akapit></Tekst></BlokDanych></Zalacznik>" : "")
                + "</Faktura>").getBytes(StandardCharsets.UTF_8);
    }
}
