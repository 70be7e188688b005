/*
 * Checks the query string that MingleFilter.toString builds as limits are set, also under locales
 * with other digits or decimal separators, and restores the default locale at the end.
 */
package com.cybetor.telefiket.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

/** The mingle search's query string: only what restricts the search is named. */
public class MingleFilterTest {

	@Test
	public void queryNamesOnlyTheRestrictionsInTheServersForm() {
		MingleFilter filter = new MingleFilter();
		assertEquals("", filter.toString());

		filter.setMinAge(25);
		assertEquals("age=25-", filter.toString());
		filter.setMaxAge(40);
		assertEquals("age=25-40", filter.toString());

		Locale locale = Locale.getDefault();
		// Under ar-EG the same query must come out, so its numbers must not take that locale's
		// digits.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			assertEquals("age=25-40", filter.toString());
			// Germany writes decimals with a comma, but the expected coordinates below use a dot.
			Locale.setDefault(Locale.GERMANY);
			filter.setMinAge(18);
			filter.setMaxAge(99);
			filter.setCountryCode("se");
			filter.setLatitude(59.32932);
			filter.setLongitude(18.06858);
			filter.setRadius(0);
			filter.setDisplayName("Åsa & Co");
			// With radius 0 the position is dropped entirely, and ages 18 to 99 are left out too;
			// Å becomes %C3%85 in UTF-8, a space becomes + and & becomes %26.
			assertEquals("countrycode=se&displayname=%C3%85sa+%26+Co", filter.toString());
			filter.setRadius(20);
			// Coordinates are rounded to three decimals: 59.32932 gives 59.329 and 18.06858 gives
			// 18.069.
			assertEquals("countrycode=se&latitude=59.329&longitude=18.069&radius=20&displayname=%C3%85sa+%26+Co", filter.toString());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
