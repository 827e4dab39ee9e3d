/*
 * Gives matchers a CharSequence view of one string field, which each addProcessor call replaces
 * with the processor's output.
 */
package com.jalrono.util.scraper;

/** Text to match, as the processors added so far have left it, in the order they were added. */
public class SourceText implements CharSequence {

    private String text;

    public SourceText(String text) {
        this.text = text;
    }

    public void addProcessor(TextProcessor processor) {
        // Each processor runs on the output of the one before, so the order of the addProcessor
        // calls is the order of the rewrites.
        text = processor.process(text);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}
