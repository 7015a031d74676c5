/*
 * Maps each FA(1) invoice value the application reads to a key string, a value type and a getter
 * over the FakturaV1 model. A caller walks stream(), reads each key with getValue, and uses
 * getKey, getType and getDesc to name and type the result. Nothing can be written back, so
 * isPossibleToSet always answers false. The key strings repeat those of KsefKeysV2, so the same
 * translation entries describe both schemas.
 */
package com.valdador.plugin.plusksef.invoice.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.plugin.plusksef.invoice.model.ksefV1.FakturaV1;
import com.valdador.plugin.plusksef.invoice.util.converter.TypeConverter;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.NoTranslationException;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * FA(1) keys, read only, under the key strings of {@link KsefKeysV2}: the name is read from PelnaNazwa, the country
 * code from AdresPol or AdresZagr, the exemption, new means of transport and margin flags from P_19, P_22 and P_PMarzy.
 */
public enum KsefKeysV1 implements KsefKeys {

    NAGLOWEK_SYSTEM_INFO("Naglowek.SystemInfo", Types.STRING, f -> f.getNaglowek().getSystemInfo()),
    NAGLOWEK_DATA_WYTWORZENIA_FA("Naglowek.DataWytworzeniaFa", Types.STRING, f -> f.getNaglowek().getDataWytworzeniaFa()),
    PODMIOT1_NIP("Podmiot1.DaneIdentyfikacyjne.NIP", Types.STRING, f -> f.getPodmiot1().getDaneIdentyfikacyjne().getNip()),
    PODMIOT1_NAZWA("Podmiot1.DaneIdentyfikacyjne.Nazwa", Types.STRING, f -> f.getPodmiot1().getDaneIdentyfikacyjne().getPelnaNazwa()),
    PODMIOT1_KOD_KRAJU("Podmiot1.Adres.KodKraju", Types.STRING, f -> f.getPodmiot1().getAdres().getKodKraju()),
    /**
     * Only the first DaneKontaktowe entry is read, and an empty list gives null instead of
     * failing. The phone key below works the same way.
     */
    PODMIOT1_EMAIL("Podmiot1.DaneKontaktowe.Email", Types.STRING, f -> f.getPodmiot1().getDaneKontaktowe().stream().findFirst()
            .map(FakturaV1.DaneKontaktowe::getEmail).orElse(null)),
    PODMIOT1_TELEFON("Podmiot1.DaneKontaktowe.Telefon", Types.STRING, f -> f.getPodmiot1().getDaneKontaktowe().stream().findFirst()
            .map(FakturaV1.DaneKontaktowe::getTelefon).orElse(null)),
    PODMIOT2_NIP("Podmiot2.DaneIdentyfikacyjne.NIP", Types.STRING, f -> f.getPodmiot2().getDaneIdentyfikacyjne().getNip()),
    PODMIOT2_NAZWA("Podmiot2.DaneIdentyfikacyjne.Nazwa", Types.STRING, f -> f.getPodmiot2().getDaneIdentyfikacyjne().getPelnaNazwa()),
    PODMIOT2_KOD_KRAJU("Podmiot2.Adres.KodKraju", Types.STRING, f -> f.getPodmiot2().getAdres().getKodKraju()),
    FA_KOD_WALUTY("Fa.KodWaluty", Types.STRING, f -> f.getFa().getKodWaluty()),
    FA_P_1("Fa.P_1", Types.STRING, f -> f.getFa().getP1()),
    FA_P_1M("Fa.P_1M", Types.STRING, f -> f.getFa().getP1M()),
    FA_P_2("Fa.P_2", Types.STRING, f -> f.getFa().getP2()),
    FA_P_6("Fa.P_6", Types.STRING, f -> f.getFa().getP6()),
    /**
     * Amounts go through TypeConverter.toFloat to match the FLOAT type, and the same conversion
     * serves every P_13 and P_14 total and P_15.
     */
    FA_P_13_1("Fa.P_13_1", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP131())),
    FA_P_14_1("Fa.P_14_1", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP141())),
    FA_P_13_2("Fa.P_13_2", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP132())),
    FA_P_14_2("Fa.P_14_2", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP142())),
    FA_P_13_3("Fa.P_13_3", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP133())),
    FA_P_14_3("Fa.P_14_3", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP143())),
    FA_P_13_7("Fa.P_13_7", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP137())),
    FA_P_15("Fa.P_15", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP15())),
    /**
     * The Adnotacje flags become booleans through TypeConverter.fromFlag. For P_19, P_22 and
     * P_PMarzy the keys carry the Zwolnienie, NoweSrodkiTransportu and PMarzy segments, while the
     * value is read straight from the Adnotacje flag.
     */
    FA_P_16("Fa.Adnotacje.P_16", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP16())),
    FA_P_17("Fa.Adnotacje.P_17", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP17())),
    FA_P_18("Fa.Adnotacje.P_18", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP18())),
    FA_P_18A("Fa.Adnotacje.P_18A", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP18A())),
    FA_P_19("Fa.Adnotacje.Zwolnienie.P_19", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP19())),
    FA_P_19A("Fa.Adnotacje.Zwolnienie.P_19A", Types.STRING, f -> f.getFa().getAdnotacje().getP19A()),
    FA_P_22("Fa.Adnotacje.NoweSrodkiTransportu.P_22", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP22())),
    FA_P_23("Fa.Adnotacje.P_23", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP23())),
    FA_P_PMARZY("Fa.Adnotacje.PMarzy.P_PMarzy", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getPPMarzy())),
    FA_RODZAJ_FAKTURY("Fa.RodzajFaktury", Types.STRING, f -> f.getFa().getRodzajFaktury()),
    /**
     * Line keys produce one array element per FaWiersz in list order, reached through the
     * FaWiersze wrapper. All of them iterate the same list, so index i of every line array
     * describes the same invoice line. An invoice without lines gives empty arrays.
     */
    FA_WIERSZ_NR("Fa.FaWiersz.NrWierszaFa", Types.INTEGER_ARRAY, f -> f.getFa().getFaWiersze().getFaWiersz().stream()
                .map(FakturaV1.FaWiersz::getNrWierszaFa).toArray(Integer[]::new)),
    FA_WIERSZ_P_7("Fa.FaWiersz.P_7", Types.STRING_ARRAY, f -> f.getFa().getFaWiersze().getFaWiersz().stream()
                .map(FakturaV1.FaWiersz::getP7).toArray(String[]::new)),
    FA_WIERSZ_P_8A("Fa.FaWiersz.P_8A", Types.STRING_ARRAY, f -> f.getFa().getFaWiersze().getFaWiersz().stream()
                .map(FakturaV1.FaWiersz::getP8A).toArray(String[]::new)),
    /**
     * FLOAT_ARRAY values are collected as Double[].
     */
    FA_WIERSZ_P_8B("Fa.FaWiersz.P_8B", Types.FLOAT_ARRAY, f -> f.getFa().getFaWiersze().getFaWiersz().stream()
                .map(w -> TypeConverter.toFloat(w.getP8B())).toArray(Double[]::new)),
    FA_WIERSZ_P_9A("Fa.FaWiersz.P_9A", Types.FLOAT_ARRAY, f -> f.getFa().getFaWiersze().getFaWiersz().stream()
                .map(w -> TypeConverter.toFloat(w.getP9A())).toArray(Double[]::new)),
    FA_WIERSZ_P_11("Fa.FaWiersz.P_11", Types.FLOAT_ARRAY, f -> f.getFa().getFaWiersze().getFaWiersz().stream()
                .map(w -> TypeConverter.toFloat(w.getP11())).toArray(Double[]::new)),
    FA_WIERSZ_P_12("Fa.FaWiersz.P_12", Types.STRING_ARRAY, f -> f.getFa().getFaWiersze().getFaWiersz().stream()
                .map(FakturaV1.FaWiersz::getP12).toArray(String[]::new)),
    /**
     * Only the first payment term is read and further terms are ignored. The bank account and
     * footer keys below do the same.
     */
    PLATNOSC_TERMIN("Fa.Platnosc.TerminPlatnosci.Termin", Types.STRING, f -> f.getFa().getPlatnosc().getTerminyPlatnosci().stream().findFirst()
            .map(FakturaV1.TerminyPlatnosci::getTerminPlatnosci).orElse(null)),
    PLATNOSC_FORMA("Fa.Platnosc.FormaPlatnosci", Types.STRING, f -> f.getFa().getPlatnosc().getFormaPlatnosci()),
    PLATNOSC_NR_RB("Fa.Platnosc.RachunekBankowy.NrRB", Types.STRING, f -> f.getFa().getPlatnosc().getRachunekBankowy().stream().findFirst()
            .map(FakturaV1.RachunekBankowy::getNrRB).orElse(null)),
    STOPKA_FAKTURY("Stopka.Informacje.StopkaFaktury", Types.STRING, f -> f.getStopka().getInformacje().stream().findFirst()
            .map(FakturaV1.Informacje::getStopkaFaktury).orElse(null));

    private final String key;
    private final Type<?> type;
    /**
     * Each getter holds the whole navigation from the invoice root. If any object along the chain
     * is null it throws NullPointerException, which getValue passes on.
     */
    private final Function<FakturaV1, Object> getter;

    KsefKeysV1(String key, Type<?> type, Function<FakturaV1, Object> getter) {
        this.key = key;
        this.type = type;
        this.getter = getter;
    }

    /**
     * Returns a new stream over values() in declaration order on each call.
     */
    public static Stream<KsefKeysV1> stream() {
        return Stream.of(values());
    }

    public Object getValue(FakturaV1 invoice) {
        return getter.apply(invoice);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Type<?> getType() {
        return type;
    }

    @Override
    public boolean isPossibleToSet() {
        // Always false because FA(1) keys have no setter, so these invoices can only be read.
        return false;
    }

    @Override
    public String getDesc() {
        try {
            // The message key is the fixed prefix plus the key string; FA_P_15, for example, ends
            // in desc.Fa.P_15, which KsefKeysV2 shares. A missing translation yields an empty
            // description rather than an error.
            return PlusKsefTranslator.getMessage("plusksef.v2.autotask.LoadInvoiceInfoFromXml.context.desc." + key);
        } catch (NoTranslationException e) {
            return "";
        }
    }
}
