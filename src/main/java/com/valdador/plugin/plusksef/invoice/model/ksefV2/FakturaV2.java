/*
 * Models an FA(2) invoice both for unmarshalling and for building one to marshal, with Lombok
 * getters and setters over fields that JAXB binds directly. Builders reach nested parts through
 * the lower-case accessors, which store the object they create, so later calls return that same
 * instance and the part appears in the output; the Lombok getters return null instead. Null fields
 * are left out when marshalling, and repeated elements live in lists that start empty.
 * FakturaV2ExportSchema builds on these accessors to preset header and flag values.
 */
package com.valdador.plugin.plusksef.invoice.model.ksefV2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * FA(2) invoice with only the elements the plug-in's keys use, in the schema's order. Dates are kept as
 * strings in the schema's lexical form, flags as "1"/"2". The lower-case accessors create a missing part.
 */
@Getter
@Setter
@XmlRootElement(name = "Faktura")
@XmlType(propOrder = {"naglowek", "podmiot1", "podmiot2", "fa", "stopka"})
public class FakturaV2 {

    @XmlElement(name = "Naglowek")
    private Naglowek naglowek;
    @XmlElement(name = "Podmiot1")
    private Podmiot1 podmiot1;
    @XmlElement(name = "Podmiot2")
    private Podmiot podmiot2;
    @XmlElement(name = "Fa")
    private Fa fa;
    @XmlElement(name = "Stopka")
    private Stopka stopka;

    // Creates and stores the header on first call; calling it only to read still attaches an empty
    // Naglowek, which is then written as an empty element.
    public Naglowek naglowek() {
        return naglowek != null ? naglowek : (naglowek = new Naglowek());
    }

    public Podmiot1 podmiot1() {
        return podmiot1 != null ? podmiot1 : (podmiot1 = new Podmiot1());
    }

    // The second party uses the plain Podmiot, so it carries no contact list.
    public Podmiot podmiot2() {
        return podmiot2 != null ? podmiot2 : (podmiot2 = new Podmiot());
    }

    public Fa fa() {
        return fa != null ? fa : (fa = new Fa());
    }

    public Stopka stopka() {
        return stopka != null ? stopka : (stopka = new Stopka());
    }

    // WariantFormularza is boxed, so an unset variant stays null and is not written.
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

    // Text content plus two attributes that take their XML names from the fields. A class with
    // @XmlValue may carry only attributes besides its value, so no child element can be added
    // here. The no-argument constructor is kept for JAXB, because declaring the all-arguments one
    // removes the default.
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

    // Base of both parties; JAXB writes its two elements before any element a subclass adds.
    @Getter
    @Setter
    @XmlType(propOrder = {"daneIdentyfikacyjne", "adres"})
    public static class Podmiot {
        @XmlElement(name = "DaneIdentyfikacyjne")
        private DaneIdentyfikacyjne daneIdentyfikacyjne;
        @XmlElement(name = "Adres")
        private Adres adres;

        // Lazy like the root accessors: the first call stores a new object and later calls return
        // that same instance.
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
        // Starts empty, so callers can append contacts without creating the list first.
        @XmlElement(name = "DaneKontaktowe")
        private List<DaneKontaktowe> daneKontaktowe = new ArrayList<>();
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

    // A single address form: the country code first, then one or two free-text lines.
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

    // Every mapped field must appear in the propOrder at its schema position, otherwise creating
    // the JAXB context fails; a new field therefore goes into both places.
    @Getter
    @Setter
    @XmlType(propOrder = {"kodWaluty", "p1", "p1M", "p2", "p6", "p131", "p141", "p132", "p142", "p133", "p143", "p137", "p15",
            "adnotacje", "rodzajFaktury", "faWiersz", "platnosc"})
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
        // Lines are written as repeated FaWiersz elements directly under Fa, in list order;
        // NrWierszaFa is not derived from that order and has to be set on each line.
        @XmlElement(name = "FaWiersz")
        private List<FaWiersz> faWiersz = new ArrayList<>();
        @XmlElement(name = "Platnosc")
        private Platnosc platnosc;

        // Creates the flag group on demand, which lets FakturaV2ExportSchema preset flags on a
        // fresh invoice.
        public Adnotacje adnotacje() {
            return adnotacje != null ? adnotacje : (adnotacje = new Adnotacje());
        }

        public Platnosc platnosc() {
            return platnosc != null ? platnosc : (platnosc = new Platnosc());
        }
    }

    // P_16 to P_18A and P_23 are plain strings here, while the other flags sit in three
    // sub-elements, each created on demand by its own accessor.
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
        // Lombok names this field's accessors getPMarzy and setPMarzy; the lower-case pMarzy()
        // below is the lazy one.
        @XmlElement(name = "PMarzy")
        private PMarzy pMarzy;

        public Zwolnienie zwolnienie() {
            return zwolnienie != null ? zwolnienie : (zwolnienie = new Zwolnienie());
        }

        public NoweSrodkiTransportu noweSrodkiTransportu() {
            return noweSrodkiTransportu != null ? noweSrodkiTransportu : (noweSrodkiTransportu = new NoweSrodkiTransportu());
        }

        public PMarzy pMarzy() {
            return pMarzy != null ? pMarzy : (pMarzy = new PMarzy());
        }
    }

    // Three optional strings; FakturaV2ExportSchema sets only P_19N, leaving P_19 and P_19A null
    // and therefore unwritten.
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

    // Same pattern as Zwolnienie: FakturaV2ExportSchema sets only P_22N, so P_22 stays null until
    // a caller sets it.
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

    // Quantities and prices are BigDecimal to keep exact decimals, while P_8A and P_12 stay text.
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

    // The TerminPlatnosci and RachunekBankowy lists start empty, and an empty list writes no
    // element at all.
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

    // One Informacje per footer text, written in list order.
    @Getter
    @Setter
    public static class Stopka {
        @XmlElement(name = "Informacje")
        private List<Informacje> informacje = new ArrayList<>();
    }

    @Getter
    @Setter
    public static class Informacje {
        @XmlElement(name = "StopkaFaktury")
        private String stopkaFaktury;
    }
}
