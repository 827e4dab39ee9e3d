/*
 * Wraps a fixed MatchResult together with the Pattern that produced it, so that group names can be
 * turned into the numbers of the translated regex. A group comes back either as plain text or,
 * through the pattern's newGroup, as the group type that the pattern chooses.
 */
package com.jalrono.util.scraper;

import java.util.regex.MatchResult;

/** One match of a {@link Pattern}, read by group name. */
public class Match {

    private final Pattern pattern;

    private final MatchResult result;

    Match(Pattern pattern, MatchResult result) {
        this.pattern = pattern;
        this.result = result;
    }

    /**
     * The text of the named group, or null when it took no part or the pattern has no group of
     * that name. Of several groups with one name, the first that took part counts.
     */
    public String group(String name) {
        // names holds one entry per capturing group, so entry i is group i+1: with names [pnr,
        // null, date], "date" is read from group 3.
        for (int i = 0; i < pattern.names.size(); i++) {
            if (name.equals(pattern.names.get(i)) && result.group(i + 1) != null) {
                return result.group(i + 1);
            }
        }
        return null;
    }

    public boolean hasGroup(String name) {
        return group(name) != null;
    }

    /** The named group, a {@link TagGroup} for a {@link Tagexp}; null as for {@link #group}. */
    public Group getGroup(String name) {
        String text = group(name);
        return text == null ? null : pattern.newGroup(text);
    }

    /** The text a group captured. */
    public static class Group {

        private final String text;

        Group(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
