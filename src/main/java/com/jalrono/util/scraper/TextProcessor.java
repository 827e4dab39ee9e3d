/*
 * Replaces characters in place in a copy, so the output keeps the source's length: a tab or a
 * no-break space between "PNR" and "No:" becomes a single plain space.
 */
package com.jalrono.util.scraper;

/**
 * Normalises text before it is matched: line breaks, tabs, no-break spaces and the other
 * Unicode spaces become plain spaces, which {@code \s} and {@code \p{P}}-style patterns
 * expect. One character stands for one, so nothing is deleted and offsets stay as in the source.
 */
public class TextProcessor {

    public TextProcessor() {
    }

    String process(String text) {
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            // isWhitespace misses the no-break spaces and isSpaceChar misses tabs and line breaks,
            // so both are tested.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                out.setCharAt(i, ' ');
            }
        }
        return out.toString();
    }
}
