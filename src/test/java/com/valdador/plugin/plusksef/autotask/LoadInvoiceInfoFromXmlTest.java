/*
 * Checks LoadInvoiceInfoFromXml, which reads values from a stored invoice XML into process
 * variables, mostly by first generating a file with GenerateKSeFInvoice and then loading keys from
 * it. generate builds a file from key-function pairs and returns its id, and load declares one
 * empty variable per key and runs the loader in a fresh process. The tests cover FA(3), FA(2) and
 * a hand-written FA(1) file, derived values such as summed totals and the QR link, refusals of bad
 * input, and a round trip of every settable key. The host, a QR base property and a saved
 * configuration are set up once for all of them.
 */
package com.valdador.plugin.plusksef.autotask;

import static com.valdador.plugin.plusksef.autotask.InvoiceApps.process;
import static com.valdador.plugin.plusksef.autotask.InvoiceApps.run;
import static com.valdador.plugin.plusksef.autotask.InvoiceApps.variables;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.plusksef.HostFixture;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeys;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV2;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV3;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.host.Host;

class LoadInvoiceInfoFromXmlTest {

    /**
     * The KodQR_1 value expected in the first test starts with this base, which start sets as a
     * system property for the TEST system type.
     */
    private static final String QR_URI = "http://127.0.0.1:1/qr";
    /** An attachment block in the canonical form the key reads back (FA(3) namespace by default). */
    private static final String BLOK_DANYCH = "<BlokDanych><ZNaglowek>Umowa</ZNaglowek><MetaDane><ZKlucz>nr</ZKlucz>"
            + "<ZWartosc>7/2025</ZWartosc></MetaDane><Tekst><Akapit>Warunki dostawy</Akapit></Tekst><Tabela><Opis>Raty</Opis>"
            + "<TNaglowek><Kol Typ=\"txt\"><NKom>Termin</NKom></Kol><Kol Typ=\"dec\"><NKom>Kwota</NKom></Kol></TNaglowek>"
            + "<Wiersz><WKom>2025-08-01</WKom><WKom>50.00</WKom></Wiersz><Suma><SKom>Razem</SKom><SKom>50.00</SKom></Suma>"
            + "</Tabela></BlokDanych>";

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = HostFixture.start("loadinvoice");
        host.addDocumentClass("Faktury", List.of());
        // System properties are global to the JVM, so stop clears this one again before the host
        // closes.
        System.setProperty("plusksef.ksef.v2.qrUri.TEST", QR_URI);
        // The saved configuration uses the same NIP 1111111111 and the TEST system type, and that
        // NIP is also the seller NIP embedded in the expected QR link.
        host.saveConfiguration("test", ("{\"nip\":\"1111111111\",\"ksefSystemType\":\"TEST\",\"apiVersion\":\"V2\","
                + "\"tokenAuth\":\"token\",\"documentClassId\":1,\"mappings\":[]}").getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("plusksef.ksef.v2.qrUri.TEST");
        host.close();
    }

    /** Generates an invoice of the schema version from functions; returns its file id. */
    private static long generate(String schema, String... keyAndFunction) throws Exception {
        String processId = process(host, "fileId:INTEGER=");
        List<String> args = new ArrayList<>(List.of("documentClassName=Faktury", "schematVersion=" + schema, "nameOfITSystem=ERP",
                "variableToSaveFileId=fileId"));
        // Arguments come in key-function pairs, so an odd count runs past the end of the array.
        // Each function text is passed as written, for example a quoted string or a list such as
        // [100, 50].
        for (int i = 0; i < keyAndFunction.length; i += 2) {
            args.addAll(List.of("ksefKeyToFunction=" + keyAndFunction[i], "function=" + keyAndFunction[i + 1]));
        }
        run(host, "GenerateKSeFInvoice", processId, args);
        return ((Number) variables(host, processId).get("fileId")).longValue();
    }

    /** Loads the keys into new variables (name:TYPE) of a process; returns the variables. */
    private static Map<String, Object> load(long fileId, String... keyAndVariable) throws Exception {
        List<String> variables = new ArrayList<>();
        List<String> args = new ArrayList<>(List.of("fileId=" + fileId));
        // Each pair is a key and a name:TYPE declaration: appending the equals sign creates the
        // variable empty, and only the part before the colon is passed as the target variable.
        for (int i = 0; i < keyAndVariable.length; i += 2) {
            variables.add(keyAndVariable[i + 1] + "=");
            args.addAll(List.of("ksefKey=" + keyAndVariable[i], "variable=" + keyAndVariable[i + 1].split(":")[0]));
        }
        // A fresh process per call keeps values from earlier loads out of the returned map.
        String processId = process(host, variables);
        run(host, "LoadInvoiceInfoFromXml", processId, args);
        return variables(host, processId);
    }

    /**
     * The sums add the generated rate parts: P_13 is 100 + 50 + 20.5 = 170.5 and P_14 is 23 + 4 +
     * 1.03 = 28.03. The QR value is built from the base, the seller NIP, the issue date P_1 turned
     * from 2025-07-01 into 01-07-2025, and the unpadded URL-safe Base64 of the SHA-256 digest of
     * the stored bytes.
     */
    @Test
    void fa3FileGivesItsValuesTheSumsAndTheQr1Link() throws Exception {
        long fileId = generate("3", "Podmiot1.DaneIdentyfikacyjne.NIP", "'1111111111'", "Fa.P_1", "'2025-07-01'",
                "Fa.P_13_1", "100", "Fa.P_14_1", "23", "Fa.P_13_2", "50", "Fa.P_14_2", "4", "Fa.P_13_3", "20.5", "Fa.P_14_3", "1.03",
                "Fa.P_15", "198.53", "Fa.FaWiersz.P_7", "['Usługa', 'Towar']", "Fa.FaWiersz.P_11", "[100, 50]");
        Map<String, Object> values = load(fileId, "Fa.P_13", "net:FLOAT", "Fa.P_14", "vat:FLOAT", "KodQR_1", "qr:STRING",
                "Fa.P_15", "gross:STRING", "Fa.FaWiersz.P_7", "lines:STRING_ARRAY", "Fa.FaWiersz.P_11", "lineNet:FLOAT_ARRAY",
                "Podmiot2.JST", "jst:BOOLEAN", "Fa.P_6", "saleDate:STRING");

        assertEquals(170.5, values.get("net"));
        assertEquals(28.03, values.get("vat"));
        byte[] xml = host.bean(FileService.class).getFileContent(fileId);
        assertEquals(QR_URI + "/invoice/1111111111/01-07-2025/"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(xml)), values.get("qr"));
        // P_15 loaded into a STRING variable keeps the text written in the file, 198.53, rather
        // than a converted number.
        assertEquals("198.53", values.get("gross"));
        assertArrayEquals(new Object[] {"Usługa", "Towar"}, (Object[]) values.get("lines"));
        assertArrayEquals(new Object[] {100.0, 50.0}, (Object[]) values.get("lineNet"));
        // JST and P_6 were never generated, so the boolean reads false and the string reads empty.
        assertEquals(false, values.get("jst"));
        assertEquals("", values.get("saleDate"));
    }

    /**
     * FA(2) exposes Naglowek values: SystemInfo gives the nameOfITSystem passed by generate, and
     * the creation time read back must appear verbatim in the file. The seller NIP loads into an
     * INTEGER variable, the unset P_17 reads false because the generated file carries it as 2, and
     * the line numbers come back as the strings 1 and 2.
     */
    @Test
    void fa2FileGivesItsValuesAndItsHeader() throws Exception {
        long fileId = generate("2", "Podmiot1.DaneIdentyfikacyjne.NIP", "'1111111111'", "Fa.P_2", "'FV/2/2025'",
                "Fa.Adnotacje.P_16", "true", "Fa.FaWiersz.NrWierszaFa", "[1, 2]");
        Map<String, Object> values = load(fileId, "Naglowek.SystemInfo", "system:STRING", "Naglowek.DataWytworzeniaFa", "created:STRING",
                "Podmiot1.DaneIdentyfikacyjne.NIP", "nip:INTEGER", "Fa.P_2", "number:STRING", "Fa.Adnotacje.P_16", "p16:BOOLEAN",
                "Fa.Adnotacje.P_17", "p17:BOOLEAN", "Fa.FaWiersz.NrWierszaFa", "lineNo:STRING_ARRAY");

        assertEquals("ERP", values.get("system"));
        assertTrue(new String(host.bean(FileService.class).getFileContent(fileId), StandardCharsets.UTF_8)
                .contains("<DataWytworzeniaFa>" + values.get("created") + "<"), "no creation time");
        assertEquals(1111111111, values.get("nip"));
        assertEquals("FV/2/2025", values.get("number"));
        assertEquals(true, values.get("p16"));
        assertEquals(false, values.get("p17"));
        assertArrayEquals(new Object[] {"1", "2"}, (Object[]) values.get("lineNo"));
    }

    /**
     * The FA(1) file is stored directly, since generation accepts only schema versions 2 and 3.
     * Its layout differs: names sit in PelnaNazwa, the country under Adres.AdresPol, P_19 directly
     * in Adnotacje, and the lines inside FaWiersze. The keys used are the newer paths, so
     * Podmiot2.DaneIdentyfikacyjne.Nazwa must yield the PelnaNazwa text.
     */
    @Test
    void fa1FileGivesItsValues() throws Exception {
        long fileId = host.addFile("Faktury", "fa1.xml", """
                <?xml version="1.0" encoding="UTF-8"?>
                <Faktura xmlns="http://crd.gov.pl/wzor/2021/11/29/11089/">
                    <Naglowek><KodFormularza kodSystemowy="FA (1)" wersjaSchemy="1-0E">FA</KodFormularza>
                        <WariantFormularza>1</WariantFormularza><DataWytworzeniaFa>2023-05-02T10:00:00Z</DataWytworzeniaFa>
                        <SystemInfo>Stary ERP</SystemInfo></Naglowek>
                    <Podmiot1><DaneIdentyfikacyjne><NIP>1111111111</NIP><PelnaNazwa>Seller</PelnaNazwa></DaneIdentyfikacyjne>
                        <Adres><AdresPol><KodKraju>PL</KodKraju><Ulica>Prosta</Ulica></AdresPol></Adres></Podmiot1>
                    <Podmiot2><DaneIdentyfikacyjne><NIP>2222222222</NIP><PelnaNazwa>Buyer</PelnaNazwa></DaneIdentyfikacyjne></Podmiot2>
                    <Fa><KodWaluty>PLN</KodWaluty><P_1>2023-05-02</P_1><P_2>FV/1/2023</P_2><P_13_1>100</P_13_1><P_14_1>23</P_14_1>
                        <P_15>123</P_15><Adnotacje><P_16>2</P_16><P_17>2</P_17><P_18>1</P_18><P_18A>2</P_18A><P_19>2</P_19>
                        <P_22>2</P_22><P_23>2</P_23><P_PMarzy>2</P_PMarzy></Adnotacje><RodzajFaktury>VAT</RodzajFaktury>
                        <FaWiersze><LiczbaWierszyFaktury>1</LiczbaWierszyFaktury><WartoscWierszyFaktury1>100</WartoscWierszyFaktury1>
                            <FaWiersz><NrWierszaFa>1</NrWierszaFa><P_7>Usługa</P_7><P_11>100</P_11></FaWiersz></FaWiersze></Fa>
                </Faktura>
                """.getBytes(StandardCharsets.UTF_8), Map.of());
        Map<String, Object> values = load(fileId, "Naglowek.SystemInfo", "system:STRING", "Podmiot2.DaneIdentyfikacyjne.Nazwa",
                "buyer:STRING", "Podmiot1.Adres.KodKraju", "country:STRING", "Fa.P_15", "gross:FLOAT", "Fa.Adnotacje.P_18",
                "p18:BOOLEAN", "Fa.Adnotacje.Zwolnienie.P_19", "p19:BOOLEAN", "Fa.FaWiersz.P_7", "lines:STRING_ARRAY");

        assertEquals("Stary ERP", values.get("system"));
        assertEquals("Buyer", values.get("buyer"));
        assertEquals("PL", values.get("country"));
        // P_15 written as 123 and loaded into FLOAT gives 123.0, P_18 of 1 reads true, and P_19 of
        // 2 reads false.
        assertEquals(123.0, values.get("gross"));
        assertEquals(true, values.get("p18"));
        assertEquals(false, values.get("p19"));
        assertArrayEquals(new Object[] {"Usługa"}, (Object[]) values.get("lines"));
    }

    /**
     * Each case lists its arguments first and the expected message last. Podmiot2.JST is refused
     * for the FA(2) file even though the key exists for FA(3). A root element without a namespace
     * is reported in the message as {null}Umowa.
     */
    @Test
    void aKeyUnknownToTheFilesVersionUnequalArraysAndANonInvoiceAreRefused() throws Exception {
        long fa2 = generate("2", "Fa.P_2", "'FV/3/2025'");
        long other = host.addFile("Faktury", "other.xml", "<Umowa/>".getBytes(StandardCharsets.UTF_8), Map.of());
        String processId = process(host, "a:STRING=", "b:STRING=");
        for (List<String> refused : List.of(
                List.of("fileId=" + fa2, "ksefKey=Fa.P_2", "ksefKey=Podmiot2.JST", "variable=a", "variable=b",
                        "Incorrect KSeF key: Podmiot2.JST"),
                List.of("fileId=" + fa2, "ksefKey=Fa.P_2", "ksefKey=Fa.P_1", "variable=a",
                        "The KSeF Keys and Variables arrays are not the same length!"),
                List.of("fileId=" + other, "ksefKey=Fa.P_2", "variable=a", "Not a KSeF invoice: {null}Umowa"))) {
            AcceptanceException e = assertThrows(AcceptanceException.class,
                    () -> run(host, "LoadInvoiceInfoFromXml", processId, refused.subList(0, refused.size() - 1)));
            assertEquals(refused.get(refused.size() - 1), e.getMessage());
        }
    }

    /** Each settable key (FA(3) with the attachment's data blocks as XML, FA(2)) reads back the value generated. */
    @ParameterizedTest
    @ValueSource(strings = {"3", "2"})
    void everySettableKeyReadsBackTheValueGenerated(String schema) throws Exception {
        // Stream.<KsefKeys>of with an array argument streams the array's elements; only keys that
        // can be set are kept, so the indexes below count those alone.
        List<KsefKeys> keys = Stream.<KsefKeys>of("3".equals(schema) ? KsefKeysV3.values() : KsefKeysV2.values())
                .filter(KsefKeys::isPossibleToSet).toList();
        List<String> variables = new ArrayList<>(List.of("fileId:INTEGER="));
        List<String> generateArgs = new ArrayList<>(List.of("documentClassName=Faktury", "schematVersion=" + schema,
                "variableToSaveFileId=fileId"));
        List<String> loadArgs = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            KsefKeys key = keys.get(i);
            String type = key.getType().getName();
            // Values differ per key through its index i: for i = 3 a FLOAT gets 3.25, a
            // FLOAT_ARRAY 3.5|3.75 and a STRING_ARRAY a3|b3. The data-block key gets two blocks
            // separated by the bar, the second with Umowa replaced by Aneks, so their order is
            // checked too. Under schema 2 the comparison with the FA(3) constant is never true.
            String value = key == KsefKeysV3.ZALACZNIK_BLOK_DANYCH ? BLOK_DANYCH + "|" + BLOK_DANYCH.replace("Umowa", "Aneks")
                    : key.getType() == Types.BOOLEAN ? "true" : key.getType() == Types.FLOAT ? i + ".25"
                    : key.getType() == Types.FLOAT_ARRAY ? i + ".5|" + i + ".75" : key.getType() == Types.INTEGER_ARRAY ? "1|2"
                    : key.getType() == Types.STRING_ARRAY ? "a" + i + "|b" + i : "text " + i;
            // Each key gets an input variable holding the value and an empty output variable of
            // the same type, both in the one process that generates and then loads.
            variables.addAll(List.of("in" + i + ":" + type + "=" + value, "out" + i + ":" + type + "="));
            generateArgs.addAll(List.of("ksefKey=" + key.getKey(), "variable=in" + i));
            loadArgs.addAll(List.of("ksefKey=" + key.getKey(), "variable=out" + i));
        }
        String processId = process(host, variables);
        run(host, "GenerateKSeFInvoice", processId, generateArgs);
        // The loader's fileId argument can only be added after generation has stored the id in the
        // process.
        loadArgs.add("fileId=" + variables(host, processId).get("fileId"));
        run(host, "LoadInvoiceInfoFromXml", processId, loadArgs);

        Map<String, Object> values = variables(host, processId);
        for (int i = 0; i < keys.size(); i++) {
            Object in = values.get("in" + i);
            Object out = values.get("out" + i);
            // Wrapping each value in an Object[] lets deepToString compare arrays by content and
            // scalars by their text, and the key is given as the failure message.
            assertEquals(Arrays.deepToString(new Object[] {in}), Arrays.deepToString(new Object[] {out}), keys.get(i).getKey());
        }
    }
}
