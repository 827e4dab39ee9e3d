package com.jalrono.util.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.regex.PatternSyntaxException;

public class ScraperTest {

    @Test
    public void namedGroupsAreNumberedPastEscapesClassesAndOtherGroups() {
        Match m = new Regexp("(a)\\((?{x}b)[(](?:c)(?=d)d(?<=d)(?{pnr_no}e)(?<j>f)\\Q(\\E[g&&[^(]](?{y}h)(?{end})")
                .matcher("a(b(cdef(gh").next();
        assertEquals("b", m.group("x"));
        assertEquals("e", m.group("pnr_no"));
        assertEquals("f", m.group("j"));
        assertEquals("h", m.group("y"));
        assertEquals("", m.group("end"));
    }

    @Test
    public void aGroupThatTookNoPartOrIsNotInThePatternIsNull() {
        Match m = new Regexp("(?{a}x)|(?{b}y)|(?{b}z)").matcher("-z-").next();
        assertNull(m.group("a"));
        assertFalse(m.hasGroup("a"));
        assertEquals("z", m.group("b"));
        assertNull(m.group("pnr"));
        assertNull(m.getGroup("pnr"));
    }

    @Test
    public void matchesComeInOrderWithoutOverlapAndResumeAtTheEndMarker() {
        MatchIterator words = new Regexp("(?{w}[a-z]+)(?{end}) [a-z]+").matcher("aa bb cc dd");
        assertEquals("aa", words.next().group("w"));
        assertEquals("bb", words.next().group("w"));
        assertEquals("cc", words.next().group("w"));
        assertNull(words.next());
        MatchIterator pairs = new Regexp("(?{w}[a-z]+) [a-z]+(?{end})").matcher("aa bb cc dd");
        assertEquals("aa", pairs.next().group("w"));
        assertEquals("cc", pairs.next().group("w"));
        assertNull(pairs.next());
    }

    @Test
    public void filtersTurnOddSpacesIntoSpacesAndDeleteNothing() {
        String sms = "PNR\u00a04521367890\tok";
        Regexp pnr = new Regexp("(?i)[\\p{P}\\s](?{pnr}[0-9]{10})[\\p{P}\\s](?{end})");
        assertNull(pnr.scrape(new ScraperInput(sms)).getResult());
        ScraperInput in = new ScraperInput(sms);
        in.addFilter(new ScraperFilter());
        assertEquals("PNR 4521367890 ok", in.toString());
        assertEquals("4521367890", pnr.scrape(in).getResult().get("pnr"));
    }

    @Test
    public void tagexpPicksTheDecodedValueOfTheHiddenInputWhateverItsAttributeOrderAndQuoting() {
        TaggedDocument page = new TaggedDocument("<html><form action=\"/guestlogon\">\n"
                + "<input type=\"text\" class=hidden name=secret value=wrong1>\n"
                + "<input type=hidden class=hidden name=secretive value=wrong2>\n"
                + "<INPUT id=s Value=\"a1b2&amp;c3&#33;\" NAME='secret'\tclass=\"hidden\" TYPE=hidden/>\n"
                + "</form></html>");
        page.addFilter(new DocumentFilter());
        Pattern secret = new Tagexp("(?{secretLine}<input type=hidden class=hidden name=secret>)(?{end})");
        Match m = secret.matcher(page).next();
        assertEquals("a1b2&c3!", ((TagGroup) m.getGroup("secretLine")).getTag().getAttribute("value"));
        assertNull(secret.matcher(new TaggedDocument("<input type=hidden name=secret value=x>")).next());
    }

    @Test(expected = PatternSyntaxException.class)
    public void aBadPatternThrowsUnchecked() {
        new Regexp("(?{pnr[0-9]{10})");
    }
}
