/*
 * Walks the matcher through the text with find(from) and chooses each restart point itself, so
 * that an (?{end}) group can end a record before the full match does.
 */
package com.jalrono.util.scraper;

import java.util.regex.Matcher;

/** The matches of a {@link Pattern} in a text, in order; {@link #next()} gives null after the last. */
public class MatchIterator {

    private final Pattern pattern;

    private final Matcher matcher;

    private int from;

    MatchIterator(Pattern pattern, Matcher matcher) {
        this.pattern = pattern;
        this.matcher = matcher;
    }

    public Match next() {
        // Once the matches are used up, from is parked past the region end, so later calls return
        // null without searching.
        if (from > matcher.regionEnd() || !matcher.find(from)) {
            from = matcher.regionEnd() + 1;
            return null;
        }
        // indexOf gives -1 when the pattern has no end group, so end is 0 and the search resumes
        // at the end of the match.
        int end = pattern.names.indexOf(Pattern.END) + 1;
        from = end > 0 && matcher.start(end) >= 0 ? matcher.start(end) : matcher.end();
        // Forces progress: an empty match, or an end group at the start of the match, would
        // otherwise find the same spot again and again.
        if (from <= matcher.start()) {
            from = matcher.start() + 1;
        }
        return new Match(pattern, matcher.toMatchResult());
    }
}
