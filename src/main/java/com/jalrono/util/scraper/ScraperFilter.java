/*
 * Adds nothing to TextProcessor; it is the type that ScraperInput.addFilter takes.
 */
package com.jalrono.util.scraper;

/** The filter for a {@link ScraperInput}: the text normalisation of {@link TextProcessor}. */
public class ScraperFilter extends TextProcessor {

    public ScraperFilter() {
    }
}
