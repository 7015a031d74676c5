/*
 * Reads an invoice document into a tree of nested static classes that JAXB fills field by field,
 * since the package binds fields and the classes offer only Lombok getters. The root holds the
 * header, two parties, the invoice body and the footer. The body carries totals, the Adnotacje
 * flags, the lines inside a FaWiersze wrapper, and payment data. Elements absent from the input
 * leave their fields null, except lists, which start empty. Each propOrder follows the schema
 * sequence and must name every mapped field, otherwise creating the JAXB context fails.
 */
package com.valdador.plugin.plusksef.invoice.model.ksefV1;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;

/**
 * FA(1) invoice, read only, with the elements the plug-in's keys read. Dates are kept as strings, flags as "1"/"2".
 */
@Getter
@XmlRootElement(name = "Faktura")
@XmlType(propOrder = {"naglowek", "podmiot1", "podmiot2", "fa", "stopka"})
public class FakturaV1 {

    @XmlElement(name = "Naglowek")
    private Naglowek naglowek;
    @XmlElement(name = "Podmiot1")
    private Podmiot1 podmiot1;
    // Typed as the plain Podmiot, so the second party has no field for contact data and any
    // contacts given for it are not kept.
    @XmlElement(name = "Podmiot2")
    private Podmiot podmiot2;
    @XmlElement(name = "Fa")
    private Fa fa;
    @XmlElement(name = "Stopka")
    private Stopka stopka;

    @Getter
    @XmlType(propOrder = {"dataWytworzeniaFa", "systemInfo"})
    public static class Naglowek {
        @XmlElement(name = "DataWytworzeniaFa")
        private String dataWytworzeniaFa;
        @XmlElement(name = "SystemInfo")
        private String systemInfo;
    }

    @Getter
    @XmlType(propOrder = {"daneIdentyfikacyjne", "adres"})
    public static class Podmiot {
        @XmlElement(name = "DaneIdentyfikacyjne")
        private DaneIdentyfikacyjne daneIdentyfikacyjne;
        @XmlElement(name = "Adres")
        private Adres adres;
    }

    // JAXB places a subclass's elements after the inherited ones, so DaneKontaktowe is expected
    // after Adres, and this propOrder names only the field declared here.
    @Getter
    @XmlType(propOrder = {"daneKontaktowe"})
    public static class Podmiot1 extends Podmiot {
        // Repeated DaneKontaktowe elements are appended here in document order; the list starts
        // empty, so a party with no contacts yields an empty list rather than null.
        @XmlElement(name = "DaneKontaktowe")
        private List<DaneKontaktowe> daneKontaktowe = new ArrayList<>();
    }

    @Getter
    @XmlType(propOrder = {"nip", "pelnaNazwa"})
    public static class DaneIdentyfikacyjne {
        @XmlElement(name = "NIP")
        private String nip;
        @XmlElement(name = "PelnaNazwa")
        private String pelnaNazwa;
    }

    /**
     * Polish or foreign address, of which only the country code is read.
     */
    @Getter
    @XmlType(propOrder = {"adresPol", "adresZagr"})
    public static class Adres {
        @XmlElement(name = "AdresPol")
        private Kraj adresPol;
        @XmlElement(name = "AdresZagr")
        private Kraj adresZagr;

        // Takes the Polish address when present and otherwise the foreign one; with both absent
        // the dereference throws NullPointerException. Under field access this getter is not bound
        // to XML, so it adds no element.
        public String getKodKraju() {
            return (adresPol != null ? adresPol : adresZagr).getKodKraju();
        }
    }

    // Shared by AdresPol and AdresZagr, and maps only KodKraju; with a single element it needs no
    // propOrder.
    @Getter
    public static class Kraj {
        @XmlElement(name = "KodKraju")
        private String kodKraju;
    }

    @Getter
    @XmlType(propOrder = {"email", "telefon"})
    public static class DaneKontaktowe {
        @XmlElement(name = "Email")
        private String email;
        @XmlElement(name = "Telefon")
        private String telefon;
    }

    // Amounts are BigDecimal so decimal text is kept exactly; a missing amount stays null rather
    // than zero, so any sum over these fields has to skip nulls.
    @Getter
    @XmlType(propOrder = {"kodWaluty", "p1", "p1M", "p2", "p6", "p131", "p141", "p132", "p142", "p133", "p143", "p137", "p15",
            "adnotacje", "rodzajFaktury", "faWiersze", "platnosc"})
    public static class Fa {
        @XmlElement(name = "KodWaluty")
        private String kodWaluty;
        @XmlElement(name = "P_1")
        private String p1;
        @XmlElement(name = "P_1M")
        private String p1M;
        @XmlElement(name = "P_2")
        private String p2;
        @XmlElement(name = "P_6")
        private String p6;
        @XmlElement(name = "P_13_1")
        private BigDecimal p131;
        @XmlElement(name = "P_14_1")
        private BigDecimal p141;
        @XmlElement(name = "P_13_2")
        private BigDecimal p132;
        @XmlElement(name = "P_14_2")
        private BigDecimal p142;
        @XmlElement(name = "P_13_3")
        private BigDecimal p133;
        @XmlElement(name = "P_14_3")
        private BigDecimal p143;
        @XmlElement(name = "P_13_7")
        private BigDecimal p137;
        @XmlElement(name = "P_15")
        private BigDecimal p15;
        @XmlElement(name = "Adnotacje")
        private Adnotacje adnotacje;
        @XmlElement(name = "RodzajFaktury")
        private String rodzajFaktury;
        // The lines sit inside a FaWiersze wrapper, so callers reach them through
        // getFaWiersze().getFaWiersz(), and getFaWiersze() is null when the wrapper is absent.
        @XmlElement(name = "FaWiersze")
        private FaWiersze faWiersze;
        @XmlElement(name = "Platnosc")
        private Platnosc platnosc;
    }

    // Every flag stays as raw text; an absent flag is null, which callers must tell apart from
    // either stored value.
    @Getter
    @XmlType(propOrder = {"p16", "p17", "p18", "p18A", "p19", "p19A", "p22", "p23", "pPMarzy"})
    public static class Adnotacje {
        @XmlElement(name = "P_16")
        private String p16;
        @XmlElement(name = "P_17")
        private String p17;
        @XmlElement(name = "P_18")
        private String p18;
        @XmlElement(name = "P_18A")
        private String p18A;
        @XmlElement(name = "P_19")
        private String p19;
        @XmlElement(name = "P_19A")
        private String p19A;
        @XmlElement(name = "P_22")
        private String p22;
        @XmlElement(name = "P_23")
        private String p23;
        @XmlElement(name = "P_PMarzy")
        private String pPMarzy;
    }

    @Getter
    public static class FaWiersze {
        @XmlElement(name = "FaWiersz")
        private List<FaWiersz> faWiersz = new ArrayList<>();
    }

    @Getter
    @XmlType(propOrder = {"nrWierszaFa", "p7", "p8A", "p8B", "p9A", "p11", "p12"})
    public static class FaWiersz {
        // Boxed so that a missing line number reads as null instead of zero.
        @XmlElement(name = "NrWierszaFa")
        private Integer nrWierszaFa;
        @XmlElement(name = "P_7")
        private String p7;
        @XmlElement(name = "P_8A")
        private String p8A;
        @XmlElement(name = "P_8B")
        private BigDecimal p8B;
        @XmlElement(name = "P_9A")
        private BigDecimal p9A;
        @XmlElement(name = "P_11")
        private BigDecimal p11;
        @XmlElement(name = "P_12")
        private String p12;
    }

    // Both repeated lists start empty; FormaPlatnosci sits between them, as the propOrder
    // requires.
    @Getter
    @XmlType(propOrder = {"terminyPlatnosci", "formaPlatnosci", "rachunekBankowy"})
    public static class Platnosc {
        @XmlElement(name = "TerminyPlatnosci")
        private List<TerminyPlatnosci> terminyPlatnosci = new ArrayList<>();
        @XmlElement(name = "FormaPlatnosci")
        private String formaPlatnosci;
        @XmlElement(name = "RachunekBankowy")
        private List<RachunekBankowy> rachunekBankowy = new ArrayList<>();
    }

    // Each TerminyPlatnosci entry holds one TerminPlatnosci string, kept unparsed.
    @Getter
    public static class TerminyPlatnosci {
        @XmlElement(name = "TerminPlatnosci")
        private String terminPlatnosci;
    }

    @Getter
    public static class RachunekBankowy {
        @XmlElement(name = "NrRB")
        private String nrRB;
    }

    // Several Informacje elements give several entries, kept in document order.
    @Getter
    public static class Stopka {
        @XmlElement(name = "Informacje")
        private List<Informacje> informacje = new ArrayList<>();
    }

    @Getter
    public static class Informacje {
        @XmlElement(name = "StopkaFaktury")
        private String stopkaFaktury;
    }
}
