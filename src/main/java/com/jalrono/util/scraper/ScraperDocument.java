/*
 * Lets a DocumentFilter rewrite the document's text; the filter is applied as soon as it is added.
 */
package com.jalrono.util.scraper;

/** A document to match with a {@link Regexp}. */
public class ScraperDocument extends SourceText {

    public ScraperDocument(String text) {
        super(text);
    }

    public void addFilter(DocumentFilter filter) {
        addProcessor(filter);
    }
}
