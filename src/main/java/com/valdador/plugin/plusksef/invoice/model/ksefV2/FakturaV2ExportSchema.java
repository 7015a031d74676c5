/*
 * Builds an outgoing FA(2) invoice: the constructor fills the header and seeds the Adnotacje flags
 * through the inherited lazy accessors, leaving parties, totals and lines for the caller.
 */
package com.valdador.plugin.plusksef.invoice.model.ksefV2;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * A new FA(2) invoice: the header is filled in, and the flags the schema demands are preset to "no", since
 * values equal to a type's default are not written.
 */
public class FakturaV2ExportSchema extends FakturaV2 {

    public FakturaV2ExportSchema(String nameOfITSystem) {
        Naglowek naglowek = naglowek();
        // Arguments follow field order: text value, then the kodSystemowy and wersjaSchemy
        // attributes.
        naglowek.setKodFormularza(new KodFormularza("FA", "FA (2)", "1-0E"));
        naglowek.setWariantFormularza(2);
        // Truncation drops the fraction, so Instant.toString prints UTC seconds ending in Z.
        naglowek.setDataWytworzeniaFa(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        naglowek.setSystemInfo(nameOfITSystem);
        Adnotacje adnotacje = fa().adnotacje();
        adnotacje.setP16("2");
        adnotacje.setP17("2");
        adnotacje.setP18("2");
        adnotacje.setP18A("2");
        adnotacje.zwolnienie().setP19N("1");
        adnotacje.noweSrodkiTransportu().setP22N("1");
        adnotacje.setP23("2");
        adnotacje.pMarzy().setPPMarzyN("1");
    }
}
