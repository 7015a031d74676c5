/**
 * Binds classes here by field instead of getter and places every element, nested ones included, in
 * the schema namespace.
 */
@XmlSchema(namespace = "http://crd.gov.pl/wzor/2023/06/29/12648/", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.valdador.plugin.plusksef.invoice.model.ksefV2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
