/*
 * Holds at most one Match. has and get read that match directly, so they may be called only after
 * getResult has returned non-null, because with no match the field is null.
 */
package com.jalrono.util.scraper;

/** The first record a {@link Regexp} finds in a text, if any. */
public class ScrapeResult {

    private final Match match;

    ScrapeResult(Match match) {
        this.match = match;
    }

    /** This record, or null when the pattern found none. */
    public ScrapeResult getResult() {
        return match == null ? null : this;
    }

    public boolean has(String name) {
        return match.hasGroup(name);
    }

    /** The group's text, or null when it took no part or is not in the pattern. */
    public String get(String name) {
        return match.group(name);
    }
}
