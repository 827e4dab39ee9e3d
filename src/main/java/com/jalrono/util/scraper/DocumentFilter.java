/*
 * Adds nothing to TextProcessor; it is the filter type that ScraperDocument.addFilter accepts.
 */
package com.jalrono.util.scraper;

/**
 * The filter for a {@link ScraperDocument} or {@link TaggedDocument}: the text normalisation of
 * {@link TextProcessor}. Entities in a tag's attributes are decoded when they are read.
 */
public class DocumentFilter extends TextProcessor {

    public DocumentFilter() {
    }
}
