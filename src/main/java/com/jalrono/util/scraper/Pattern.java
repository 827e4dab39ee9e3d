/*
 * Turns the extended syntax into a plain java.util.regex pattern plus a list of group names, and
 * caches both in a static map keyed by the source string. A constructor looks the source up first.
 * On a hit it shares the cached regex and names list; otherwise it translates, compiles and stores
 * itself. MatchIterator and Match read names to turn a group name into a group number.
 */
package com.jalrono.util.scraper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * A Java regular expression with named groups written {@code (?{name}...)}. {@code (?{end})} marks
 * where a record ends: the next search resumes there. Named groups become numbered ones, with a
 * name map, because Android before API 26 has no named groups; each distinct pattern is compiled
 * once. Bad syntax throws the unchecked {@link PatternSyntaxException}.
 */
public abstract class Pattern {

    static final String END = "end";

    /**
     * Guarded by synchronizing on the map itself; entries are never removed.
     */
    private static final Map<String, Pattern> COMPILED = new HashMap<String, Pattern>();

    final java.util.regex.Pattern regex;

    /** The name of each capturing group, by group number less one; null for an unnamed group. */
    final List<String> names;

    Pattern(String source) {
        Pattern compiled;
        // The lock is held only for the lookup and for the store, not for compiling in between.
        synchronized (COMPILED) {
            compiled = COMPILED.get(source);
        }
        if (compiled != null) {
            regex = compiled.regex;
            names = compiled.names;
            return;
        }
        names = new ArrayList<String>();
        // Bad syntax throws before the store below, so a source that fails is never cached.
        regex = java.util.regex.Pattern.compile(translate(source, names));
        synchronized (COMPILED) {
            COMPILED.put(source, this);
        }
    }

    /** Finds the pattern anywhere in the text, match after match, without overlap. */
    public MatchIterator matcher(CharSequence input) {
        return new MatchIterator(this, regex.matcher(input));
    }

    Match.Group newGroup(String text) {
        return new Match.Group(text);
    }

    /**
     * Rewrites {@code (?{name}} and Java's {@code (?<name>} to a plain {@code (} and lists the
     * names by group number. Escapes, {@code \Q...\E}, character classes and non-capturing
     * groups are skipped.
     */
    private static String translate(String source, List<String> names) {
        StringBuilder out = new StringBuilder();
        int classDepth = 0;
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            int next = i + 1;
            // An unclosed \Q quotes to the end of the source, as Java does, so the rest is copied
            // unread.
            if (c == '\\' && source.startsWith("\\Q", i)) {
                int quoteEnd = source.indexOf("\\E", i);
                next = quoteEnd < 0 ? source.length() : quoteEnd + 2;
            } else if (c == '\\') {
                // Copies the escaped character together with its backslash, so an escaped
                // parenthesis or bracket never opens a group or a class.
                next = Math.min(i + 2, source.length());
            } else if (c == '[') {
                // classDepth counts nested brackets; inside a class a '(' is literal and takes no
                // group number.
                classDepth++;
            } else if (c == ']' && classDepth > 0) {
                classDepth--;
            } else if (c == '(' && classDepth == 0) {
                // A "(?<" followed by a letter is a Java named group. "(?<=" and "(?<!" are
                // lookbehinds, so they fall through as non-capturing.
                String close = source.startsWith("(?{", i) ? "}"
                        : source.startsWith("(?<", i) && i + 3 < source.length()
                        && Character.isLetter(source.charAt(i + 3)) ? ">" : null;
                if (close != null) {
                    int nameEnd = source.indexOf(close, i + 3);
                    // The name must be word characters only: "(?{pnr_no}" is accepted, but an
                    // empty name or a name with a space throws at the group's index.
                    if (nameEnd < 0 || !source.substring(i + 3, nameEnd).matches("\\w+")) {
                        throw new PatternSyntaxException("Bad or unclosed group name", source, i);
                    }
                    // The name takes the next group number, and the group stays capturing as a
                    // bare '('.
                    names.add(source.substring(i + 3, nameEnd));
                    out.append('(');
                    i = nameEnd + 1;
                    continue;
                }
                // Every other '(' that does not start "(?" captures, so it gets a null name to
                // keep later names in step with their numbers: "(\d+)(?{date}...)" lists [null,
                // date].
                if (!source.startsWith("(?", i)) {
                    names.add(null);
                }
            }
            out.append(source, i, next);
            i = next;
        }
        return out.toString();
    }
}
