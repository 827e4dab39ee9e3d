/*
 * Behaves exactly as ScraperDocument does, filters included.
 */
package com.jalrono.util.scraper;

/** An HTML page to match with a {@link Tagexp}. */
public class TaggedDocument extends ScraperDocument {

    public TaggedDocument(String html) {
        super(html);
    }
}
