/*
 * Maps dotted field paths of a FakturaV3 invoice to typed read and write operations, with one enum
 * constant per path. Each constant reads its field with getValue and converts flags and decimals
 * through TypeConverter. Most constants can also write their field with setValue. A write to a
 * repeated element first calls prepareListAndReturnValueToSet, which grows the target list and
 * blanks out excluded positions. It then calls indicesToSet, which picks the positions that still
 * carry a value. Attachment data blocks become XML fragments on read and are parsed back with JAXB
 * on write, and findByKey and getDesc look constants up by path and describe them.
 */
package com.valdador.plugin.plusksef.invoice.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.plugin.plusksef.invoice.model.ksefV3.FakturaV3;
import com.valdador.plugin.plusksef.invoice.util.converter.TypeConverter;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.NoTranslationException;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import lombok.SneakyThrows;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Each constant pairs a dotted path string with a value Type and two flags. A constant that does
 * not override setValue keeps the empty default, so writing it changes nothing on the invoice.
 */
public enum KsefKeysV3 implements KsefKeys {

    /**
     * Header keys use the two-argument constructor, so they are neither settable nor required, and
     * they inherit the no-op setValue.
     */
    NAGLOWEK_SYSTEM_INFO("Naglowek.SystemInfo", Types.STRING) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getNaglowek().getSystemInfo();
        }
    },
    NAGLOWEK_DATA_WYTWORZENIA_FA("Naglowek.DataWytworzeniaFa", Types.STRING) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getNaglowek().getDataWytworzeniaFa();
        }
    },
    /**
     * The four-argument form marks a key as both settable and required. The three-argument form
     * with true marks it settable but leaves required false.
     */
    PODMIOT1_NIP("Podmiot1.DaneIdentyfikacyjne.NIP", Types.STRING, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot1().getDaneIdentyfikacyjne().getNip();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            // Setters walk the tree through the lowercase accessors such as podmiot1(), while
            // getValue walks it through the getX getters; every settable constant repeats this
            // split.
            invoice.podmiot1().daneIdentyfikacyjne().setNip(TypeConverter.toText(value));
        }
    },
    PODMIOT1_NAZWA("Podmiot1.DaneIdentyfikacyjne.Nazwa", Types.STRING, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot1().getDaneIdentyfikacyjne().getNazwa();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot1().daneIdentyfikacyjne().setNazwa(TypeConverter.toText(value));
        }
    },
    PODMIOT1_KOD_KRAJU("Podmiot1.Adres.KodKraju", Types.STRING, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot1().getAdres().getKodKraju();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot1().adres().setKodKraju(TypeConverter.toText(value));
        }
    },
    PODMIOT1_ADRES_L1("Podmiot1.Adres.AdresL1", Types.STRING, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot1().getAdres().getAdresL1();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot1().adres().setAdresL1(TypeConverter.toText(value));
        }
    },
    PODMIOT1_ADRES_L2("Podmiot1.Adres.AdresL2", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot1().getAdres().getAdresL2();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot1().adres().setAdresL2(TypeConverter.toText(value));
        }
    },
    /**
     * The contact list can hold several entries, but reading returns only the first entry's email,
     * or null when the list is empty. Writing can fill many entries when listType is an array
     * type.
     */
    PODMIOT1_EMAIL("Podmiot1.DaneKontaktowe.Email", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot1().getDaneKontaktowe().stream().findFirst()
                    .map(FakturaV3.DaneKontaktowe::getEmail).orElse(null);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.DaneKontaktowe> list = invoice.podmiot1().getDaneKontaktowe();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.DaneKontaktowe.class, listType, value, includeCondition);
            // Only positions with a non-null prepared value are written. A null inside the value
            // array, or an excluded position, leaves that entry's existing email unchanged.
            indicesToSet(values).forEach(i -> list.get(i).setEmail(TypeConverter.toText(values[i])));
        }
    },
    PODMIOT1_TELEFON("Podmiot1.DaneKontaktowe.Telefon", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            // Like the email key, this reads only the first contact entry and gives null when
            // there are none.
            return invoice.getPodmiot1().getDaneKontaktowe().stream().findFirst()
                    .map(FakturaV3.DaneKontaktowe::getTelefon).orElse(null);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.DaneKontaktowe> list = invoice.podmiot1().getDaneKontaktowe();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.DaneKontaktowe.class, listType, value, includeCondition);
            // This key shares the contact list with PODMIOT1_EMAIL. Array writes of the same
            // length to both keys therefore fill email and phone on the same entries, matched by
            // index.
            indicesToSet(values).forEach(i -> list.get(i).setTelefon(TypeConverter.toText(values[i])));
        }
    },
    PODMIOT2_NIP("Podmiot2.DaneIdentyfikacyjne.NIP", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot2().getDaneIdentyfikacyjne().getNip();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot2().daneIdentyfikacyjne().setNip(TypeConverter.toText(value));
        }
    },
    PODMIOT2_NAZWA("Podmiot2.DaneIdentyfikacyjne.Nazwa", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot2().getDaneIdentyfikacyjne().getNazwa();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot2().daneIdentyfikacyjne().setNazwa(TypeConverter.toText(value));
        }
    },
    PODMIOT2_KOD_KRAJU("Podmiot2.Adres.KodKraju", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot2().getAdres().getKodKraju();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot2().adres().setKodKraju(TypeConverter.toText(value));
        }
    },
    PODMIOT2_ADRES_L1("Podmiot2.Adres.AdresL1", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot2().getAdres().getAdresL1();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot2().adres().setAdresL1(TypeConverter.toText(value));
        }
    },
    PODMIOT2_ADRES_L2("Podmiot2.Adres.AdresL2", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getPodmiot2().getAdres().getAdresL2();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot2().adres().setAdresL2(TypeConverter.toText(value));
        }
    },
    /**
     * Boolean keys read through TypeConverter.fromFlag and write through toFlag, converting
     * between the model's stored flag and a boolean value.
     */
    PODMIOT2_JST("Podmiot2.JST", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.fromFlag(invoice.getPodmiot2().getJst());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot2().setJst(TypeConverter.toFlag(value));
        }
    },
    PODMIOT2_GV("Podmiot2.GV", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.fromFlag(invoice.getPodmiot2().getGv());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.podmiot2().setGv(TypeConverter.toFlag(value));
        }
    },
    FA_KOD_WALUTY("Fa.KodWaluty", Types.STRING, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getKodWaluty();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setKodWaluty(TypeConverter.toText(value));
        }
    },
    FA_P_1("Fa.P_1", Types.STRING, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getP1();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP1(TypeConverter.toText(value));
        }
    },
    FA_P_1M("Fa.P_1M", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getP1M();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP1M(TypeConverter.toText(value));
        }
    },
    FA_P_2("Fa.P_2", Types.STRING, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getP2();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP2(TypeConverter.toText(value));
        }
    },
    FA_P_6("Fa.P_6", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getP6();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP6(TypeConverter.toText(value));
        }
    },
    /**
     * Amount keys read the stored decimal as a float through toFloat. They write it back through
     * toDecimal with 2 as the second argument, as P_14_x and P_15 also do.
     */
    FA_P_13_1("Fa.P_13_1", Types.FLOAT, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.toFloat(invoice.getFa().getP131());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP131(TypeConverter.toDecimal(value, 2));
        }
    },
    FA_P_14_1("Fa.P_14_1", Types.FLOAT, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.toFloat(invoice.getFa().getP141());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP141(TypeConverter.toDecimal(value, 2));
        }
    },
    FA_P_13_2("Fa.P_13_2", Types.FLOAT, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.toFloat(invoice.getFa().getP132());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP132(TypeConverter.toDecimal(value, 2));
        }
    },
    FA_P_14_2("Fa.P_14_2", Types.FLOAT, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.toFloat(invoice.getFa().getP142());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP142(TypeConverter.toDecimal(value, 2));
        }
    },
    FA_P_13_3("Fa.P_13_3", Types.FLOAT, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.toFloat(invoice.getFa().getP133());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP133(TypeConverter.toDecimal(value, 2));
        }
    },
    FA_P_14_3("Fa.P_14_3", Types.FLOAT, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.toFloat(invoice.getFa().getP143());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP143(TypeConverter.toDecimal(value, 2));
        }
    },
    FA_P_13_7("Fa.P_13_7", Types.FLOAT, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.toFloat(invoice.getFa().getP137());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP137(TypeConverter.toDecimal(value, 2));
        }
    },
    FA_P_15("Fa.P_15", Types.FLOAT, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.toFloat(invoice.getFa().getP15());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setP15(TypeConverter.toDecimal(value, 2));
        }
    },
    /**
     * The annotation flags P_16 to P_18A and P_23 use the same fromFlag and toFlag pairing on the
     * Adnotacje node.
     */
    FA_P_16("Fa.Adnotacje.P_16", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.fromFlag(invoice.getFa().getAdnotacje().getP16());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().adnotacje().setP16(TypeConverter.toFlag(value));
        }
    },
    FA_P_17("Fa.Adnotacje.P_17", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.fromFlag(invoice.getFa().getAdnotacje().getP17());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().adnotacje().setP17(TypeConverter.toFlag(value));
        }
    },
    FA_P_18("Fa.Adnotacje.P_18", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.fromFlag(invoice.getFa().getAdnotacje().getP18());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().adnotacje().setP18(TypeConverter.toFlag(value));
        }
    },
    FA_P_18A("Fa.Adnotacje.P_18A", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.fromFlag(invoice.getFa().getAdnotacje().getP18A());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().adnotacje().setP18A(TypeConverter.toFlag(value));
        }
    },
    /**
     * Unlike the flag keys, this read depends only on P_19 being present. It returns true when
     * P_19 holds any value and false when it is null, whatever P_19N contains.
     */
    FA_P_19("Fa.Adnotacje.Zwolnienie.P_19", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getAdnotacje().getZwolnienie().getP19() != null;
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            // The write keeps the pair exclusive. A value that converts to flag "1" sets P_19 to
            // "1" and clears P_19N. Anything else, for example false, clears P_19 and sets P_19N
            // to "1".
            boolean yes = "1".equals(TypeConverter.toFlag(value));
            invoice.fa().adnotacje().zwolnienie().setP19(yes ? "1" : null);
            invoice.fa().adnotacje().zwolnienie().setP19N(yes ? null : "1");
        }
    },
    FA_P_19A("Fa.Adnotacje.Zwolnienie.P_19A", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getAdnotacje().getZwolnienie().getP19A();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().adnotacje().zwolnienie().setP19A(TypeConverter.toText(value));
        }
    },
    FA_P_22("Fa.Adnotacje.NoweSrodkiTransportu.P_22", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            // This uses the same presence-based pair as FA_P_19, here over P_22 and P_22N.
            return invoice.getFa().getAdnotacje().getNoweSrodkiTransportu().getP22() != null;
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            boolean yes = "1".equals(TypeConverter.toFlag(value));
            invoice.fa().adnotacje().noweSrodkiTransportu().setP22(yes ? "1" : null);
            invoice.fa().adnotacje().noweSrodkiTransportu().setP22N(yes ? null : "1");
        }
    },
    FA_P_23("Fa.Adnotacje.P_23", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return TypeConverter.fromFlag(invoice.getFa().getAdnotacje().getP23());
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().adnotacje().setP23(TypeConverter.toFlag(value));
        }
    },
    FA_P_PMARZY("Fa.Adnotacje.PMarzy.P_PMarzy", Types.BOOLEAN, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getAdnotacje().getPMarzy().getPPMarzy() != null;
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            // This follows the same exclusive-pair rule as FA_P_19, over PPMarzy and PPMarzyN.
            boolean yes = "1".equals(TypeConverter.toFlag(value));
            invoice.fa().adnotacje().pMarzy().setPPMarzy(yes ? "1" : null);
            invoice.fa().adnotacje().pMarzy().setPPMarzyN(yes ? null : "1");
        }
    },
    FA_RODZAJ_FAKTURY("Fa.RodzajFaktury", Types.STRING, true, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getRodzajFaktury();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().setRodzajFaktury(TypeConverter.toText(value));
        }
    },
    /**
     * Line keys return one array element per FaWiersz row, in list order, so a two-row invoice
     * yields a two-element array. An invoice with no rows yields an empty array.
     */
    FA_WIERSZ_NR("Fa.FaWiersz.NrWierszaFa", Types.INTEGER_ARRAY, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getFaWiersz().stream().map(FakturaV3.FaWiersz::getNrWierszaFa).toArray(Integer[]::new);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.FaWiersz> list = invoice.fa().getFaWiersz();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.FaWiersz.class, listType, value, includeCondition);
            // The row number is converted with Types.INTEGER rather than a TypeConverter text or
            // decimal helper.
            indicesToSet(values).forEach(i -> list.get(i).setNrWierszaFa(Types.INTEGER.convert(values[i])));
        }
    },
    FA_WIERSZ_P_7("Fa.FaWiersz.P_7", Types.STRING_ARRAY, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getFaWiersz().stream().map(FakturaV3.FaWiersz::getP7).toArray(String[]::new);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.FaWiersz> list = invoice.fa().getFaWiersz();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.FaWiersz.class, listType, value, includeCondition);
            indicesToSet(values).forEach(i -> list.get(i).setP7(TypeConverter.toText(values[i])));
        }
    },
    FA_WIERSZ_P_8A("Fa.FaWiersz.P_8A", Types.STRING_ARRAY, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getFaWiersz().stream().map(FakturaV3.FaWiersz::getP8A).toArray(String[]::new);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.FaWiersz> list = invoice.fa().getFaWiersz();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.FaWiersz.class, listType, value, includeCondition);
            indicesToSet(values).forEach(i -> list.get(i).setP8A(TypeConverter.toText(values[i])));
        }
    },
    FA_WIERSZ_P_8B("Fa.FaWiersz.P_8B", Types.FLOAT_ARRAY, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            // Decimal columns are converted row by row through toFloat and collected into a Double
            // array.
            return invoice.getFa().getFaWiersz().stream().map(w -> TypeConverter.toFloat(w.getP8B())).toArray(Double[]::new);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.FaWiersz> list = invoice.fa().getFaWiersz();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.FaWiersz.class, listType, value, includeCondition);
            // P_8B is written with 6 passed to toDecimal, P_9A with 8 and P_11 with 2, so each
            // column keeps its own setting.
            indicesToSet(values).forEach(i -> list.get(i).setP8B(TypeConverter.toDecimal(values[i], 6)));
        }
    },
    FA_WIERSZ_P_9A("Fa.FaWiersz.P_9A", Types.FLOAT_ARRAY, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getFaWiersz().stream().map(w -> TypeConverter.toFloat(w.getP9A())).toArray(Double[]::new);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.FaWiersz> list = invoice.fa().getFaWiersz();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.FaWiersz.class, listType, value, includeCondition);
            indicesToSet(values).forEach(i -> list.get(i).setP9A(TypeConverter.toDecimal(values[i], 8)));
        }
    },
    FA_WIERSZ_P_11("Fa.FaWiersz.P_11", Types.FLOAT_ARRAY, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getFaWiersz().stream().map(w -> TypeConverter.toFloat(w.getP11())).toArray(Double[]::new);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.FaWiersz> list = invoice.fa().getFaWiersz();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.FaWiersz.class, listType, value, includeCondition);
            indicesToSet(values).forEach(i -> list.get(i).setP11(TypeConverter.toDecimal(values[i], 2)));
        }
    },
    FA_WIERSZ_P_12("Fa.FaWiersz.P_12", Types.STRING_ARRAY, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getFaWiersz().stream().map(FakturaV3.FaWiersz::getP12).toArray(String[]::new);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.FaWiersz> list = invoice.fa().getFaWiersz();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.FaWiersz.class, listType, value, includeCondition);
            indicesToSet(values).forEach(i -> list.get(i).setP12(TypeConverter.toText(values[i])));
        }
    },
    /**
     * The read returns only the first payment deadline, or null when the list is empty. The write
     * can fill several deadlines by index.
     */
    PLATNOSC_TERMIN("Fa.Platnosc.TerminPlatnosci.Termin", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getPlatnosc().getTerminPlatnosci().stream().findFirst()
                    .map(FakturaV3.TerminPlatnosci::getTermin).orElse(null);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.TerminPlatnosci> list = invoice.fa().platnosc().getTerminPlatnosci();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.TerminPlatnosci.class, listType, value, includeCondition);
            indicesToSet(values).forEach(i -> list.get(i).setTermin(TypeConverter.toText(values[i])));
        }
    },
    PLATNOSC_FORMA("Fa.Platnosc.FormaPlatnosci", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getPlatnosc().getFormaPlatnosci();
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            invoice.fa().platnosc().setFormaPlatnosci(TypeConverter.toText(value));
        }
    },
    /**
     * The read returns the first bank account number only, or null when no account entry exists.
     */
    PLATNOSC_NR_RB("Fa.Platnosc.RachunekBankowy.NrRB", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getFa().getPlatnosc().getRachunekBankowy().stream().findFirst()
                    .map(FakturaV3.RachunekBankowy::getNrRB).orElse(null);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.RachunekBankowy> list = invoice.fa().platnosc().getRachunekBankowy();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.RachunekBankowy.class, listType, value, includeCondition);
            indicesToSet(values).forEach(i -> list.get(i).setNrRB(TypeConverter.toText(values[i])));
        }
    },
    /**
     * The read returns the footer text of the first Informacje entry only, or null when there is
     * none.
     */
    STOPKA_FAKTURY("Stopka.Informacje.StopkaFaktury", Types.STRING, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getStopka().getInformacje().stream().findFirst()
                    .map(FakturaV3.Informacje::getStopkaFaktury).orElse(null);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.Informacje> list = invoice.stopka().getInformacje();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.Informacje.class, listType, value, includeCondition);
            indicesToSet(values).forEach(i -> list.get(i).setStopkaFaktury(TypeConverter.toText(values[i])));
        }
    },
    /**
     * Each data block is returned as its own XML fragment string produced by toXml, so the array
     * holds one string per block.
     */
    ZALACZNIK_BLOK_DANYCH("Zalacznik.BlokDanych", Types.STRING_ARRAY, true) {
        @Override
        public Object getValue(FakturaV3 invoice) {
            return invoice.getZalacznik().getBlokDanych().stream().map(KsefKeysV3::toXml).toArray(String[]::new);
        }

        @Override
        public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {
            List<FakturaV3.Zalacznik.BlokDanych> list = invoice.zalacznik().getBlokDanych();
            Object[] values = prepareListAndReturnValueToSet(list, FakturaV3.Zalacznik.BlokDanych.class, listType, value, includeCondition);
            // Here whole elements are replaced with parsed blocks instead of having one field set.
            // The fresh instances that prepareListAndReturnValueToSet added at those positions are
            // overwritten, and a null from fromXml puts null into the list at that index.
            indicesToSet(values).forEach(i -> list.set(i, fromXml(values[i].toString())));
        }
    };

    /**
     * The dotted path that identifies the field. toString, getKey, getDesc and findByKey all use
     * it.
     */
    private final String key;
    private final Type<?> type;
    /**
     * Whether this key is meant to be written. The header keys leave it false and also have no
     * setValue body.
     */
    private final boolean possibleToSet;
    /**
     * Only the four-argument constructor sets this flag.
     */
    private final boolean required;

    /**
     * The read-only header keys use this constructor.
     */
    KsefKeysV3(String key, Type<?> type) {
        this.key = key;
        this.type = type;
        this.possibleToSet = false;
        this.required = false;
    }

    /**
     * Used for keys that can be written but are not required.
     */
    KsefKeysV3(String key, Type<?> type, boolean possibleToSet) {
        this.key = key;
        this.type = type;
        this.possibleToSet = possibleToSet;
        this.required = false;
    }

    KsefKeysV3(String key, Type<?> type, boolean possibleToSet, boolean required) {
        this.key = key;
        this.type = type;
        this.possibleToSet = possibleToSet;
        this.required = required;
    }

    /**
     * Streams all constants in declaration order.
     */
    public static Stream<KsefKeysV3> stream(){
        return Stream.of(KsefKeysV3.values());
    }

    /**
     * Gets the value from the FakturaV3 based on the specific key.
     *
     * @param invoice the FakturaV3 invoice object
     * @return the value associated with the key
     */
    public abstract Object getValue(FakturaV3 invoice);

    /**
     * Sets the value in the FakturaV3 based on the specific key.
     *
     * @param invoice the FakturaV3 invoice object
     * @param listType the type of the list
     * @param value    the value to set
     * @param includeCondition condition that indicates whether value should be set at a given position in the list.
     *                         It can be of type boolean or be an array of booleans
     *
     */
    public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {}

    /**
     * Adjusts provided list to fit number of values to set, and returns array of values to set,
     * with values to exclude replaced by null.
     * @param list list to adjust
     * @param clazz entity class in the list
     * @param listType type of the list
     * @param value value to set
     * @param includeCondition condition that indicates whether value should be set at a given position in the list.
     *                         It can be of type boolean or be an array of booleans
     * @return array of values to set with values to be excluded replaced by null
     * @param <T> entity class
     */
    @SneakyThrows
    public <T> Object[] prepareListAndReturnValueToSet(List<T> list, Class<T> clazz, Type<?> listType, Object value, Object includeCondition) {
        // When listType is an array type, value must be an Object array, and its length sets how
        // many positions are prepared. Otherwise exactly one position is prepared. For example, a
        // three-element array gives valueLength 3.
        int valueLength = Types.isArray(listType) ? ((Object[]) value).length : 1;
        // A null condition means every position is included. A non-null condition is checked
        // against valueLength and can throw IllegalArgumentException.
        Boolean[] includeConditions = includeCondition != null ? normalizeIncludeConditions(includeCondition, valueLength) : null;

        // A single value is boxed into a one-element array so both cases index the same way. If a
        // non-array listType comes with an array value, only its first element is used.
        Object[] valueArray = value instanceof Object[] ? (Object[]) value : new Object[]{value};
        Object[] result = new Object[valueLength];
        for (int i = 0; i < valueLength; i++) {
            // Boolean.TRUE.equals treats a null entry in the condition array like false. With
            // values {a, b, c} and conditions {true, false, true}, result becomes {a, null, c}.
            if (includeConditions == null || Boolean.TRUE.equals(includeConditions[i])) {
                result[i] = valueArray[i];
            }
        }

        // For array types the list grows to valueLength, so a one-element list given three values
        // gets two new instances. A list that is already longer is never shrunk, and its extra
        // entries stay untouched. For a single value, a new instance is added only when the list
        // is empty.
        int numberOfObjectsToAdd = Types.isArray(listType) ? valueLength - list.size() : BooleanUtils.toInteger(list.isEmpty());
        for (int i = 0; i < numberOfObjectsToAdd; i++) {
            // clazz needs an accessible no-argument constructor. Reflective exceptions pass
            // through unchecked because of @SneakyThrows.
            list.add(clazz.newInstance());
        }
        // The list has been changed in place, so callers index the list and the returned array by
        // the same positions.
        return result;
    }

    /**
     * Returns the dotted path rather than the constant name, so valueOf does not accept this
     * string form; findByKey maps it back.
     */
    @Override
    public String toString() {
        return key;
    }

    @Override
    public String getDesc() {
        // Looks up a v3 description first, then the v2 message with the same key suffix. It
        // returns an empty string when neither exists. For FA_P_15, the first lookup ends in
        // context.desc.Fa.P_15.
        try {
            return PlusKsefTranslator.getMessage("plusksef.v3.autotask.LoadInvoiceInfoFromXml.context.desc."+key);
        } catch (NoTranslationException noTranslationException){
            try {
                return PlusKsefTranslator.getMessage("plusksef.v2.autotask.LoadInvoiceInfoFromXml.context.desc." + key);
            } catch (NoTranslationException noTranslationException2){
                return "";
            }
        }

    }

    /**
     * Performs an exact, case-sensitive linear match on the dotted path. An unknown or null key
     * returns null instead of throwing.
     */
    public static KsefKeysV3 findByKey(String key) {
        for (KsefKeysV3 ksefKey : KsefKeysV3.values()) {
            if (ksefKey.key.equals(key)) {
                return ksefKey;
            }
        }
        return null;
    }

    /**
     * Places the block alone inside a temporary invoice and marshals that invoice. It then cuts
     * out the text from the first BlokDanych opening tag to the end of the last closing tag.
     */
    private static String toXml(FakturaV3.Zalacznik.BlokDanych blokDanych) {
        try {
            FakturaV3 tempFaktura = new FakturaV3();
            FakturaV3.Zalacznik tempZalacznik = new FakturaV3.Zalacznik();
            tempZalacznik.getBlokDanych().add(blokDanych);
            tempFaktura.setZalacznik(tempZalacznik);
            // Creates a new JAXBContext on every call, that is, once per block read.
            JAXBContext context = JAXBContext.newInstance(FakturaV3.class);
            Marshaller marshaller = context.createMarshaller();
            // Unformatted output keeps added line breaks and indentation out of the fragment.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            StringWriter sw = new StringWriter();
            marshaller.marshal(tempFaktura, sw);
            String xml = sw.toString();
            int startIndex = xml.indexOf("<BlokDanych");
            int endIndex = xml.lastIndexOf("</BlokDanych>") + "</BlokDanych>".length();
            // If the opening tag is missing, startIndex is -1 and the whole document is returned.
            // If only the closing tag is missing, endIndex becomes -1 + 13 = 12, and the
            // comparison rejects it unless the opening tag sits before position 12.
            if (startIndex >= 0 && endIndex > startIndex) {
                return xml.substring(startIndex, endIndex);
            }
            return xml;
        } catch (JAXBException e) {
            // JAXB errors are rethrown unchecked, so one bad block aborts the whole getValue
            // stream.
            throw new RuntimeException("Error serializing BlokDanych to XML", e);
        }
    }

    /**
     * Wraps the fragment in a Faktura root that carries the invoice namespace and a Zalacznik
     * element, so the fragment is read as attachment content of that invoice.
     */
    private static FakturaV3.Zalacznik.BlokDanych fromXml(String xmlString) {
        try {
            String wrappedXml = "<Faktura xmlns=\"http://crd.gov.pl/wzor/2025/06/25/13775/\"><Zalacznik>" + xmlString + "</Zalacznik></Faktura>";
            JAXBContext context = JAXBContext.newInstance(FakturaV3.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            FakturaV3 faktura = (FakturaV3) unmarshaller.unmarshal(new StringReader(wrappedXml));
            // Returns the first parsed block, and any further blocks in the fragment are dropped.
            // An absent or empty block list gives null.
            if (faktura.getZalacznik() != null && faktura.getZalacznik().getBlokDanych() != null && !faktura.getZalacznik().getBlokDanych().isEmpty()) {
                return faktura.getZalacznik().getBlokDanych().get(0);
            }
            return null;  // Return null if no BlokDanych found
        } catch (JAXBException e) {
            // Parse errors are rethrown unchecked and stop the rest of the setValue loop, so
            // earlier indices may already be replaced.
            throw new RuntimeException("Error deserializing XML to BlokDanych", e);
        }
    }

    /**
     * Accepts either one Boolean or a Boolean array. A primitive boolean array or any other type
     * throws IllegalArgumentException.
     */
    private Boolean[] normalizeIncludeConditions(Object includeCondition,  int valueLength) {
        Boolean[] includeConditions;
        if (includeCondition instanceof Boolean[]) {
            includeConditions = (Boolean[]) includeCondition;
        } else if (includeCondition instanceof Boolean) {
            includeConditions = new Boolean[]{(Boolean) includeCondition};
        } else {
            throw new IllegalArgumentException("Include condition must be a boolean or an array of booleans");
        }

        // The sizes must match exactly. A single Boolean against a three-element value array gives
        // lengths 1 and 3 and throws, so array writes need one condition per value.
        if (includeConditions.length != valueLength) {
            throw new IllegalArgumentException(MessageFormat.format("Condition array (size: {0}) must have the same length as list of values " +
                    "(size: {1})", includeConditions.length, valueLength));
        }

        return includeConditions;
    }

    /**
     * Yields, in ascending order, the indices whose prepared value is non-null. Both excluded
     * positions and null inputs are skipped here.
     */
    private static IntStream indicesToSet(Object[] valuesToSet) {
        return IntStream.range(0, valuesToSet.length).filter(i -> valuesToSet[i] != null);
    }

    /**
     * Returns the same string as toString.
     */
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
        return possibleToSet;
    }

    /**
     * Returns true only for constants built with the four-argument constructor and a true last
     * argument.
     */
    public boolean isRequired() {
        return required;
    }

}
