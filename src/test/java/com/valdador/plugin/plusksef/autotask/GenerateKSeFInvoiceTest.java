/*
 * Drives the GenerateKSeFInvoice application end to end on a host started once for the class, then
 * reads the stored XML back and compares it as text. Each test starts its own process with typed
 * variables through InvoiceApps and runs the application with repeated-name arguments. These pair
 * each ksefKey with a variable and each ksefKeyToFunction with a function, and the test then takes
 * the saved file id from the variable named by variableToSaveFileId. The expected documents show
 * that elements come out in schema order whatever the argument order, that empty or excluded
 * values leave their element out, and that the closing annotation flags are written even when
 * nothing sets them.
 */
package com.valdador.plugin.plusksef.autotask;

import static com.valdador.plugin.plusksef.autotask.InvoiceApps.process;
import static com.valdador.plugin.plusksef.autotask.InvoiceApps.run;
import static com.valdador.plugin.plusksef.autotask.InvoiceApps.variables;
import static com.valdador.plugin.plusksef.autotask.InvoiceApps.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.plugin.plusksef.HostFixture;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV3;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class GenerateKSeFInvoiceTest {

    /** The closing annotation flags that an export schema presets to "no" (P_16 precedes them). */
    private static final String ADNOTACJE_NO = """
                        <P_17>2</P_17>
                        <P_18>2</P_18>
                        <P_18A>2</P_18A>
                        <Zwolnienie>
                            <P_19N>1</P_19N>
                        </Zwolnienie>
                        <NoweSrodkiTransportu>
                            <P_22N>1</P_22N>
                        </NoweSrodkiTransportu>
                        <P_23>2</P_23>
                        <PMarzy>
                            <P_PMarzyN>1</P_PMarzyN>
                        </PMarzy>
                    </Adnotacje>
            """;

    /**
     * Shared by every test and closed only in stop, so each test works through its own process and
     * file rather than any state left by another.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The document class added next is the one every argument list names in documentClassName,
        // so it has to exist before the first run.
        host = HostFixture.start("generateinvoice");
        host.addDocumentClass("Faktury sprzedaży", List.of());
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Builds the FA(3) arguments that the first test runs twice. The five line keys each carry one
     * include flag per line, seller and buyer fields come from variables, and line numbers,
     * totals, dates, currency, invoice kind and payment come from functions. Only the invoice
     * number varies; it is wrapped in quotes so the function yields a string.
     */
    private static List<String> fa3Args(String number, String... more) {
        List<String> args = new ArrayList<>(List.of("documentClassName=Faktury sprzedaży", "schematVersion=3",
                "variableToSaveFileId=fileId",
                "ksefKey=Fa.FaWiersz.P_7", "variable=lineName", "includeCondition=[true, false, true]",
                "ksefKey=Fa.FaWiersz.P_8B", "variable=qty", "includeCondition=[true, false, true]",
                "ksefKey=Fa.FaWiersz.P_9A", "variable=price", "includeCondition=[true, false, true]",
                "ksefKey=Fa.FaWiersz.P_11", "variable=net", "includeCondition=[true, false, true]",
                "ksefKey=Fa.FaWiersz.P_12", "variable=rate", "includeCondition=[true, false, true]",
                "ksefKey=Podmiot2.DaneIdentyfikacyjne.NIP", "variable=buyerNip",
                "ksefKey=Podmiot2.DaneIdentyfikacyjne.Nazwa", "variable=buyerName",
                "ksefKey=Podmiot2.JST", "variable=jst",
                "ksefKey=Podmiot1.DaneKontaktowe.Email", "variable=email",
                "ksefKey=Podmiot1.Adres.AdresL1", "variable=street",
                "ksefKey=Podmiot1.Adres.KodKraju", "variable=country",
                "ksefKey=Podmiot1.DaneIdentyfikacyjne.NIP", "variable=nip",
                "ksefKey=Podmiot1.DaneIdentyfikacyjne.Nazwa", "variable=name",
                "ksefKey=Fa.P_6", "variable=saleDate",
                "ksefKeyToFunction=Fa.FaWiersz.NrWierszaFa", "function=[1, 2, 3]",
                "includeConditionFunctionMapping=[true, false, true]",
                "ksefKeyToFunction=Fa.P_15", "function=135.3",
                "ksefKeyToFunction=Fa.P_14_1", "function=25.3",
                "ksefKeyToFunction=Fa.P_13_1", "function=110",
                "ksefKeyToFunction=Fa.P_2", "function='" + number + "'",
                "ksefKeyToFunction=Fa.P_1", "function='2025-07-01'",
                "ksefKeyToFunction=Fa.KodWaluty", "function='PLN'",
                "ksefKeyToFunction=Fa.RodzajFaktury", "function='VAT'",
                "ksefKeyToFunction=Fa.Platnosc.TerminPlatnosci.Termin", "function='2025-07-15'",
                "ksefKeyToFunction=Fa.Platnosc.FormaPlatnosci", "function='6'"));
        // Extra arguments such as newVersion=true go after the fixed ones, so once InvoiceApps.run
        // groups them by name the key-variable pairs above stay aligned.
        args.addAll(List.of(more));
        return args;
    }

    @Test
    void fa3FromVariablesAndFunctionsInSchemaOrderWithoutTheExcludedLineThenANewVersion() throws Exception {
        // saleDate and fileId are declared empty: the empty saleDate makes P_6 vanish from the
        // output, and fileId starts without a value so the run has to fill it. Array values are
        // split on the bar by InvoiceApps.process, giving three lines of each kind.
        String processId = process(host, "nip:STRING=1111111111", "name:STRING=Seller sp. z o.o.", "country:STRING=PL",
                "street:STRING=ul. Prosta 1", "email:STRING=biuro@seller.pl", "buyerNip:STRING=2222222222",
                "buyerName:STRING=Buyer S.A.", "jst:BOOLEAN=true", "saleDate:STRING=", "lineName:STRING_ARRAY=Widget|Gadget|Gizmo",
                "qty:FLOAT_ARRAY=2|1|5", "price:FLOAT_ARRAY=50|50|2", "net:FLOAT_ARRAY=100|50|10",
                "rate:STRING_ARRAY=23|23|23", "fileId:INTEGER=");
        // The first run creates a new file in the document class and writes its id into fileId.
        run(host, "GenerateKSeFInvoice", processId, fa3Args("FV/1/2025"));

        Object fileId = variables(host, processId).get("fileId");
        // Podmiot1 comes before Podmiot2 and the Fa fields follow schema order, though the
        // arguments list them differently. JST is 1 for the true jst variable, while GV, which is
        // never mapped, still appears as 2. DataWytworzeniaFa reads TIME because InvoiceApps.xml
        // masks the real timestamp.
        String expected = """
                <?xml version="1.0" encoding="UTF-8"?><Faktura xmlns="http://crd.gov.pl/wzor/2025/06/25/13775/">
                    <Naglowek>
                        <KodFormularza kodSystemowy="FA (3)" wersjaSchemy="1-0E">FA</KodFormularza>
                        <WariantFormularza>3</WariantFormularza>
                        <DataWytworzeniaFa>TIME</DataWytworzeniaFa>
                        <SystemInfo>PlusWorkflow</SystemInfo>
                    </Naglowek>
                    <Podmiot1>
                        <DaneIdentyfikacyjne>
                            <NIP>1111111111</NIP>
                            <Nazwa>Seller sp. z o.o.</Nazwa>
                        </DaneIdentyfikacyjne>
                        <Adres>
                            <KodKraju>PL</KodKraju>
                            <AdresL1>ul. Prosta 1</AdresL1>
                        </Adres>
                        <DaneKontaktowe>
                            <Email>biuro@seller.pl</Email>
                        </DaneKontaktowe>
                    </Podmiot1>
                    <Podmiot2>
                        <DaneIdentyfikacyjne>
                            <NIP>2222222222</NIP>
                            <Nazwa>Buyer S.A.</Nazwa>
                        </DaneIdentyfikacyjne>
                        <JST>1</JST>
                        <GV>2</GV>
                    </Podmiot2>
                    <Fa>
                        <KodWaluty>PLN</KodWaluty>
                        <P_1>2025-07-01</P_1>
                        <P_2>FV/1/2025</P_2>
                        <P_13_1>110.0</P_13_1>
                        <P_14_1>25.3</P_14_1>
                        <P_15>135.3</P_15>
                        <Adnotacje>
                            <P_16>2</P_16>
                """ + ADNOTACJE_NO + """
                        <RodzajFaktury>VAT</RodzajFaktury>
                        <FaWiersz>
                            <NrWierszaFa>1</NrWierszaFa>
                            <P_7>Widget</P_7>
                            <P_8B>2.0</P_8B>
                            <P_9A>50.0</P_9A>
                            <P_11>100.0</P_11>
                            <P_12>23</P_12>
                        </FaWiersz>
                        <FaWiersz>
                            <NrWierszaFa>3</NrWierszaFa>
                            <P_7>Gizmo</P_7>
                            <P_8B>5.0</P_8B>
                            <P_9A>2.0</P_9A>
                            <P_11>10.0</P_11>
                            <P_12>23</P_12>
                        </FaWiersz>
                        <Platnosc>
                            <TerminPlatnosci>
                                <Termin>2025-07-15</Termin>
                            </TerminPlatnosci>
                            <FormaPlatnosci>6</FormaPlatnosci>
                        </Platnosc>
                    </Fa>
                </Faktura>
                """;
        // The whole file text is compared, so indentation, the XML declaration on the same line as
        // the root, and the namespace are all part of the check.
        assertEquals(expected, xml(host, fileId));

        // A second run with newVersion=true and a changed number must update the same file rather
        // than create another: fileId keeps its value, the file gains a second version, and the
        // newest version holds the new number.
        run(host, "GenerateKSeFInvoice", processId, fa3Args("FV/1/2025/K", "newVersion=true"));
        assertEquals(fileId, variables(host, processId).get("fileId"));
        assertEquals(2, host.file(((Number) fileId).longValue()).versions.size());
        // FV/1/2025 occurs only in P_2, so this replace changes exactly the number and requires
        // the rest of the document to be identical.
        assertEquals(expected.replace("FV/1/2025", "FV/1/2025/K"), xml(host, fileId));
    }

    /**
     * Schema version 2 uses its own namespace and writes nameOfITSystem as SystemInfo. The p16
     * variable set to true comes out as P_16 1 while the other flags keep 2, and the footer from a
     * function lands in Stopka after Fa. With no include conditions given, both lines are written.
     */
    @Test
    void fa2FromVariablesAndFunctions() throws Exception {
        // Only the buyer NIP is mapped for Podmiot2, so its DaneIdentyfikacyjne holds just NIP and
        // nothing else appears in that element.
        String processId = process(host, "nip:STRING=1111111111", "name:STRING=Seller sp. z o.o.", "buyerNip:STRING=2222222222",
                "p16:BOOLEAN=true", "saleDate:STRING=", "lineName:STRING_ARRAY=Widget|Gadget", "net:FLOAT_ARRAY=100|50",
                "fileId:INTEGER=");
        // The run succeeds with P_15 184.5 although no P_13 or P_14 parts are given, and P_15 is
        // written exactly as given.
        run(host, "GenerateKSeFInvoice", processId, "documentClassName=Faktury sprzedaży", "schematVersion=2",
                "nameOfITSystem=ERP", "variableToSaveFileId=fileId",
                "ksefKey=Fa.FaWiersz.P_11", "variable=net", "ksefKey=Fa.FaWiersz.P_7", "variable=lineName",
                "ksefKey=Fa.Adnotacje.P_16", "variable=p16", "ksefKey=Fa.P_6", "variable=saleDate",
                "ksefKey=Podmiot2.DaneIdentyfikacyjne.NIP", "variable=buyerNip",
                "ksefKey=Podmiot1.DaneIdentyfikacyjne.Nazwa", "variable=name", "ksefKey=Podmiot1.DaneIdentyfikacyjne.NIP", "variable=nip",
                "ksefKeyToFunction=Stopka.Informacje.StopkaFaktury", "function='Dziękujemy'",
                "ksefKeyToFunction=Fa.FaWiersz.NrWierszaFa", "function=[1, 2]",
                "ksefKeyToFunction=Fa.P_15", "function=184.5", "ksefKeyToFunction=Fa.P_2", "function='FV/2/2025'",
                "ksefKeyToFunction=Fa.P_1", "function='2025-07-01'", "ksefKeyToFunction=Fa.KodWaluty", "function='PLN'",
                "ksefKeyToFunction=Fa.RodzajFaktury", "function='VAT'");

        assertEquals("""
                <?xml version="1.0" encoding="UTF-8"?><Faktura xmlns="http://crd.gov.pl/wzor/2023/06/29/12648/">
                    <Naglowek>
                        <KodFormularza kodSystemowy="FA (2)" wersjaSchemy="1-0E">FA</KodFormularza>
                        <WariantFormularza>2</WariantFormularza>
                        <DataWytworzeniaFa>TIME</DataWytworzeniaFa>
                        <SystemInfo>ERP</SystemInfo>
                    </Naglowek>
                    <Podmiot1>
                        <DaneIdentyfikacyjne>
                            <NIP>1111111111</NIP>
                            <Nazwa>Seller sp. z o.o.</Nazwa>
                        </DaneIdentyfikacyjne>
                    </Podmiot1>
                    <Podmiot2>
                        <DaneIdentyfikacyjne>
                            <NIP>2222222222</NIP>
                        </DaneIdentyfikacyjne>
                    </Podmiot2>
                    <Fa>
                        <KodWaluty>PLN</KodWaluty>
                        <P_1>2025-07-01</P_1>
                        <P_2>FV/2/2025</P_2>
                        <P_15>184.5</P_15>
                        <Adnotacje>
                            <P_16>1</P_16>
                """ + ADNOTACJE_NO + """
                        <RodzajFaktury>VAT</RodzajFaktury>
                        <FaWiersz>
                            <NrWierszaFa>1</NrWierszaFa>
                            <P_7>Widget</P_7>
                            <P_11>100.0</P_11>
                        </FaWiersz>
                        <FaWiersz>
                            <NrWierszaFa>2</NrWierszaFa>
                            <P_7>Gadget</P_7>
                            <P_11>50.0</P_11>
                        </FaWiersz>
                    </Fa>
                    <Stopka>
                        <Informacje>
                            <StopkaFaktury>Dziękujemy</StopkaFaktury>
                        </Informacje>
                    </Stopka>
                </Faktura>
                """, xml(host, variables(host, processId).get("fileId")));
    }

    /**
     * Each refused case is a list whose last entry is the expected AcceptanceException message and
     * whose other entries are the arguments for that run.
     */
    @Test
    void unknownKeyUnequalArraysAndSchemaVersion4AreRefused() {
        String processId = process(host, "nip:STRING=1111111111", "fileId:INTEGER=");
        // The three cases are an unknown key, two ksefKey entries against one variable, and
        // schematVersion 4, which the message places outside the supported 2 and 3.
        for (List<String> refused : List.of(
                List.of("schematVersion=3", "ksefKey=Fa.Nieznany", "variable=nip", "Incorrect KSeF key: Fa.Nieznany"),
                List.of("schematVersion=3", "ksefKey=Fa.P_2", "ksefKey=Fa.P_6", "variable=nip",
                        "The KSeF Keys and Variables arrays are not the same length!"),
                List.of("schematVersion=4", "ksefKey=Fa.P_2", "variable=nip", "Unsupported KSeF schema version: 4. Supported versions: 2, 3"))) {
            // The copy omits the last entry, so the expected message is never passed to the
            // application as an argument.
            List<String> args = new ArrayList<>(refused.subList(0, refused.size() - 1));
            // The document class and file-id target are added after the case's own arguments;
            // since grouping is by name, their position does not change the key-variable pairing.
            args.addAll(List.of("documentClassName=Faktury sprzedaży", "variableToSaveFileId=fileId"));
            // assertThrows fails the test if the run completes, and the message of the returned
            // exception must match the case text exactly.
            AcceptanceException e = assertThrows(AcceptanceException.class, () -> run(host, "GenerateKSeFInvoice", processId, args));
            assertEquals(refused.get(refused.size() - 1), e.getMessage());
        }
    }

    /**
     * A list key takes one include flag per value, so two flags for three lineName values are
     * refused with a message naming both sizes. A scalar key takes a single flag, so
     * includeCondition=false drops P_6 even though saleDate holds a value.
     */
    @Test
    void listKeysTakeOneIncludeConditionPerValueAndFalseLeavesAKeyOut() throws Exception {
        String processId = process(host, "lineName:STRING_ARRAY=A|B|C", "saleDate:STRING=2025-06-30", "fileId:INTEGER=");
        AcceptanceException e = assertThrows(AcceptanceException.class, () -> run(host, "GenerateKSeFInvoice", processId,
                "documentClassName=Faktury sprzedaży", "schematVersion=3",
                "ksefKey=Fa.FaWiersz.P_7", "variable=lineName", "includeCondition=[true, false]"));
        assertEquals("Condition array (size: 2) must have the same length as list of values (size: 3)", e.getMessage());

        // With [false, true, false] only B survives, and since no NrWierszaFa is mapped, that row
        // carries P_7 alone. P_1M comes from a function with its own single true flag.
        run(host, "GenerateKSeFInvoice", processId, "documentClassName=Faktury sprzedaży", "schematVersion=3",
                "variableToSaveFileId=fileId", "ksefKey=Fa.FaWiersz.P_7", "variable=lineName", "includeCondition=[false, true, false]",
                "ksefKey=Fa.P_6", "variable=saleDate", "includeCondition=false",
                "ksefKeyToFunction=Fa.P_1M", "function='Kraków'", "includeConditionFunctionMapping=true");
        String xml = xml(host, variables(host, processId).get("fileId"));
        // The slice starts at the four-space indent before the Fa element, matching the
        // indentation of the expected text block, and stops before the closing root tag, so the
        // header and Podmiot parts are not compared.
        assertEquals("""
                    <Fa>
                        <P_1M>Kraków</P_1M>
                        <Adnotacje>
                            <P_16>2</P_16>
                """ + ADNOTACJE_NO + """
                        <FaWiersz>
                            <P_7>B</P_7>
                        </FaWiersz>
                    </Fa>
                """, xml.substring(xml.indexOf("    <Fa>"), xml.indexOf("</Faktura>")));
    }

    /**
     * Every required FA(3) key is mapped to an empty variable named after its enum constant and
     * typed by the key's own type. Everything from Podmiot2 onward must then hold only JST, GV and
     * the annotation flags, each written as 2, so unset values produce no elements while the flags
     * still appear.
     */
    @Test
    void requiredKeysMappedToUnsetVariablesStillWriteTheirFlagsAsNo() throws Exception {
        List<String> variables = new ArrayList<>(List.of("fileId:INTEGER="));
        List<String> args = new ArrayList<>(List.of("documentClassName=Faktury sprzedaży", "schematVersion=3", "variableToSaveFileId=fileId"));
        for (KsefKeysV3 key : KsefKeysV3.values()) {
            if (key.isRequired()) {
                // An entry such as CONST:STRING= declares the variable with no value; for an array
                // type InvoiceApps turns the empty value into an empty list.
                variables.add(key.name() + ":" + key.getType().getName() + "=");
                // The key text comes from getKey and the variable name from the constant's name,
                // matching the declaration added just above.
                args.addAll(List.of("ksefKey=" + key.getKey(), "variable=" + key.name()));
            }
        }
        String processId = process(host, variables);
        run(host, "GenerateKSeFInvoice", processId, args);
        String xml = xml(host, variables(host, processId).get("fileId"));
        // JST appears as 2 here, where the first test wrote 1 for a true variable, so an unset
        // boolean is written the same as false.
        assertEquals("""
                    <Podmiot2>
                        <JST>2</JST>
                        <GV>2</GV>
                    </Podmiot2>
                    <Fa>
                        <Adnotacje>
                            <P_16>2</P_16>
                """ + ADNOTACJE_NO + """
                    </Fa>
                """, xml.substring(xml.indexOf("    <Podmiot2>"), xml.indexOf("</Faktura>")));
    }
}
