/*
 * Creates the starting FA(3) invoice for export. The constructor fills the header from the current
 * time and the given system name. It then presets the buyer flags and the annotation choices on
 * the parts reached through the inherited accessors.
 */
package com.valdador.plugin.plusksef.invoice.model.ksefV3;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * A new FA(3) invoice: the header is filled in, and the flags the schema demands are preset to "no", since
 * keys mapped to an unset variable are not always written.
 */
public class FakturaV3ExportSchema extends FakturaV3 {

    public FakturaV3ExportSchema(String nameOfITSystem) {
        Naglowek naglowek = naglowek();
        naglowek.setKodFormularza(new KodFormularza("FA", "FA (3)", "1-0E"));
        naglowek.setWariantFormularza(3);
        // Truncated to whole seconds, so the ISO-8601 text from Instant.toString has no fraction
        // of a second and ends in Z.
        naglowek.setDataWytworzeniaFa(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        naglowek.setSystemInfo(nameOfITSystem);
        podmiot2().setJst("2");
        podmiot2().setGv("2");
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
