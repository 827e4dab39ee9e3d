/*
 * Generic base for a travel provider that produces itineraries of type T. It holds the provider's
 * configuration: name, type, sender pattern, message patterns, website, call center, date format,
 * booking emails and airline code. It also offers matching helpers that decide whether an SMS
 * belongs to this provider. Subclasses implement SMS parsing, trip fetching and trip updating. The
 * class declares Comparable without a compareTo, so each concrete subclass must supply the
 * ordering.
 */
package com.jalrono.mypnrlib.model;

import android.content.Context;

import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.http.SMSParser;
import com.jalrono.util.scraper.DocumentFilter;
import com.jalrono.util.scraper.Regexp;
import com.jalrono.util.scraper.ScraperDocument;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Provider<T extends TravelItinerary> implements Comparable<Provider<? extends TravelItinerary>> {

    private long id;

    private String type;

    private String name;

    private String messagePattern;

    private List<String> messagePatterns;

    private String website;

    private String callCenterNo;

    private String dateTimeFormat;

    private String segmentPattern;

    private String scraper;

    /**
     * The compiled sender pattern used by matchesFrom; it is set independently of fromPattern, so
     * setting one does not update the other.
     */
    private Pattern from;

    private String fromPattern;

    /**
     * Not read by matchesMessage, which uses the messagePatterns list instead.
     */
    private Pattern message;

    private Map<String, String> bookingEmails;

    private String bookingEmail;

    private String airlineCode;

    public enum ProviderType {TRAIN, FLIGHT, CUSTOM}

    public Provider() {
    }

    public String getFromPattern() {
        return fromPattern;
    }

    public void setFromPattern(String fromPattern) {
        this.fromPattern = fromPattern;
    }

    public String getMessagePattern() {
        return messagePattern;
    }

    public void setMessagePattern(String messagePattern) {
        this.messagePattern = messagePattern;
    }

    public String getName() {
        return name;
    }

    public void setName(String providerName) {
        this.name = providerName;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String providerWebsite) {
        this.website = providerWebsite;
    }

    public abstract List<T> parseSMS(final String content, String sender, long timestamp);

    /**
     * setFrom must have been called first. A partial match anywhere in the sender is enough,
     * because find is used rather than a whole-string match.
     */
    public boolean matchesFrom(String from) {
        Matcher matcher = this.from.matcher(from);
        return matcher.find();
    }

    public boolean matchesMessage(String message) {
        // Only messages that SMSParser accepts as trip SMS are tested against the provider's
        // patterns; all others return false straight away.
        if (SMSParser.isTripSMS(message)) {
            // Newlines become spaces so that a pattern can span what were separate lines of the
            // SMS. The list from getMessagePatterns must be non-null, since it is iterated
            // directly.
            ScraperDocument doc = new ScraperDocument(message.replaceAll("\n", " "));
            doc.addFilter(new DocumentFilter());
            for (String messagePattern : this.getMessagePatterns()) {
                // The first pattern that yields a non-null result decides the match, and the
                // remaining patterns are not tried.
                if (new Regexp(messagePattern).match(doc).getResult() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring test, so "india" matches a provider named "Air India".
     */
    public boolean matchesName(String name) {
        return this.name.toLowerCase().contains(name.toLowerCase());
    }

    public Pattern getFrom() {
        return from;
    }

    public void setFrom(Pattern from) {
        this.from = from;
    }

    public Pattern getMessage() {
        return message;
    }

    public void setMessage(Pattern message) {
        this.message = message;
    }

    public String getCallCenterNo() {
        return callCenterNo;
    }

    public void setCallCenterNo(String callCenterNo) {
        this.callCenterNo = callCenterNo;
    }

    /**
     * Fetches a single trip from the provider using booking reference, passenger and departure
     * details, and signals failures through the two trip exceptions.
     */
    public abstract T fetchTripDetails(Context context, String pnr, String airlineCode, String firstName, String lastName, String email,
                           String departDate, String providerSite, final String departAirportCode) throws TripApiException, TripParseException;

    public abstract void updateTripDetails(Context context, T iTrip) throws TripApiException, TripParseException;

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getSegmentPattern() {
        return segmentPattern;
    }

    public void setSegmentPattern(String segmentPattern) {
        this.segmentPattern = segmentPattern;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, String> getBookingEmails() {
        return bookingEmails;
    }

    public void setBookingEmails(Map<String, String> bookingEmails) {
        this.bookingEmails = bookingEmails;
    }

    public String getBookingEmail() {
        return bookingEmail;
    }

    public void setBookingEmail(String bookingEmail) {
        this.bookingEmail = bookingEmail;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    /**
     * A provider counts as an airline whenever its airline code is non-empty.
     */
    public boolean isAirline() {
        return StringUtils.isNotEmpty(getAirlineCode());
    }

    public List<String> getMessagePatterns() {
        return messagePatterns;
    }

    public void setMessagePatterns(List<String> messagePatterns) {
        this.messagePatterns = messagePatterns;
    }

    public String getScraper() {
        return scraper;
    }

    public void setScraper(String scraper) {
        this.scraper = scraper;
    }

}
