/*
 * Parses the captured text once, on construction, for its first start tag, then splits that tag
 * into a name and an attribute map using ATTRIBUTE and decode. Tagexp reuses TAG and the Tag
 * constructor to read the tag literals in its own source, so both sides read attributes the same
 * way.
 */
package com.jalrono.util.scraper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/** A group of a {@link Tagexp} match: its text and the first HTML start tag in it. */
public class TagGroup extends Match.Group {

    /**
     * Group 1 is the tag name and group 2 is the raw attribute text up to the first '>'. End tags
     * never match, because a letter must follow '<'.
     */
    static final java.util.regex.Pattern TAG = java.util.regex.Pattern.compile("<([A-Za-z][\\w:-]*)([^>]*)>");

    /**
     * Group 1 is the attribute name; the value is group 2, 3 or 4 for a double-quoted,
     * single-quoted or bare value.
     */
    private static final java.util.regex.Pattern ATTRIBUTE = java.util.regex.Pattern.compile(
            "([^\\s\"'>/=]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    private static final java.util.regex.Pattern ENTITY = java.util.regex.Pattern.compile(
            "&(?:#([0-9]{1,6})|#[xX]([0-9a-fA-F]{1,5})|(amp|lt|gt|quot|apos|nbsp));");

    private final Tag tag;

    TagGroup(String text) {
        super(text);
        Matcher m = TAG.matcher(text);
        tag = m.find() ? new Tag(m.group(1), m.group(2)) : null;
    }

    /** The first start tag in the group, or null when it holds none. */
    public Tag getTag() {
        return tag;
    }

    /** An HTML start tag: its name and its attributes, the values unquoted and decoded. */
    public static class Tag {

        final String name;

        /** Attribute values by lower-case name; "" for an attribute without a value. */
        final Map<String, String> attributes = new LinkedHashMap<String, String>();

        Tag(String name, String attributeText) {
            this.name = name;
            Matcher m = ATTRIBUTE.matcher(attributeText);
            while (m.find()) {
                String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
                String key = m.group(1).toLowerCase(Locale.ENGLISH);
                // Of repeated attributes the first one wins: <a id=x ID=y> keeps id=x.
                if (!attributes.containsKey(key)) {
                    attributes.put(key, value == null ? "" : decode(value));
                }
            }
        }

        /** The attribute's decoded value, "" when it has none, null when the tag lacks it. */
        public String getAttribute(String name) {
            return attributes.get(name.toLowerCase(Locale.ENGLISH));
        }
    }

    private static String decode(String value) {
        Matcher m = ENTITY.matcher(value);
        StringBuffer out = new StringBuffer();
        // Only numeric references and the six named ones listed are decoded, and any other &name;
        // is kept as written: "a&amp;b&#65;&copy;" becomes "a&bA&copy;".
        while (m.find()) {
            String named = m.group(3);
            int c = m.group(1) != null ? Integer.parseInt(m.group(1))
                    : m.group(2) != null ? Integer.parseInt(m.group(2), 16)
                    : named.equals("amp") ? '&' : named.equals("lt") ? '<' : named.equals("gt") ? '>'
                    : named.equals("quot") ? '"' : named.equals("apos") ? '\'' : '\u00a0';
            // quoteReplacement keeps a decoded '$' or backslash from being read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(c))));
        }
        m.appendTail(out);
        return out.toString();
    }
}
