/*
 * Lets a ScraperFilter rewrite the message's text; the filter is applied as soon as it is added.
 */
package com.jalrono.util.scraper;

/** A message to scrape with a {@link Regexp}. */
public class ScraperInput extends SourceText {

    public ScraperInput(String text) {
        super(text);
    }

    public void addFilter(ScraperFilter filter) {
        addProcessor(filter);
    }
}
