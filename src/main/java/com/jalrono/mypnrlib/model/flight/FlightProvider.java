/*
 * Turns a booking SMS into flight itineraries and sends live trip lookups and status updates to
 * FlightPNRStatusHelper. parseSMS flattens the text and matches the message pattern. It then runs
 * the segment pattern over the captured segments text and builds each segment through
 * parseSegment, which calls fixYearFromDate for dates that have no year. A PNR captured for the
 * whole message gives one itinerary; otherwise segments are grouped by their own PNR into one
 * itinerary each. If the message pattern misses, or any step throws, parseSMSFallback looks for a
 * bare 5–6 character code and builds a minimal itinerary from it.
 */
package com.jalrono.mypnrlib.model.flight;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.http.FlightPNRStatusHelper;
import com.jalrono.mypnrlib.model.Provider;
import com.jalrono.mypnrlib.model.ProviderEnum;
import com.jalrono.mypnrlib.model.ProviderFactory;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.TripSMS;
import com.jalrono.util.scraper.Match;
import com.jalrono.util.scraper.MatchIterator;
import com.jalrono.util.scraper.Pattern;
import com.jalrono.util.scraper.Regexp;
import com.jalrono.util.scraper.SourceText;
import com.jalrono.util.scraper.TextProcessor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses with the patterns returned by getMessagePattern, getSegmentPattern and getDateTimeFormat,
 * so the same flow serves any provider that returns those.
 */
public class FlightProvider extends Provider<FlightItinerary>{

    /**
     * Case-insensitive; captures a run of 5 or 6 letters or digits that has a non-alphanumeric
     * character on each side, so in "PNR ABC123 ok" it captures ABC123, while a 7-character run or
     * a code at the very start or end of the text is not captured.
     */
    public static final String fallbackPattern = "(?i)[^0-9A-Z](?{pnr}[0-9A-Z]{5,6})[^0-9A-Z](?{end})";



    public FlightProvider(){
        super();
        // Tags the provider with the FLIGHT type name.
        setType(ProviderType.FLIGHT.name());
    }


    /**
     * Last-resort parse: returns null when no code-like token is found, otherwise an itinerary
     * holding only the PNR, the SMS metadata and the generic website.
     */
    public static FlightItinerary parseSMSFallback(TripSMS tripSMS){
        FlightItinerary trip = null;
        String tempSms = tripSMS.getSms().replaceAll("\n", " ");
        SourceText s = new SourceText(tempSms);
        s.addProcessor(new TextProcessor());
        Regexp re = new Regexp(fallbackPattern);
        // Only the first token that matches is used as the PNR.
        Match m = re.matcher(s).next();
        if(m != null && m.hasGroup("pnr")){
            trip = new FlightItinerary();
            trip.setPnr(m.group("pnr").toString().trim());
            trip.setBookingWebsite(ProviderEnum.OTHER.getWebsite());
            trip.setSmsDate(tripSMS.getSmsTime());
            trip.setSmsSender(tripSMS.getSmsSender());
            trip.setSmsText(tripSMS.getSms());
            // Marks the itinerary as built by the fallback rather than by a full parse.
            trip.setFailureCount(trip.getFailureCount() + 1);
            // The lists are empty but not null.
            trip.setPassengers(new ArrayList<FlightPax>());
            trip.setSegments(new ArrayList<FlightSegment>());
        }
        return trip;
    }


    /**
     * Returns an empty list when neither the message pattern nor the fallback finds anything;
     * exceptions are logged and never leave this method.
     */
    @Override
    public List<FlightItinerary> parseSMS(String sms, String smsSender, long smsTime){
        List<FlightItinerary> retVal = new ArrayList<FlightItinerary>();
        try{
            Pattern p = new Regexp(getMessagePattern());
            Pattern sP = new Regexp(getSegmentPattern());
            // English locale so that English month or day names parse whatever the device locale
            // is.
            SimpleDateFormat dtFormat = new SimpleDateFormat(getDateTimeFormat(), Locale.ENGLISH);
            String tempSms = sms.replaceAll("\n", " ");
            SourceText s = new SourceText(tempSms);
            s.addProcessor(new TextProcessor());
            Match m = p.matcher(s).next();
            FlightItinerary currentTrip = null;
            if(m != null){
                // A PNR group at message level means every segment belongs to that one booking.
                if(m.group("pnr") != null){
                    currentTrip = new FlightItinerary();
                    currentTrip.setBookingWebsite(getWebsite());
                    currentTrip.setPnr(m.group("pnr").toString());
                    currentTrip.setSmsDate(new Date(smsTime));
                    currentTrip.setSmsSender(smsSender);
                    currentTrip.setSmsText(sms);
                    currentTrip.setPassengers(new ArrayList<FlightPax>());
                    MatchIterator sPs = sP.matcher(m.group("segments"));
                    Collection<FlightSegment> segments = new ArrayList<FlightSegment>();
                    Match ms = sPs.next();
                    while (ms != null) {
                        FlightSegment tSegment = parseSegment(dtFormat, ms, new Date(smsTime));
                        tSegment.setFlightItinerary(currentTrip);
                        segments.add(tSegment);
                        ms = sPs.next();
                    }
                    // Throwing here sends control to the catch block, which logs the SMS and tries
                    // the fallback parse instead.
                    if(segments.isEmpty()){
                        throw new TripParseException("Could not parse segments from flight trip!", null);
                    }
                    currentTrip.setSegments(segments);
                    // An itinerary whose getCurrentTripSegment returns null is dropped, and
                    // nothing is added to the result for this SMS.
                    if (currentTrip.getCurrentTripSegment() == null) {
                        currentTrip = null;
                    }
                }
                else{
                    // No message-level PNR: each segment carries its own, and tripMap groups
                    // segments with the same PNR into one itinerary while retVal keeps them in
                    // first-seen order.
                    Map<String, FlightItinerary> tripMap = new HashMap<String, FlightItinerary>();
                    MatchIterator sPs = sP.matcher(m.group("segments"));
                    FlightItinerary tempTrip = null;
                    Match ms = sPs.next();
                    while (ms != null) {
                        FlightSegment tSegment = parseSegment(dtFormat, ms,new Date(smsTime));
                        // A segment without its own PNR group is parsed but belongs to no
                        // itinerary, so it is discarded.
                        if(ms.group("pnr") != null){
                            String tPnr = ms.group("pnr").toString();
                            if(!tripMap.containsKey(tPnr)){
                                tempTrip = new FlightItinerary();
                                tempTrip.setBookingWebsite(getWebsite());
                                tempTrip.setSmsDate(new Date(smsTime));
                                tempTrip.setSmsSender(smsSender);
                                tempTrip.setSmsText(sms);
                                tempTrip.setPassengers(new ArrayList<FlightPax>());
                                tempTrip.setPnr(tPnr);
                                List<FlightSegment> segments = new ArrayList<FlightSegment>();
                                segments.add(tSegment);
                                Collections.sort(segments);
                                tempTrip.setSegments(segments);
                                retVal.add(tempTrip);
                                tripMap.put(tPnr, tempTrip);
                            }
                            else{
                                // Later segments of a PNR already seen are appended to that
                                // itinerary's existing list.
                                tripMap.get(tPnr).getSegments().add(tSegment);
                            }
                        }
                        ms = sPs.next();
                    }
                }
            }
            else{
                // The message pattern did not match, so only the fallback result (if any) is
                // returned.
                FlightItinerary flightItinerary = doFallbackParsing(sms, smsTime, smsSender);
                if(flightItinerary != null){
                    retVal.add(flightItinerary);
                    return retVal;
                }
            }

            if (currentTrip != null) {
                retVal.add(currentTrip);
            }

        }catch (Exception e){
            // Attaches the SMS context as Crashlytics keys before reporting the exception as a
            // silent, non-fatal one.
            Crashlytics.setString("type", TravelItinerary.TripType.FLIGHT.toString());
            Crashlytics.setString("smsTxt", sms);
            Crashlytics.setString("smsSender", smsSender);
            Crashlytics.setString("smsTime", new Date(smsTime).toString());

            Crashlytics.setString("userEmail", CommonUtils.getPrimaryGoogleAccount(MyPNR.getInstance().getAppContext()));

            Crashlytics.setBool("SILENT_EXCEPTION", true);
            Crashlytics.logException(e);
            // Any trips already added to retVal in the per-segment branch stay in the list, and
            // the fallback trip is appended after them.
            FlightItinerary trip = doFallbackParsing(sms, smsTime, smsSender);
            if(trip != null){
                retVal.add(trip);
            }
        }
        return retVal;
    }

    private FlightItinerary doFallbackParsing(String sms, long smsTime, String smsSender) {
        TripSMS tripSMS = new TripSMS(sms, new Date(smsTime), smsSender);
        return FlightProvider.parseSMSFallback(tripSMS);
    }

    /**
     * Builds one segment from a segment match; a missing departDate or departTime group throws a
     * NullPointerException, which the catch in parseSMS handles.
     */
    private FlightSegment parseSegment(SimpleDateFormat dtFormat, Match m, Date smsTime){
        Date departDate = null;
        Date arriveDate = null;
        FlightSegment tSegment = new FlightSegment();
        if(m.group("origin") != null){
            tSegment.setOrigin(m.group("origin").toString());
        }
        if(m.group("destination") != null){
            tSegment.setDestination(m.group("destination").toString());
        }
        if(m.group("airline") != null){
            String airline = m.group("airline").toString().trim();
            // A two-character value is taken as the airline code itself; anything longer is looked
            // up as an airline name.
            if(airline.length() == 2){
                tSegment.setAirlineCode(airline);
            }
            else{
                airline = ProviderFactory.getAirlineCodeFromName(airline);
                if(StringUtils.isNotEmpty(airline)){
                    tSegment.setAirlineCode(airline.toUpperCase(Locale.ENGLISH));
                }
            }

            // The display name comes from the airline provider if one is registered, else from the
            // code-to-name lookup with its words capitalised, else the bare code.
            AirlineProvider aProvider = ProviderFactory.getAirlineProvider(tSegment.getAirlineCode());
            if(aProvider != null){
                tSegment.setAirlineName(aProvider.getName());
            }
            else{
                airline = ProviderFactory.getAirlineNameFromCode(tSegment.getAirlineCode());
                if(StringUtils.isEmpty(airline)){
                    tSegment.setAirlineName(tSegment.getAirlineCode());
                }
                else{
                    tSegment.setAirlineName(StringUtils.capitalizeTokens(airline, " "));
                }
            }
        }

        if(m.group("flightNo") != null){
            String fNoStr = m.group("flightNo").toString();
            // A purely numeric value is the flight number; otherwise the first two characters are
            // tried as an airline code.
            try{
                Integer.parseInt(fNoStr);
                tSegment.setFlightNumber(fNoStr);
            }
            catch (NumberFormatException e){
                try{
                    // For "AI 302", parseInt of the whole string fails, "302" parses, so the
                    // flight number becomes 302 and the airline code becomes AI; if the rest is
                    // not numeric either, no flight number is set.
                    Integer.parseInt(fNoStr.trim().substring(2).trim());
                    tSegment.setFlightNumber(fNoStr.trim().substring(2).trim());
                    tSegment.setAirlineCode(fNoStr.trim().substring(0, 2).trim());
                }
                catch(NumberFormatException ignored){}
            }
        }
        try {
            // Date and time groups are joined with a space so they fit getDateTimeFormat as a
            // single string.
            departDate = dtFormat.parse(m.group("departDate").toString() + " " + m.group("departTime").toString());
            departDate = fixYearFromDate(departDate, smsTime);
            tSegment.setScheduledDeparture(departDate);
            String arrivalTimeStr = null;
            if (m.group("arriveTime") != null) {
                arrivalTimeStr = m.group("arriveTime").toString();
            }
            if (arrivalTimeStr != null) {
                // The arrival is parsed against the departure date, because the segment pattern
                // supplies only an arrival time.
                arriveDate = dtFormat.parse(m.group("departDate").toString() + " " + m.group("arriveTime").toString());
                arriveDate = fixYearFromDate(arriveDate, smsTime);
                // an arrival earlier than the departure lands on the next day
                if (arriveDate.before(departDate)) {
                    // A departure at 23:30 on the 14th with an arrival at 01:15 first gives 01:15
                    // on the 14th, which is before the departure, so the day is set to 15.
                    arriveDate = DateUtils.withDayOfMonth
                            (arriveDate, Integer.valueOf(DateUtils
                                    .getDayOfMonth(departDate)) + 1);
                }
                tSegment.setScheduledArrival(arriveDate);
            }
        } catch (ParseException e) {
            // On a parse failure the segment is still returned, without a scheduled departure or
            // arrival.
            e.printStackTrace();
        }
        return tSegment;
    }


    @Override
    public FlightItinerary fetchTripDetails(Context context, String pnr, String airlineCode, String firstName, String lastName, String email, String departDate, String providerSite, String departAirportCode) throws TripApiException, TripParseException {
         // Live lookups go straight to the shared status helper; subclasses override this for
         // provider-specific sites.
         return FlightPNRStatusHelper.getTripDetail(context, pnr, airlineCode,
                firstName, lastName, email, departDate, providerSite, departAirportCode);
    }

    @Override
    public void updateTripDetails(Context context, FlightItinerary itinerary) throws TripApiException, TripParseException {
        FlightPNRStatusHelper.updateFlightStatus(itinerary);
    }


    // dates parsed without a year come out as 1970; move them to the SMS year, or the next one if the month has passed
    private Date fixYearFromDate(Date departDate, Date smsTime) {
        // For an SMS in November and a departure parsed as February 1970, the SMS month 11 is
        // greater than 2, so the departure is moved to the year after the SMS.
        if(DateUtils.getYear(departDate).equalsIgnoreCase("1970")){
            Integer smsYear = Integer.valueOf(DateUtils.getYear(smsTime));
            Integer smsMonth = Integer.valueOf(DateUtils.getMonth(smsTime));
            Integer dMonth = Integer.valueOf(DateUtils.getMonth(departDate));
            if(smsMonth <= dMonth){
                departDate = DateUtils.withYear(departDate, smsYear);
            }
            else{
                departDate = DateUtils.withYear(departDate, smsYear + 1);
            }
        }
        return departDate;
    }

    @Override
    public String toString() {
        return getWebsite();
    }

    /**
     * Providers sort alphabetically by name.
     */
    @Override
    public int compareTo(Provider<? extends TravelItinerary> another) {
        return getName().compareTo(another.getName());
    }
}
