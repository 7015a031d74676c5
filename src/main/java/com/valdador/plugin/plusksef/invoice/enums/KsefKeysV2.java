/*
 * Maps each FA(2) invoice value to a key string, a value type and a getter over the FakturaV2
 * model, plus a setter for all keys except the two Naglowek ones. Callers resolve a key with
 * findByKey or walk stream(), read with getValue and write with setValue. isPossibleToSet tells
 * which keys accept writes. Setters convert the incoming object with TypeConverter before storing
 * it, and those that address repeated elements go through setAll, which grows the underlying list
 * index by index. Several line keys write into the same FaWiersz list, so their arrays line up by
 * index.
 */
package com.valdador.plugin.plusksef.invoice.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.plugin.plusksef.invoice.model.ksefV2.FakturaV2;
import com.valdador.plugin.plusksef.invoice.util.converter.TypeConverter;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.NoTranslationException;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * FA(2) keys: the paths of {@link KsefKeysV3} that FA(2) has, with the same conversions; keys without a setter are read only.
 */
public enum KsefKeysV2 implements KsefKeys {

    /**
     * The two Naglowek keys are given no setter, so they are read only and setValue ignores them.
     */
    NAGLOWEK_SYSTEM_INFO("Naglowek.SystemInfo", Types.STRING, f -> f.getNaglowek().getSystemInfo()),
    NAGLOWEK_DATA_WYTWORZENIA_FA("Naglowek.DataWytworzeniaFa", Types.STRING, f -> f.getNaglowek().getDataWytworzeniaFa()),
    /**
     * Getters navigate with getPodmiot1() and similar methods, while setters go through the
     * podmiot1()-style accessors.
     */
    PODMIOT1_NIP("Podmiot1.DaneIdentyfikacyjne.NIP", Types.STRING, f -> f.getPodmiot1().getDaneIdentyfikacyjne().getNip(),
            (f, v) -> f.podmiot1().daneIdentyfikacyjne().setNip(TypeConverter.toText(v))),
    PODMIOT1_NAZWA("Podmiot1.DaneIdentyfikacyjne.Nazwa", Types.STRING, f -> f.getPodmiot1().getDaneIdentyfikacyjne().getNazwa(),
            (f, v) -> f.podmiot1().daneIdentyfikacyjne().setNazwa(TypeConverter.toText(v))),
    PODMIOT1_KOD_KRAJU("Podmiot1.Adres.KodKraju", Types.STRING, f -> f.getPodmiot1().getAdres().getKodKraju(),
            (f, v) -> f.podmiot1().adres().setKodKraju(TypeConverter.toText(v))),
    PODMIOT1_ADRES_L1("Podmiot1.Adres.AdresL1", Types.STRING, f -> f.getPodmiot1().getAdres().getAdresL1(),
            (f, v) -> f.podmiot1().adres().setAdresL1(TypeConverter.toText(v))),
    PODMIOT1_ADRES_L2("Podmiot1.Adres.AdresL2", Types.STRING, f -> f.getPodmiot1().getAdres().getAdresL2(),
            (f, v) -> f.podmiot1().adres().setAdresL2(TypeConverter.toText(v))),
    /**
     * Reads the first contact entry. The setter hands the contact list to setAll, so a single
     * value lands on entry 0 and an array fills entries 0, 1 and so on in turn. That list must
     * accept add.
     */
    PODMIOT1_EMAIL("Podmiot1.DaneKontaktowe.Email", Types.STRING, f -> f.getPodmiot1().getDaneKontaktowe().stream().findFirst()
            .map(FakturaV2.DaneKontaktowe::getEmail).orElse(null),
            (f, v) -> setAll(f.podmiot1().getDaneKontaktowe(), FakturaV2.DaneKontaktowe::new, v,
                (item, x) -> item.setEmail(TypeConverter.toText(x)))),
    PODMIOT1_TELEFON("Podmiot1.DaneKontaktowe.Telefon", Types.STRING, f -> f.getPodmiot1().getDaneKontaktowe().stream().findFirst()
            .map(FakturaV2.DaneKontaktowe::getTelefon).orElse(null),
            (f, v) -> setAll(f.podmiot1().getDaneKontaktowe(), FakturaV2.DaneKontaktowe::new, v,
                (item, x) -> item.setTelefon(TypeConverter.toText(x)))),
    PODMIOT2_NIP("Podmiot2.DaneIdentyfikacyjne.NIP", Types.STRING, f -> f.getPodmiot2().getDaneIdentyfikacyjne().getNip(),
            (f, v) -> f.podmiot2().daneIdentyfikacyjne().setNip(TypeConverter.toText(v))),
    PODMIOT2_NAZWA("Podmiot2.DaneIdentyfikacyjne.Nazwa", Types.STRING, f -> f.getPodmiot2().getDaneIdentyfikacyjne().getNazwa(),
            (f, v) -> f.podmiot2().daneIdentyfikacyjne().setNazwa(TypeConverter.toText(v))),
    PODMIOT2_KOD_KRAJU("Podmiot2.Adres.KodKraju", Types.STRING, f -> f.getPodmiot2().getAdres().getKodKraju(),
            (f, v) -> f.podmiot2().adres().setKodKraju(TypeConverter.toText(v))),
    PODMIOT2_ADRES_L1("Podmiot2.Adres.AdresL1", Types.STRING, f -> f.getPodmiot2().getAdres().getAdresL1(),
            (f, v) -> f.podmiot2().adres().setAdresL1(TypeConverter.toText(v))),
    PODMIOT2_ADRES_L2("Podmiot2.Adres.AdresL2", Types.STRING, f -> f.getPodmiot2().getAdres().getAdresL2(),
            (f, v) -> f.podmiot2().adres().setAdresL2(TypeConverter.toText(v))),
    FA_KOD_WALUTY("Fa.KodWaluty", Types.STRING, f -> f.getFa().getKodWaluty(),
            (f, v) -> f.fa().setKodWaluty(TypeConverter.toText(v))),
    FA_P_1("Fa.P_1", Types.STRING, f -> f.getFa().getP1(),
            (f, v) -> f.fa().setP1(TypeConverter.toText(v))),
    FA_P_1M("Fa.P_1M", Types.STRING, f -> f.getFa().getP1M(),
            (f, v) -> f.fa().setP1M(TypeConverter.toText(v))),
    FA_P_2("Fa.P_2", Types.STRING, f -> f.getFa().getP2(),
            (f, v) -> f.fa().setP2(TypeConverter.toText(v))),
    FA_P_6("Fa.P_6", Types.STRING, f -> f.getFa().getP6(),
            (f, v) -> f.fa().setP6(TypeConverter.toText(v))),
    /**
     * Totals pass 2 as the second toDecimal argument, while the line values P_8B and P_9A below
     * pass 6 and 8.
     */
    FA_P_13_1("Fa.P_13_1", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP131()),
            (f, v) -> f.fa().setP131(TypeConverter.toDecimal(v, 2))),
    FA_P_14_1("Fa.P_14_1", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP141()),
            (f, v) -> f.fa().setP141(TypeConverter.toDecimal(v, 2))),
    FA_P_13_2("Fa.P_13_2", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP132()),
            (f, v) -> f.fa().setP132(TypeConverter.toDecimal(v, 2))),
    FA_P_14_2("Fa.P_14_2", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP142()),
            (f, v) -> f.fa().setP142(TypeConverter.toDecimal(v, 2))),
    FA_P_13_3("Fa.P_13_3", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP133()),
            (f, v) -> f.fa().setP133(TypeConverter.toDecimal(v, 2))),
    FA_P_14_3("Fa.P_14_3", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP143()),
            (f, v) -> f.fa().setP143(TypeConverter.toDecimal(v, 2))),
    FA_P_13_7("Fa.P_13_7", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP137()),
            (f, v) -> f.fa().setP137(TypeConverter.toDecimal(v, 2))),
    FA_P_15("Fa.P_15", Types.FLOAT, f -> TypeConverter.toFloat(f.getFa().getP15()),
            (f, v) -> f.fa().setP15(TypeConverter.toDecimal(v, 2))),
    FA_P_16("Fa.Adnotacje.P_16", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP16()),
            (f, v) -> f.fa().adnotacje().setP16(TypeConverter.toFlag(v))),
    FA_P_17("Fa.Adnotacje.P_17", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP17()),
            (f, v) -> f.fa().adnotacje().setP17(TypeConverter.toFlag(v))),
    FA_P_18("Fa.Adnotacje.P_18", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP18()),
            (f, v) -> f.fa().adnotacje().setP18(TypeConverter.toFlag(v))),
    FA_P_18A("Fa.Adnotacje.P_18A", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP18A()),
            (f, v) -> f.fa().adnotacje().setP18A(TypeConverter.toFlag(v))),
    /**
     * Reads as true whenever P_19 holds any value, not only "1". The setter keeps P_19 and P_19N
     * exclusive. When toFlag gives "1", it writes P_19 as "1" and clears P_19N. For any other
     * result, null included, it clears P_19 and writes P_19N as "1".
     */
    FA_P_19("Fa.Adnotacje.Zwolnienie.P_19", Types.BOOLEAN, f -> f.getFa().getAdnotacje().getZwolnienie().getP19() != null,
            (f, v) -> {
                boolean yes = "1".equals(TypeConverter.toFlag(v));
                f.fa().adnotacje().zwolnienie().setP19(yes ? "1" : null);
                f.fa().adnotacje().zwolnienie().setP19N(yes ? null : "1");
            }),
    FA_P_19A("Fa.Adnotacje.Zwolnienie.P_19A", Types.STRING, f -> f.getFa().getAdnotacje().getZwolnienie().getP19A(),
            (f, v) -> f.fa().adnotacje().zwolnienie().setP19A(TypeConverter.toText(v))),
    /**
     * Same paired handling as P_19, over P_22 and P_22N.
     */
    FA_P_22("Fa.Adnotacje.NoweSrodkiTransportu.P_22", Types.BOOLEAN, f -> f.getFa().getAdnotacje().getNoweSrodkiTransportu().getP22() != null,
            (f, v) -> {
                boolean yes = "1".equals(TypeConverter.toFlag(v));
                f.fa().adnotacje().noweSrodkiTransportu().setP22(yes ? "1" : null);
                f.fa().adnotacje().noweSrodkiTransportu().setP22N(yes ? null : "1");
            }),
    FA_P_23("Fa.Adnotacje.P_23", Types.BOOLEAN, f -> TypeConverter.fromFlag(f.getFa().getAdnotacje().getP23()),
            (f, v) -> f.fa().adnotacje().setP23(TypeConverter.toFlag(v))),
    /**
     * Same paired handling as P_19, over P_PMarzy and P_PMarzyN.
     */
    FA_P_PMARZY("Fa.Adnotacje.PMarzy.P_PMarzy", Types.BOOLEAN, f -> f.getFa().getAdnotacje().getPMarzy().getPPMarzy() != null,
            (f, v) -> {
                boolean yes = "1".equals(TypeConverter.toFlag(v));
                f.fa().adnotacje().pMarzy().setPPMarzy(yes ? "1" : null);
                f.fa().adnotacje().pMarzy().setPPMarzyN(yes ? null : "1");
            }),
    FA_RODZAJ_FAKTURY("Fa.RodzajFaktury", Types.STRING, f -> f.getFa().getRodzajFaktury(),
            (f, v) -> f.fa().setRodzajFaktury(TypeConverter.toText(v))),
    /**
     * Line numbers are converted with Types.INTEGER rather than TypeConverter. Like every FaWiersz
     * key, this one writes into f.fa().getFaWiersz(), so an array of three here and an array of
     * three for P_7 fill the same three lines.
     */
    FA_WIERSZ_NR("Fa.FaWiersz.NrWierszaFa", Types.INTEGER_ARRAY, f -> f.getFa().getFaWiersz().stream()
                .map(FakturaV2.FaWiersz::getNrWierszaFa).toArray(Integer[]::new),
            (f, v) -> setAll(f.fa().getFaWiersz(), FakturaV2.FaWiersz::new, v,
                (item, x) -> item.setNrWierszaFa(Types.INTEGER.convert(x)))),
    FA_WIERSZ_P_7("Fa.FaWiersz.P_7", Types.STRING_ARRAY, f -> f.getFa().getFaWiersz().stream()
                .map(FakturaV2.FaWiersz::getP7).toArray(String[]::new),
            (f, v) -> setAll(f.fa().getFaWiersz(), FakturaV2.FaWiersz::new, v, (item, x) -> item.setP7(TypeConverter.toText(x)))),
    FA_WIERSZ_P_8A("Fa.FaWiersz.P_8A", Types.STRING_ARRAY, f -> f.getFa().getFaWiersz().stream()
                .map(FakturaV2.FaWiersz::getP8A).toArray(String[]::new),
            (f, v) -> setAll(f.fa().getFaWiersz(), FakturaV2.FaWiersz::new, v,
                (item, x) -> item.setP8A(TypeConverter.toText(x)))),
    FA_WIERSZ_P_8B("Fa.FaWiersz.P_8B", Types.FLOAT_ARRAY, f -> f.getFa().getFaWiersz().stream()
                .map(w -> TypeConverter.toFloat(w.getP8B())).toArray(Double[]::new),
            (f, v) -> setAll(f.fa().getFaWiersz(), FakturaV2.FaWiersz::new, v,
                (item, x) -> item.setP8B(TypeConverter.toDecimal(x, 6)))),
    FA_WIERSZ_P_9A("Fa.FaWiersz.P_9A", Types.FLOAT_ARRAY, f -> f.getFa().getFaWiersz().stream()
                .map(w -> TypeConverter.toFloat(w.getP9A())).toArray(Double[]::new),
            (f, v) -> setAll(f.fa().getFaWiersz(), FakturaV2.FaWiersz::new, v,
                (item, x) -> item.setP9A(TypeConverter.toDecimal(x, 8)))),
    FA_WIERSZ_P_11("Fa.FaWiersz.P_11", Types.FLOAT_ARRAY, f -> f.getFa().getFaWiersz().stream()
                .map(w -> TypeConverter.toFloat(w.getP11())).toArray(Double[]::new),
            (f, v) -> setAll(f.fa().getFaWiersz(), FakturaV2.FaWiersz::new, v,
                (item, x) -> item.setP11(TypeConverter.toDecimal(x, 2)))),
    FA_WIERSZ_P_12("Fa.FaWiersz.P_12", Types.STRING_ARRAY, f -> f.getFa().getFaWiersz().stream()
                .map(FakturaV2.FaWiersz::getP12).toArray(String[]::new),
            (f, v) -> setAll(f.fa().getFaWiersz(), FakturaV2.FaWiersz::new, v,
                (item, x) -> item.setP12(TypeConverter.toText(x)))),
    /**
     * Reading returns only the first term, while writing through setAll updates terms from index 0
     * upward. A written array is therefore read back as its first element only, and the bank
     * account and footer keys below behave the same way.
     */
    PLATNOSC_TERMIN("Fa.Platnosc.TerminPlatnosci.Termin", Types.STRING, f -> f.getFa().getPlatnosc().getTerminPlatnosci().stream().findFirst()
            .map(FakturaV2.TerminPlatnosci::getTermin).orElse(null),
            (f, v) -> setAll(f.fa().platnosc().getTerminPlatnosci(), FakturaV2.TerminPlatnosci::new, v,
                (item, x) -> item.setTermin(TypeConverter.toText(x)))),
    PLATNOSC_FORMA("Fa.Platnosc.FormaPlatnosci", Types.STRING, f -> f.getFa().getPlatnosc().getFormaPlatnosci(),
            (f, v) -> f.fa().platnosc().setFormaPlatnosci(TypeConverter.toText(v))),
    PLATNOSC_NR_RB("Fa.Platnosc.RachunekBankowy.NrRB", Types.STRING, f -> f.getFa().getPlatnosc().getRachunekBankowy().stream().findFirst()
            .map(FakturaV2.RachunekBankowy::getNrRB).orElse(null),
            (f, v) -> setAll(f.fa().platnosc().getRachunekBankowy(), FakturaV2.RachunekBankowy::new, v,
                (item, x) -> item.setNrRB(TypeConverter.toText(x)))),
    STOPKA_FAKTURY("Stopka.Informacje.StopkaFaktury", Types.STRING, f -> f.getStopka().getInformacje().stream().findFirst()
            .map(FakturaV2.Informacje::getStopkaFaktury).orElse(null),
            (f, v) -> setAll(f.stopka().getInformacje(), FakturaV2.Informacje::new, v,
                (item, x) -> item.setStopkaFaktury(TypeConverter.toText(x))));

    private final String key;
    private final Type<?> type;
    private final Function<FakturaV2, Object> getter;
    /**
     * Null marks a read-only key, and isPossibleToSet and setValue test it rather than a separate
     * flag.
     */
    private final BiConsumer<FakturaV2, Object> setter;

    /**
     * Used by the read-only keys.
     */
    KsefKeysV2(String key, Type<?> type, Function<FakturaV2, Object> getter) {
        this(key, type, getter, null);
    }

    KsefKeysV2(String key, Type<?> type, Function<FakturaV2, Object> getter, BiConsumer<FakturaV2, Object> setter) {
        this.key = key;
        this.type = type;
        this.getter = getter;
        this.setter = setter;
    }

    public static Stream<KsefKeysV2> stream() {
        return Stream.of(values());
    }

    /**
     * Linear scan over all constants comparing the full key string, case-sensitively. An unknown
     * or null key gives null rather than an exception.
     */
    public static KsefKeysV2 findByKey(String key) {
        return stream().filter(ksefKey -> ksefKey.key.equals(key)).findFirst().orElse(null);
    }

    public Object getValue(FakturaV2 invoice) {
        return getter.apply(invoice);
    }

    /**
     * Without a setter the call does nothing and reports nothing, so a caller that needs to know
     * must check isPossibleToSet first. A conversion failure inside a setter propagates to the
     * caller.
     */
    public void setValue(FakturaV2 invoice, Type<?> type, Object value) {
        if (setter != null) {
            setter.accept(invoice, value);
        }
    }

    /**
     * Sets each value of an array (or the single value) on the list element of the same index, adding elements as
     * needed; null values are skipped.
     */
    private static <T> void setAll(List<T> list, Supplier<T> factory, Object value, BiConsumer<T, Object> setter) {
        // Only object arrays are split; a primitive array such as int[] or a List is treated as
        // one value for index 0. For example, with a one-element list and the value {a, null, c},
        // two new elements are appended, a is set on element 0, element 1 stays as created, and c
        // goes to element 2.
        Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
        for (int i = 0; i < values.length; i++) {
            if (list.size() <= i) {
                // The list grows only as far as the array length and is never shortened, so
                // elements beyond a shorter array keep their old values.
                list.add(factory.get());
            }
            // A null still creates the element at its index when the list is short but sets
            // nothing on it, so a plain null value adds one empty element to an empty list.
            if (values[i] != null) {
                setter.accept(list.get(i), values[i]);
            }
        }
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
        return setter != null;
    }

    @Override
    public String getDesc() {
        try {
            // Same message key scheme as KsefKeysV1, so equal key strings share one description. A
            // missing translation yields an empty string.
            return PlusKsefTranslator.getMessage("plusksef.v2.autotask.LoadInvoiceInfoFromXml.context.desc." + key);
        } catch (NoTranslationException e) {
            return "";
        }
    }
}
