/*
 * Workflow application that turns process variables and function results into a KSeF invoice XML
 * and stores it in the archive. definition declares the parameters, and execute runs them through
 * a fixed pipeline. That pipeline picks a schema object for version 2 or 3 and fills it through
 * the KsefKeysV2/KsefKeysV3 enums. It then marshals the object with JAXB, prunes empty elements
 * and reindents the result. Finally it saves the bytes as a new document, or as a new version of
 * the file whose id is held in variableToSaveFileId. Keys are paired with variables, functions and
 * optional include conditions by array index.
 */
package com.valdador.plugin.plusksef.autotask;

import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.document.service.ArchiveDocumentService;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV2;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV3;
import com.valdador.plugin.plusksef.invoice.model.ksefV2.FakturaV2;
import com.valdador.plugin.plusksef.invoice.model.ksefV2.FakturaV2ExportSchema;
import com.valdador.plugin.plusksef.invoice.model.ksefV3.FakturaV3;
import com.valdador.plugin.plusksef.invoice.model.ksefV3.FakturaV3ExportSchema;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Application
@ComponentsFormScript("dist/plusksef/autotask/GenerateKSeFInvoice/pwe_dynamic_form.js")
public class GenerateKSeFInvoice {

    /**
     * Application id, also used as the prefix of every message key built in definition.
     */
    private static final String ID = "plusksef.autotask.GenerateKSeFInvoice";
    private static final String KSEF_INVOICE_FILENAME = "ksef_invoice.xml";
    private static final String XML_ENCODING_UTF8 = "UTF-8";
    /**
     * Transformer output property setting the indentation width; used with XML_INDENT_AMOUNT in
     * serializeXmlDocument.
     */
    private static final String XML_INDENT_AMOUNT_PROPERTY = "{http://xml.apache.org/xslt}indent-amount";
    private static final String XML_INDENT_AMOUNT = "4";

    /**
     * Creates the archive document in saveDocumentToArchive.
     */
    @Autowired
    private ArchiveDocumentService archiveDocumentService;
    /**
     * Used only by getParentFile to load the file that a new version attaches to.
     */
    @Autowired
    private FileService fileService;

    /**
     * Declares the parameters that execute receives. ksefKey/variable and
     * ksefKeyToFunction/function are parallel arrays, and includeCondition and
     * includeConditionFunctionMapping are optional and read by the same index. Defaults are
     * addDocumentToProcess true, newVersion false, schematVersion "2" and nameOfITSystem
     * "PlusWorkflow".
     */
    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder.id(ID)
                .name(ID.concat(".name"))
                .description(ID.concat(".desc"))
                .category(Categories.KSEF)
                .icon(DivanteIcon.XML)
                .parameter()
                .id("documentClassName")
                .name(ID.concat(".param.documentClassName.name"))
                .description(ID.concat(".param.documentClassName.desc"))
                .type(Types.STRING)
                .create()
                .parameter()
                .id("addDocumentToProcess")
                .name(ID.concat(".param.addDocumentToProcess.name"))
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
                .parameter()
                .id("variableToSaveFileId")
                .name(ID.concat(".param.variableToSaveFileId.name"))
                .description(ID.concat(".param.variableToSaveFileId.desc"))
                .type(Types.VARIABLE)
                .optional()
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
                .create()
                .parameter()
                .id("includeCondition")
                .name(ID.concat(".param.includeCondition.name"))
                .description(ID.concat(".param.includeCondition.desc"))
                .type(Types.FUNCTION_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("ksefKeyToFunction")
                .name(ID.concat(".param.ksefKeyToFunction.name"))
                .description(ID.concat(".param.ksefKeyToFunction.desc"))
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("function")
                .name(ID.concat(".param.function.name"))
                .description(ID.concat(".param.function.desc"))
                .type(Types.FUNCTION_ARRAY)
                .create()
                .parameter()
                .id("includeConditionFunctionMapping")
                .name(ID.concat(".param.includeConditionFunctionMapping.name"))
                .description(ID.concat(".param.includeConditionFunctionMapping.desc"))
                .type(Types.FUNCTION_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("newVersion")
                .optional()
                .name(ID.concat(".param.newVersion.name"))
                .description(ID.concat(".param.newVersion.desc"))
                .defaultValue(false)
                .type(Types.BOOLEAN)
                .create()
                .parameter()
                .id("schematVersion")
                .name(ID.concat(".param.schematVersion.name"))
                .description(ID.concat(".param.schematVersion.desc"))
                .type(Types.STRING)
                .defaultValue("2")
                .create()
                .parameter()
                .id("nameOfITSystem")
                .name(ID.concat(".param.nameOfITSystem.name"))
                .description(ID.concat(".param.nameOfITSystem.desc"))
                .type(Types.STRING)
                .defaultValue("PlusWorkflow")
                .create();
    }

    /**
     * Runs the steps in a fixed order: create the schema object, fill it, marshal it, archive it.
     * Nothing is archived unless every earlier step succeeds.
     */
    public void execute(@Param String documentClassName,
                        @Param Boolean addDocumentToProcess,
                        @Param Variable variableToSaveFileId,
                        @Param String[] ksefKey,
                        @Param Variable[] variable,
                        @Param FunctionCall[] includeCondition,
                        @Param String[] ksefKeyToFunction,
                        @Param FunctionCall[] function,
                        @Param FunctionCall[] includeConditionFunctionMapping,
                        @Param Boolean newVersion,
                        @Param String schematVersion,
                        @Param String nameOfITSystem,
                        WorkflowContext context
    ) throws AcceptanceException {
        try {
            // Keys and variables are matched by index, so their counts must agree. For example, 3
            // keys with 2 variables stops here before any XML is built.
            Assert.isTrue(ksefKey.length == variable.length, "The KSeF Keys and Variables arrays are not the same length!");
            // Versioning reads the parent file id from this variable, so newVersion true without
            // it is rejected.
            Assert.isTrue(!newVersion || variableToSaveFileId != null, "The fileId must be saved for document versioning!");

            // A non-numeric schematVersion such as "v3" throws NumberFormatException here, which
            // the catch below wraps.
            Object fakturaExportSchema = createFakturaExportSchema(Short.parseShort(schematVersion), nameOfITSystem);
            setInvoiceVariables(fakturaExportSchema, Short.parseShort(schematVersion),
                    ksefKey, variable, includeCondition, ksefKeyToFunction, function, includeConditionFunctionMapping);

            byte[] xmlData = marshalToXml(fakturaExportSchema, Short.parseShort(schematVersion));
            saveDocumentToArchive(documentClassName, addDocumentToProcess, variableToSaveFileId, newVersion, context, xmlData);
        } catch (Exception e) {
            // Every failure leaves as an AcceptanceException with the original message. This
            // includes assertion errors, parse errors, JAXB and DOM errors, and the
            // AcceptanceException thrown for an unsupported version.
            throw new AcceptanceException(e.getMessage(), e);
        }
    }

    /**
     * Only versions 2 and 3 are accepted. Later steps cast the returned object to FakturaV2 or
     * FakturaV3 according to the same number.
     */
    private Object createFakturaExportSchema(short schematVersion, String nameOfITSystem) throws AcceptanceException {
        switch (schematVersion) {
            case 2:
                return new FakturaV2ExportSchema(nameOfITSystem);
            case 3:
                return new FakturaV3ExportSchema(nameOfITSystem);
            default:
                throw new AcceptanceException("Unsupported KSeF schema version: " + schematVersion + ". Supported versions: 2, 3");
        }
    }

    /**
     * Variables are applied before function results, and each function is called here, once per
     * index. Version 2 ignores both include-condition arrays, while version 3 passes each index's
     * condition result along with its value.
     */
    private void setInvoiceVariables(Object fakturaExportSchema, short schematVersion,
                                     String[] ksefKey, Variable[] variable,
                                     FunctionCall[] includeCondition,
                                     String[] ksefKeyToFunction, FunctionCall[] function,
                                     FunctionCall[] includeConditionFunctionMapping) {
        if (schematVersion == 2) {
            FakturaV2 fakturaV2 = (FakturaV2) fakturaExportSchema;
            IntStream.range(0, ksefKey.length)
                    .forEach(i -> setInvoiceVariableV2(fakturaV2, ksefKey[i], variable[i].getValue(), variable[i].getType()));

            // The function array is indexed by the length of ksefKeyToFunction, so it needs at
            // least as many entries.
            IntStream.range(0, ksefKeyToFunction.length)
                    .forEach(i -> setInvoiceVariableV2(fakturaV2, ksefKeyToFunction[i], function[i].call(), function[i].getReturnType()));
        } else if (schematVersion == 3) {
            FakturaV3 fakturaV3 = (FakturaV3) fakturaExportSchema;
            IntStream.range(0, ksefKey.length)
                    .forEach(i -> {
                        // A missing condition array or entry gives null, and null does not exclude
                        // the value; see setInvoiceVariableV3.
                        Object includeConditionCallResult = getFunctionCallResult(includeCondition, i);
                        setInvoiceVariableV3(fakturaV3, ksefKey[i], variable[i].getValue(), variable[i].getType(), includeConditionCallResult);
                    });

            IntStream.range(0, ksefKeyToFunction.length)
                    .forEach(i -> {
                        Object includeConditionCallResult = getFunctionCallResult(includeConditionFunctionMapping, i);
                        setInvoiceVariableV3(fakturaV3, ksefKeyToFunction[i], function[i].call(), function[i].getReturnType(), includeConditionCallResult);
                    });
        }
    }

    /**
     * The JAXB context is built per call from FakturaV2 for version 2 and FakturaV3 otherwise.
     * Other versions were already rejected in createFakturaExportSchema.
     */
    private byte[] marshalToXml(Object fakturaExportSchema, short schematVersion) throws Exception {
        Class<?> jaxbClass = schematVersion == 2 ? FakturaV2.class : FakturaV3.class;
        Marshaller marshaller = JAXBContext.newInstance(jaxbClass).createMarshaller();
        // The formatted layout is temporary: its whitespace text is pruned and the document is
        // reindented in serializeXmlDocument.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            marshaller.marshal(fakturaExportSchema, byteArrayOutputStream);
            return stripEmptyXmlElements(byteArrayOutputStream.toByteArray());
        }
    }

    /**
     * Removes empty {@link Element}s (nested depth-first) and whitespace-only {@link Node#TEXT_NODE}/{@link Node#CDATA_SECTION_NODE}
     * from the XML document.
     *
     * @param xmlBytes XML serialized by {@link Marshaller}
     * @return normalized XML with four-space indentation via {@link Transformer}
     */
    private byte[] stripEmptyXmlElements(byte[] xmlBytes) throws Exception {
        Document doc = parseXmlDocument(xmlBytes);
        Element root = doc.getDocumentElement();
        // getDocumentElement is null only for a document without a root, which then goes straight
        // to serialization.
        if (root != null) {
            pruneEmptyAndWhitespaceNodes(root);
        }
        return serializeXmlDocument(doc);
    }

    private Document parseXmlDocument(byte[] xmlBytes) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing keeps each element's namespace URI, so the reserialized XML
        // stays in the namespaces JAXB wrote.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes));
    }

    /**
     * Post-order walk: children are pruned before their parent is tested, so emptiness bubbles up.
     * For example, in <A><B> </B></A> under the root, B's blank text is removed and then B itself.
     * A, now empty, is removed by the root's loop. The element passed in is never removed itself.
     */
    private void pruneEmptyAndWhitespaceNodes(Element parent) {
        Node next;
        for (Node child = parent.getFirstChild(); child != null; child = next) {
            // The sibling is read before any removal because a detached node has no next sibling,
            // which would end the loop early.
            next = child.getNextSibling();
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) child;
                pruneEmptyAndWhitespaceNodes(childElement);
                if (isRemovableEmptyElement(childElement)) {
                    parent.removeChild(child);
                }
            } else if (isWhitespaceOnlyTextNode(child)) {
                parent.removeChild(child);
            }
        }
    }

    /**
     * An element is removable only when it has no attributes, no child elements and no non-blank
     * text or CDATA. For example, <X> </X> is removable, while <X a="1"/> and <X>0</X> are kept.
     * Comments and processing instructions do not keep an element.
     */
    private boolean isRemovableEmptyElement(Element el) {
        // In a namespace-aware DOM, namespace declarations count as attributes, so an empty
        // element declaring a namespace is kept.
        if (el.hasAttributes()) {
            return false;
        }
        final NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return false;
            }
            if (isTextOrCdata(child)) {
                final String nodeValue = child.getNodeValue();
                if (nodeValue != null && !nodeValue.trim().isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    private byte[] serializeXmlDocument(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, XML_ENCODING_UTF8);
        // Keeps the XML declaration with the UTF-8 encoding set above.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(XML_INDENT_AMOUNT_PROPERTY, XML_INDENT_AMOUNT);
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        }
    }

    /**
     * A text or CDATA node with a null value is treated as blank.
     */
    private boolean isWhitespaceOnlyTextNode(Node node) {
        return isTextOrCdata(node)
                && (node.getNodeValue() == null || node.getNodeValue().trim().isEmpty());
    }

    private boolean isTextOrCdata(Node node) {
        final short nodeType = node.getNodeType();
        return nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE;
    }

    /**
     * Stores the XML as ksef_invoice.xml, linking it to the current activity and process. When a
     * variable is given, the new file's id is written into it, so a later run with newVersion true
     * reads it back as the parent.
     */
    private void saveDocumentToArchive(String documentClassName,
                                       Boolean addDocumentToProcess,
                                       Variable variableToSaveFileId,
                                       Boolean newVersion,
                                       WorkflowContext context, byte[] xmlData) throws Exception {
        // The parent file is looked up only in versioning mode; otherwise null is passed.
        final WfFile parentFile = newVersion ? getParentFile(variableToSaveFileId.getValue()) : null;
        final WfDocument wfDocument = archiveDocumentService.addNewDocumentToArchive(
                documentClassName, KSEF_INVOICE_FILENAME, xmlData, null, newVersion,
                addDocumentToProcess, context.getActivityId(), context.getProcessId(), parentFile);

        if (variableToSaveFileId != null) {
            variableToSaveFileId.setValue(wfDocument.getFile().getId());
        }
    }

    /**
     * Returns null for a null id or an id of 0 or less. For example, "42" loads file 42 and "0"
     * gives null. A non-numeric value throws NumberFormatException.
     */
    private WfFile getParentFile(Object fileId) {
        WfFile parentFile = null;

        if (fileId != null && Long.parseLong(fileId.toString()) > 0) {
            parentFile = fileService.getFile(Long.parseLong(fileId.toString()));
        }
        return parentFile;
    }

    /**
     * Values that are null, equal to the type's default or an empty array are skipped before the
     * key is even resolved. An unknown key therefore fails only when it carries a real value.
     */
    private void setInvoiceVariableV2(FakturaV2 fakturaV2, String ksefKey, Object value, Type<?> type) {
        if (value != null && !value.equals(type.defaultValue()) && !isEmptyArray(value, type)) {
            KsefKeysV2 ksefKeysV2 = Objects.requireNonNull(
                    KsefKeysV2.findByKey(ksefKey),
                    "Incorrect KSeF key: " + ksefKey
            );
            ksefKeysV2.setValue(fakturaV2, type, value);
        }
    }

    /**
     * The key is resolved first, so an unknown key always fails. Required keys are always set,
     * with null replaced by the type's default. Optional keys are skipped when null, an empty
     * array or equal to the default.
     */
    private void setInvoiceVariableV3(FakturaV3 fakturaV3, String ksefKey, Object value, Type<?> type, Object includeCondition) {
        final KsefKeysV3 ksefKeysV3 = Objects.requireNonNull(
                KsefKeysV3.findByKey(ksefKey),
                "Incorrect KSeF key: " + ksefKey
        );
        final boolean shouldSetValue;
        if (ksefKeysV3.isRequired()) {
            shouldSetValue = true;
            if (value == null) {
                value = type.defaultValue();
            }
        } else {
            shouldSetValue = value != null && !isEmptyArray(value, type) && !value.equals(type.defaultValue());
        }

        if (shouldSetValue) {
            // Only a Boolean false suppresses the value. Null or any other result, including the
            // string "false", lets it through and is passed on to setValue.
            if (!Boolean.FALSE.equals(includeCondition)) {
                ksefKeysV3.setValue(fakturaV3, type, value, includeCondition);
            }
        }
    }

    /**
     * Non-array values are never empty. An array is empty when it has no elements or when every
     * element is null or the element default. That default comes from the element type for array
     * types and is "" otherwise. For example, {"", null} under a non-array type is empty, while
     * {"", "x"} is not.
     */
    private boolean isEmptyArray(Object value, Type<?> type) {
        if (!value.getClass().isArray()) {
            return false;
        }
        int length = Array.getLength(value);
        if (length == 0) {
            return true;
        }
        Object defaultValue = Types.isArray(type) ? ((ArrayType) type).getElementType().defaultValue() : "";
        for (int i = 0; i < length; i++) {
            // Array.get boxes primitive elements, so primitive arrays are compared the same way.
            Object element = Array.get(value, i);
            if (element != null && !element.equals(defaultValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * ArrayUtils.get yields null for a null array or an out-of-range index. A null entry is not
     * called, so each of these cases gives null.
     */
    private Object getFunctionCallResult(FunctionCall[] functionCalls, int index) {
        return Optional.ofNullable(ArrayUtils.get(functionCalls, index))
                .map(FunctionCall::call)
                .orElse(null);
    }
}
