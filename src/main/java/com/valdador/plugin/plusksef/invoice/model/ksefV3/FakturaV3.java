/*
 * Models an FA(3) invoice for reading and for building, with Lombok getters and setters and
 * lower-case accessors that create and store a missing part. The root carries the header, both
 * parties, the body, the footer and an optional Zalacznik whose data blocks hold a heading,
 * key-value metadata, paragraphs and tables. The second party has its own subclass, which adds JST
 * and GV after the shared identification and address. Null fields and empty lists write nothing,
 * except the wrapped lists in Zalacznik, where an empty list still writes its wrapper.
 */
package com.valdador.plugin.plusksef.invoice.model.ksefV3;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * FA(3) invoice with only the elements the plug-in's keys use, in the schema's order. Dates are kept as
 * strings in the schema's lexical form, flags as "1"/"2". The lower-case accessors create a missing part.
 */
@Getter
@Setter
@XmlRootElement(name = "Faktura")
@XmlType(propOrder = {"naglowek", "podmiot1", "podmiot2", "fa", "stopka", "zalacznik"})
public class FakturaV3 {

    @XmlElement(name = "Naglowek")
    private Naglowek naglowek;
    @XmlElement(name = "Podmiot1")
    private Podmiot1 podmiot1;
    @XmlElement(name = "Podmiot2")
    private Podmiot2 podmiot2;
    @XmlElement(name = "Fa")
    private Fa fa;
    @XmlElement(name = "Stopka")
    private Stopka stopka;
    // Last in the propOrder, after Stopka; left null it is not written, while zalacznik() attaches
    // one.
    @XmlElement(name = "Zalacznik")
    private Zalacznik zalacznik;

    public Naglowek naglowek() {
        return naglowek != null ? naglowek : (naglowek = new Naglowek());
    }

    public Podmiot1 podmiot1() {
        return podmiot1 != null ? podmiot1 : (podmiot1 = new Podmiot1());
    }

    // Returns the Podmiot2 subclass so JST and GV can be set, creating and storing it on the first
    // call.
    public Podmiot2 podmiot2() {
        return podmiot2 != null ? podmiot2 : (podmiot2 = new Podmiot2());
    }

    public Fa fa() {
        return fa != null ? fa : (fa = new Fa());
    }

    public Stopka stopka() {
        return stopka != null ? stopka : (stopka = new Stopka());
    }

    // Calling this only to check for attachments adds an empty Zalacznik element to any later
    // output.
    public Zalacznik zalacznik() {
        return zalacznik != null ? zalacznik : (zalacznik = new Zalacznik());
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"kodFormularza", "wariantFormularza", "dataWytworzeniaFa", "systemInfo"})
    public static class Naglowek {
        @XmlElement(name = "KodFormularza")
        private KodFormularza kodFormularza;
        @XmlElement(name = "WariantFormularza")
        private Integer wariantFormularza;
        @XmlElement(name = "DataWytworzeniaFa")
        private String dataWytworzeniaFa;
        @XmlElement(name = "SystemInfo")
        private String systemInfo;
    }

    // Constructor arguments follow field order: text value, then the kodSystemowy and wersjaSchemy
    // attributes. The no-argument constructor stays for JAXB, and since an @XmlValue class may
    // hold only attributes beside its value, no child element fits here.
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class KodFormularza {
        @XmlValue
        private String value;
        @XmlAttribute
        private String kodSystemowy;
        @XmlAttribute
        private String wersjaSchemy;
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"daneIdentyfikacyjne", "adres"})
    public static class Podmiot {
        @XmlElement(name = "DaneIdentyfikacyjne")
        private DaneIdentyfikacyjne daneIdentyfikacyjne;
        @XmlElement(name = "Adres")
        private Adres adres;

        public DaneIdentyfikacyjne daneIdentyfikacyjne() {
            return daneIdentyfikacyjne != null ? daneIdentyfikacyjne : (daneIdentyfikacyjne = new DaneIdentyfikacyjne());
        }

        public Adres adres() {
            return adres != null ? adres : (adres = new Adres());
        }
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"daneKontaktowe"})
    public static class Podmiot1 extends Podmiot {
        @XmlElement(name = "DaneKontaktowe")
        private List<DaneKontaktowe> daneKontaktowe = new ArrayList<>();
    }

    // Inherits DaneIdentyfikacyjne and Adres and appends JST then GV; both are plain strings and
    // are omitted while null.
    @Getter
    @Setter
    @XmlType(propOrder = {"jst", "gv"})
    public static class Podmiot2 extends Podmiot {
        @XmlElement(name = "JST")
        private String jst;
        @XmlElement(name = "GV")
        private String gv;
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"nip", "nazwa"})
    public static class DaneIdentyfikacyjne {
        @XmlElement(name = "NIP")
        private String nip;
        @XmlElement(name = "Nazwa")
        private String nazwa;
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"kodKraju", "adresL1", "adresL2"})
    public static class Adres {
        @XmlElement(name = "KodKraju")
        private String kodKraju;
        @XmlElement(name = "AdresL1")
        private String adresL1;
        @XmlElement(name = "AdresL2")
        private String adresL2;
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"email", "telefon"})
    public static class DaneKontaktowe {
        @XmlElement(name = "Email")
        private String email;
        @XmlElement(name = "Telefon")
        private String telefon;
    }

    // The propOrder must name every mapped field at its schema position, otherwise creating the
    // JAXB context fails. The P_13_4 to P_13_11 and P_14_4, P_14_5 amounts sit between P_14_3 and
    // P_15, so a new amount field has to go into both the class and this list.
    @Getter
    @Setter
    @XmlType(propOrder = {"kodWaluty", "p1", "p1M", "p2", "p6", "p131", "p141", "p132", "p142", "p133", "p143", "p134", "p144",
            "p135", "p145", "p1361", "p1362", "p1363", "p137", "p138", "p139", "p1310", "p1311", "p15", "adnotacje",
            "rodzajFaktury", "faWiersz", "platnosc"})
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
        @XmlElement(name = "P_13_4")
        private BigDecimal p134;
        @XmlElement(name = "P_14_4")
        private BigDecimal p144;
        @XmlElement(name = "P_13_5")
        private BigDecimal p135;
        @XmlElement(name = "P_14_5")
        private BigDecimal p145;
        // Field names drop the underscores: p1361 is P_13_6_1, and below p1310 is P_13_10, not
        // P_13_1 followed by a zero.
        @XmlElement(name = "P_13_6_1")
        private BigDecimal p1361;
        @XmlElement(name = "P_13_6_2")
        private BigDecimal p1362;
        @XmlElement(name = "P_13_6_3")
        private BigDecimal p1363;
        @XmlElement(name = "P_13_7")
        private BigDecimal p137;
        @XmlElement(name = "P_13_8")
        private BigDecimal p138;
        @XmlElement(name = "P_13_9")
        private BigDecimal p139;
        @XmlElement(name = "P_13_10")
        private BigDecimal p1310;
        @XmlElement(name = "P_13_11")
        private BigDecimal p1311;
        @XmlElement(name = "P_15")
        private BigDecimal p15;
        @XmlElement(name = "Adnotacje")
        private Adnotacje adnotacje;
        @XmlElement(name = "RodzajFaktury")
        private String rodzajFaktury;
        // Repeated FaWiersz elements directly under Fa, written in list order; each line's
        // NrWierszaFa is set separately and is not taken from its position.
        @XmlElement(name = "FaWiersz")
        private List<FaWiersz> faWiersz = new ArrayList<>();
        @XmlElement(name = "Platnosc")
        private Platnosc platnosc;

        public Adnotacje adnotacje() {
            return adnotacje != null ? adnotacje : (adnotacje = new Adnotacje());
        }

        public Platnosc platnosc() {
            return platnosc != null ? platnosc : (platnosc = new Platnosc());
        }
    }

    // P_16 to P_18A and P_23 are plain strings, while the remaining flags live in three
    // sub-elements created on demand.
    @Getter
    @Setter
    @XmlType(propOrder = {"p16", "p17", "p18", "p18A", "zwolnienie", "noweSrodkiTransportu", "p23", "pMarzy"})
    public static class Adnotacje {
        @XmlElement(name = "P_16")
        private String p16;
        @XmlElement(name = "P_17")
        private String p17;
        @XmlElement(name = "P_18")
        private String p18;
        @XmlElement(name = "P_18A")
        private String p18A;
        @XmlElement(name = "Zwolnienie")
        private Zwolnienie zwolnienie;
        @XmlElement(name = "NoweSrodkiTransportu")
        private NoweSrodkiTransportu noweSrodkiTransportu;
        @XmlElement(name = "P_23")
        private String p23;
        @XmlElement(name = "PMarzy")
        private PMarzy pMarzy;

        public Zwolnienie zwolnienie() {
            return zwolnienie != null ? zwolnienie : (zwolnienie = new Zwolnienie());
        }

        public NoweSrodkiTransportu noweSrodkiTransportu() {
            return noweSrodkiTransportu != null ? noweSrodkiTransportu : (noweSrodkiTransportu = new NoweSrodkiTransportu());
        }

        // The field is pMarzy, so Lombok's accessors are getPMarzy and setPMarzy; this one creates
        // and stores the group when it is missing.
        public PMarzy pMarzy() {
            return pMarzy != null ? pMarzy : (pMarzy = new PMarzy());
        }
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"p19", "p19A", "p19N"})
    public static class Zwolnienie {
        @XmlElement(name = "P_19")
        private String p19;
        @XmlElement(name = "P_19A")
        private String p19A;
        @XmlElement(name = "P_19N")
        private String p19N;
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"p22", "p22N"})
    public static class NoweSrodkiTransportu {
        @XmlElement(name = "P_22")
        private String p22;
        @XmlElement(name = "P_22N")
        private String p22N;
    }

    @Getter
    @Setter
    @XmlType(propOrder = {"pPMarzy", "pPMarzyN"})
    public static class PMarzy {
        @XmlElement(name = "P_PMarzy")
        private String pPMarzy;
        @XmlElement(name = "P_PMarzyN")
        private String pPMarzyN;
    }

    // Quantities and prices are BigDecimal to keep exact decimals; P_8A and P_12 stay text.
    @Getter
    @Setter
    @XmlType(propOrder = {"nrWierszaFa", "p7", "p8A", "p8B", "p9A", "p11", "p12"})
    public static class FaWiersz {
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

    // The TerminPlatnosci and RachunekBankowy lists start empty, so callers append entries
    // directly, and an empty list writes nothing.
    @Getter
    @Setter
    @XmlType(propOrder = {"terminPlatnosci", "formaPlatnosci", "rachunekBankowy"})
    public static class Platnosc {
        @XmlElement(name = "TerminPlatnosci")
        private List<TerminPlatnosci> terminPlatnosci = new ArrayList<>();
        @XmlElement(name = "FormaPlatnosci")
        private String formaPlatnosci;
        @XmlElement(name = "RachunekBankowy")
        private List<RachunekBankowy> rachunekBankowy = new ArrayList<>();
    }

    @Getter
    @Setter
    public static class TerminPlatnosci {
        @XmlElement(name = "Termin")
        private String termin;
    }

    @Getter
    @Setter
    public static class RachunekBankowy {
        @XmlElement(name = "NrRB")
        private String nrRB;
    }

    @Getter
    @Setter
    public static class Stopka {
        /**
         * One Informacje per footer text, written in list order.
         */
        @XmlElement(name = "Informacje")
        private List<Informacje> informacje = new ArrayList<>();
    }

    @Getter
    @Setter
    public static class Informacje {
        @XmlElement(name = "StopkaFaktury")
        private String stopkaFaktury;
    }

    // Holds the repeated BlokDanych; its member types are nested here, so outside code names them
    // as Zalacznik.BlokDanych and so on.
    @Getter
    @Setter
    public static class Zalacznik {
        @XmlElement(name = "BlokDanych")
        private List<BlokDanych> blokDanych = new ArrayList<>();

        /**
         * Content order is heading, metadata pairs, text, then tables.
         */
        @Getter
        @Setter
        @XmlType(propOrder = {"zNaglowek", "metaDane", "tekst", "tabela"})
        public static class BlokDanych {
            @XmlElement(name = "ZNaglowek")
            private String zNaglowek;
            @XmlElement(name = "MetaDane")
            private List<MetaDane> metaDane = new ArrayList<>();
            // Each string becomes one Akapit inside a Tekst wrapper. Left null, no Tekst is
            // written, and reading a block without one gives null, so readers must check; an empty
            // list still writes an empty Tekst.
            @XmlElementWrapper(name = "Tekst")
            @XmlElement(name = "Akapit")
            private List<String> tekst;
            @XmlElement(name = "Tabela")
            private List<Tabela> tabela = new ArrayList<>();
        }

        @Getter
        @Setter
        @XmlType(propOrder = {"zKlucz", "zWartosc"})
        public static class MetaDane {
            @XmlElement(name = "ZKlucz")
            private String zKlucz;
            @XmlElement(name = "ZWartosc")
            private String zWartosc;
        }

        /**
         * A table in this order: metadata pairs, description, column headers, rows, then sum
         * cells.
         */
        @Getter
        @Setter
        @XmlType(propOrder = {"tMetaDane", "opis", "tNaglowek", "wiersz", "suma"})
        public static class Tabela {
            @XmlElement(name = "TMetaDane")
            private List<TMetaDane> tMetaDane = new ArrayList<>();
            @XmlElement(name = "Opis")
            private String opis;
            // Column definitions go inside a TNaglowek wrapper, one Kol each; null omits the
            // wrapper, an empty list writes it empty, and reading a table without it yields null.
            @XmlElementWrapper(name = "TNaglowek")
            @XmlElement(name = "Kol")
            private List<Kol> tNaglowek;
            // Starts empty, so rows can be appended directly; an empty list writes no Wiersz.
            @XmlElement(name = "Wiersz")
            private List<Wiersz> wiersz = new ArrayList<>();
            // SKom cells go inside a Suma wrapper and follow the same null and empty rules as
            // TNaglowek.
            @XmlElementWrapper(name = "Suma")
            @XmlElement(name = "SKom")
            private List<String> suma;
        }

        @Getter
        @Setter
        @XmlType(propOrder = {"tKlucz", "tWartosc"})
        public static class TMetaDane {
            @XmlElement(name = "TKlucz")
            private String tKlucz;
            @XmlElement(name = "TWartosc")
            private String tWartosc;
        }

        /**
         * Typ is written as an attribute on Kol and NKom as its child; attributes take no place in
         * a propOrder, which is why this class needs none.
         */
        @Getter
        @Setter
        public static class Kol {
            @XmlAttribute(name = "Typ")
            private String typ;
            @XmlElement(name = "NKom")
            private String nKom;
        }

        /**
         * One row, its WKom cells in list order; the number of cells is not checked here against
         * the number of Kol columns.
         */
        @Getter
        @Setter
        public static class Wiersz {
            @XmlElement(name = "WKom")
            private List<String> wKom = new ArrayList<>();
        }
    }
}
