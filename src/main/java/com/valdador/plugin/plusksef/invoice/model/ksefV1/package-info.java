/**
 * Binds every class here by its fields rather than its getters, and puts each element, nested ones
 * included, in the schema namespace.
 */
@XmlSchema(namespace = "http://crd.gov.pl/wzor/2021/11/29/11089/", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.valdador.plugin.plusksef.invoice.model.ksefV1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
