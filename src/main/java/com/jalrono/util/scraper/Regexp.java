/*
 * Matches the pattern over a document or a filtered message and keeps only the first record; each
 * call starts a fresh search.
 */
package com.jalrono.util.scraper;

/** A {@link Pattern} over plain text. */
public class Regexp extends Pattern {

    public Regexp(String pattern) {
        super(pattern);
    }

    public ScrapeResult match(ScraperDocument doc) {
        return new ScrapeResult(matcher(doc).next());
    }

    public ScrapeResult scrape(ScraperInput in) {
        return new ScrapeResult(matcher(in).next());
    }
}
