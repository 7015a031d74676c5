/*
 * Turns an archived invoice file into values for process variables. execute reads the file bytes
 * and detects the schema version. It unmarshals the XML with JAXB into the FakturaV1, FakturaV2 or
 * FakturaV3 model of that version and wraps it in InternalInvoiceModel, whose data map is looked
 * up by key name. The requested names are resolved only against the key enums of the detected
 * version, so a key of another version is rejected. definition registers the three parameters that
 * the host passes to execute, and every failure reaches the host as an AcceptanceException
 * carrying the underlying message.
 */
package com.valdador.plugin.plusksef.autotask;

import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.document.service.KSeFQrURLGenerator;
import com.valdador.plugin.plusksef.document.service.KsefDocumentService;
import com.valdador.plugin.plusksef.invoice.enums.KsefCustomKeysV3;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeys;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV1;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV2;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV3;
import com.valdador.plugin.plusksef.invoice.model.InternalInvoiceModel;
import com.valdador.plugin.plusksef.invoice.model.ksefV1.FakturaV1;
import com.valdador.plugin.plusksef.invoice.model.ksefV2.FakturaV2;
import com.valdador.plugin.plusksef.invoice.model.ksefV3.FakturaV3;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Writes values of an archived KSeF invoice (FA(1), FA(2) or FA(3)) into process variables: each key of ksefKey
 * into the variable at the same index, converted to the variable's type.
 */
@Application
public class LoadInvoiceInfoFromXml {

    /**
     * Base of the application id and of every message key built from it with concat.
     */
    private static final String ID = "plusksef.v3.autotask.LoadInvoiceInfoFromXml";

    @Autowired
    private KsefDocumentService ksefDocumentService;
    @Autowired
    private KSeFQrURLGenerator kSeFQrURLGenerator;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder.id(ID)
                .name(ID.concat(".name"))
                .description(ID.concat(".desc"))
                .category(Categories.KSEF)
                .icon(DivanteIcon.XML)
                .parameter()
                .id("fileId")
                .name(ID.concat(".param.fileId.name"))
                .description(ID.concat(".param.fileId.desc"))
                .type(Types.INTEGER)
                .create()
                .parameter()
                .id("ksefKey")
                .name(ID.concat(".param.ksefKey.name"))
                .description(ID.concat(".param.ksefKey.desc"))
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("variable")
                .name(ID.concat(".param.variable.name"))
                .description(ID.concat(".param.variable.desc"))
                .type(Types.VARIABLE_ARRAY)
                .create();
    }

    public void execute(@Param Integer fileId, @Param String[] ksefKey, @Param Variable[] variable) throws AcceptanceException {
        try {
            // Assert throws IllegalArgumentException, and the catch below turns it into an
            // AcceptanceException. A null ksefKey or variable fails on the next line with a
            // NullPointerException and is turned the same way.
            Assert.notNull(fileId, "fileId is required");
            Assert.isTrue(ksefKey.length == variable.length, "The KSeF Keys and Variables arrays are not the same length!");
            byte[] xml = ksefDocumentService.getDocumentBytes(fileId);
            int version = ksefDocumentService.getSchemaVersion(xml);
            // Any version other than 1 or 2 is read as FA(3). Version 3 and any unrecognised
            // number both take that branch.
            Class<?> model = version == 1 ? FakturaV1.class : version == 2 ? FakturaV2.class : FakturaV3.class;
            Object faktura = JAXBContext.newInstance(model).createUnmarshaller().unmarshal(new ByteArrayInputStream(xml));
            InternalInvoiceModel invoice = version == 1 ? new InternalInvoiceModel((FakturaV1) faktura)
                    : version == 2 ? new InternalInvoiceModel((FakturaV2) faktura) : new InternalInvoiceModel((FakturaV3) faktura);
            // For FA(3) the names of the standard keys and of the custom keys form one lookup, so
            // both kinds can be mixed in ksefKey.
            Stream<KsefKeys> keys = version == 1 ? Stream.of(KsefKeysV1.values()) : version == 2 ? Stream.of(KsefKeysV2.values())
                    : Stream.concat(KsefKeysV3.stream(), KsefCustomKeysV3.stream());
            // Collectors.toMap throws IllegalStateException on a duplicate name. Two constants
            // with the same getKey in one version would therefore make every call for that version
            // fail.
            Map<String, KsefKeys> keysByName = keys.collect(Collectors.toMap(KsefKeys::getKey, Function.identity()));
            for (int i = 0; i < ksefKey.length; i++) {
                // An unknown name stops the loop with this message. Variables at lower indexes
                // have already been set, so a failure can leave the variables partly written.
                KsefKeys key = Objects.requireNonNull(keysByName.get(ksefKey[i]), "Incorrect KSeF key: " + ksefKey[i]);
                // Keys whose element is missing are absent from the model's data and give the variable's default.
                Object value = key instanceof KsefCustomKeysV3
                        ? ((KsefCustomKeysV3) key).getValue((FakturaV3) faktura, fileId.longValue(), kSeFQrURLGenerator)
                        : invoice.getData().get(key.getKey());
                // The value is converted by the target variable's own type. A key that is absent
                // from the data map passes null to convert.
                variable[i].setValue(variable[i].getType().convert(value));
            }
        } catch (Exception e) {
            // Some exceptions carry a null message, in which case the AcceptanceException has none
            // either.
            throw new AcceptanceException(e.getMessage(), e);
        }
    }
}
