/*
 * Rewrites every tag literal in the pattern into plain regex before Pattern's own translation
 * runs, so the cache is keyed on the rewritten text. Each literal becomes a case-insensitive
 * non-capturing group that matches '<' and the tag name, then one lookahead per attribute, then
 * the rest of the tag.
 */
package com.jalrono.util.scraper;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * A {@link Pattern} over an HTML page in which a tag literal such as
 * {@code <input type=hidden name=secret>} stands for one start tag of that name (any case) that
 * carries each listed attribute with an equal value (any case, any quoting); other attributes and
 * their order do not matter. Its groups are {@link TagGroup}s.
 */
public class Tagexp extends Pattern {

    public Tagexp(String pattern) {
        super(translateTags(pattern));
    }

    @Override
    Match.Group newGroup(String text) {
        return new TagGroup(text);
    }

    private static String translateTags(String pattern) {
        Matcher m = TagGroup.TAG.matcher(pattern);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // A '<' right after "(?" opens a named group such as (?<pnr>, not a tag, so it is left
            // as it is. The skipped text is copied by the next appendReplacement or by appendTail.
            if (m.start() >= 2 && pattern.startsWith("(?", m.start() - 2)) {
                continue;
            }
            TagGroup.Tag literal = new TagGroup.Tag(m.group(1), m.group(2));
            StringBuilder tag = new StringBuilder("(?i:<").append(java.util.regex.Pattern.quote(literal.name))
                    .append("(?=[\\s/>])");
            for (Map.Entry<String, String> attribute : literal.attributes.entrySet()) {
                // Pattern.quote wraps names and values in \Q...\E, which Pattern.translate skips,
                // so a '(' inside a value never becomes a group.
                String value = java.util.regex.Pattern.quote(attribute.getValue());
                // Each attribute is its own lookahead starting just after the tag name, so any
                // order works. A bare value must be followed by whitespace, '/' or '>', so
                // name=secret does not match a value of secretKey.
                tag.append("(?=[^>]*\\s").append(java.util.regex.Pattern.quote(attribute.getKey()))
                        .append("\\s*=\\s*(?:\"").append(value).append("\"|'").append(value).append("'|")
                        .append(value).append("(?=[\\s/>])))");
            }
            m.appendReplacement(out, Matcher.quoteReplacement(tag.append("[^>]*>)").toString()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
