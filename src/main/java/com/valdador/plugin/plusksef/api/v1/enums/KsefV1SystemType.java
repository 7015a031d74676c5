/*
 * Defines three API environments, each with a default base URL; getUrl lets a JVM system property
 * replace that URL for one constant, and getTranslation reads a localized label keyed by the
 * lowercase constant name.
 */
package com.valdador.plugin.plusksef.api.v1.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum KsefV1SystemType
{
	//@formatter:off
	DEMO    ("https://ksef-demo.mf.gov.pl/api"),
	TEST    ("https://ksef-test.mf.gov.pl/api"),
	PROD    ("https://ksef.mf.gov.pl/api");
	//@formatter:on

	private final String url;

	public static Stream<KsefV1SystemType> stream()
	{
		return Stream.of(KsefV1SystemType.values());
	}

	/**
	 * @return the url
	 */
	public String getUrl()
	{
		// The key uses the constant name as declared, e.g. plusksef.ksef.v1.url.PROD; if that
		// property is unset, the built-in url is returned.
		return System.getProperty("plusksef.ksef.v1.url." + name(), url);
	}

	public String getTranslation()
	{
		return new LocalizedString("plusksef.systemType.enum." + name().toLowerCase(), PlusKsefTranslator.translator())
				.getOptional();
	}
}
