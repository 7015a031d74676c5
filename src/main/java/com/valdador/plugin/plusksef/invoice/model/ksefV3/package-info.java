/**
 * Puts every element of this package's JAXB classes in the FA(3) namespace, qualified, and binds
 * fields rather than getters.
 */
@XmlSchema(namespace = "http://crd.gov.pl/wzor/2025/06/25/13775/", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.valdador.plugin.plusksef.invoice.model.ksefV3;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
