/*
 * Train implementation of Provider. It turns a booking text message into train itineraries by
 * running the configured message patterns through the scraper library, and falls back to a pattern
 * that picks out only a ten-digit PNR. Fetching and refreshing trip details is delegated to
 * TrainPNRStatusHelper. Parse failures are reported to Crashlytics as silent exceptions rather
 * than thrown, so callers see an empty or fallback result. Providers compare by name.
 */
package com.jalrono.mypnrlib.model;

import android.annotation.SuppressLint;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.http.TrainPNRStatusHelper;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.jalrono.util.scraper.Regexp;
import com.jalrono.util.scraper.ScrapeResult;
import com.jalrono.util.scraper.ScraperFilter;
import com.jalrono.util.scraper.ScraperInput;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class TrainProvider extends Provider<TrainItinerary> {

    /**
     * The two day formats accepted: numeric month with a four-digit year, and abbreviated month
     * with a two-digit year. parseSMS tries them in that order.
     */
    public static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm";
    public static final String DATE_TIME_FORMAT_NEW = "dd-MMM-yy HH:mm";
    /**
     * Shared formatters used only to test which format a date string has; the real parse goes
     * through DateUtils.parseDateStrict.
     */
    public static final SimpleDateFormat sdfSMS = new SimpleDateFormat(
            DATE_TIME_FORMAT);
    public static final SimpleDateFormat sdfSMSNew = new SimpleDateFormat(
            DATE_TIME_FORMAT_NEW);
    /**
     * Needs ten digits with a punctuation or whitespace character on each side; the group marked
     * pnr is what the scrape result exposes under that key.
     */
    public static final String fallbackPattern = "(?i)[\\p{P}\\s](?{pnr}[0-9]{10})[\\p{P}\\s](?{end})";


    /**
     * Type TRAIN and a fixed name and website are set here, so every instance starts with the same
     * identity until loadProviders overwrites the name and website.
     */
    public TrainProvider() {
        setType(Provider.ProviderType.TRAIN.name());
        setName("IRCTC");
        setWebsite("irctc.co.in");
    }

    /**
     * Newlines become spaces before scraping, so a PNR next to a line break still has whitespace
     * around it. Returns null when no PNR is found; otherwise returns an itinerary holding only
     * the PNR, the website, the message details and an empty passenger list, with no train, date
     * or stations.
     */
    public static TrainItinerary parseSMSFallback(TripSMS smsObject) {
        TrainItinerary itinerary = null;

        ScraperInput in = new ScraperInput(smsObject.getSms().replaceAll("\n", " "));
        in.addFilter(new ScraperFilter());
        ScrapeResult ptd = new Regexp(fallbackPattern).scrape(in).getResult();
        if (ptd != null && ptd.has("pnr")) {
            itinerary = new TrainItinerary();
            itinerary.setBookingWebsite(ProviderEnum.IRCTC.getWebsite());
            itinerary.setPnr(ptd.get("pnr").toString().trim());
            itinerary.setSmsDate(smsObject.getSmsTime());
            itinerary.setSmsSender(smsObject.getSmsSender());
            itinerary.setSmsText(smsObject.getSms());
            itinerary.setPassengers(new ArrayList<TrainPax>());
        }

        return itinerary;
    }

    /**
     * Patterns are tried in order, and the first that matches makes the itinerary. The PNR-only
     * fallback is tried once the last pattern has missed too.
     */
    @Override
    @Deprecated
    public List<TrainItinerary> parseSMS(String smsText, String sender,
                                         long smsTime) {
        List<TrainItinerary> itineraries = new ArrayList<TrainItinerary>();

        try {
            ScraperInput in = new ScraperInput(smsText.replaceAll("\n", " "));
            in.addFilter(new ScraperFilter());
            // The first pattern whose scrape returns a result decides the itinerary. With an empty
            // pattern list nothing is tried, and the method returns an empty list without using
            // the fallback.
            for (String messagePattern : getMessagePatterns()) {
                ScrapeResult ptd = new Regexp(messagePattern).scrape(in).getResult();
                if (ptd != null) {
                    TrainItinerary itinerary = new TrainItinerary();
                    itinerary.setBookingWebsite(ProviderEnum.IRCTC.getWebsite());
                    itinerary.setSmsDate(new Date(smsTime));
                    itinerary.setSmsSender(sender);
                    itinerary.setSmsText(smsText);
                    // pnr, train, doj, time, class, org, dst, pax and seat must all be captured: a
                    // missing one gives a NullPointerException, which the outer catch reports
                    // before trying the fallback. date, brd and fare are optional.
                    itinerary.setPnr(ptd.get("pnr").toString().trim());
                    itinerary.setTrainNumber(ptd.get("train").toString().trim());
                    String dateString = ptd.get("doj").toString().trim();
                    String dateTimeFormat = DATE_TIME_FORMAT;
                    try {
                        // A date capture, when present, overrides doj. The string is tested with
                        // midnight appended against the numeric-month format first; if that fails,
                        // the abbreviated-month format is tried and chosen, and if both fail the
                        // ParseException skips to the midnight retry below.
                        dateString = ptd.get("date") != null ? ptd.get("date").toString().trim() : dateString;
                        try {
                            sdfSMS.parse(dateString + " 00:00");
                        } catch (ParseException e) {
                            sdfSMSNew.parse(dateString + " 00:00");
                            dateTimeFormat = DATE_TIME_FORMAT_NEW;
                        }
                        itinerary.setScheduledBoardTime(DateUtils.parseDateStrict(
                                dateString + " " + ptd.get("time").toString().trim(), dateTimeFormat, "Asia/Kolkata"));

                    } catch (ParseException e) {
                        // Reached when the format tests or the date-plus-time parse fail. The
                        // board time falls back to midnight of that day in the Asia/Kolkata zone;
                        // if even that fails, the error is logged silently and the board time
                        // stays unset.
                        try {
                            itinerary
                                    .setScheduledBoardTime(DateUtils.parseDateStrict(dateString
                                            + " " + "00:00", dateTimeFormat, "Asia/Kolkata"));
                        } catch (ParseException e1) {
                            Crashlytics.setString("type", TravelItinerary.TripType.TRAIN
                                    .toString());
                            Crashlytics.setString("smsTxt", itinerary.getSmsText());
                            Crashlytics.setString("smsSender", itinerary.getSmsSender());
                            Crashlytics.setString("smsTime", itinerary.getSmsDate().toString());
                            Crashlytics.setString("userEmail", CommonUtils.getPrimaryGoogleAccount(MyPNR.getInstance().getAppContext()));
                            Crashlytics.setBool("SILENT_EXCEPTION", true);
                            Crashlytics.logException(e);
                        }
                    }
                    itinerary.setFareClass(ptd.get("class").toString().trim());
                    String src = ptd.get("org").toString().trim();
                    // The boarding station defaults to the origin when there is no separate brd
                    // capture.
                    itinerary.setBoardingStationName(ptd.get("brd") != null ? ptd.get("brd")
                            .toString().trim() : src);
                    itinerary.setDeboardingStationName(ptd.get("dst").toString().trim());
                    String pax = ptd.get("pax").toString().trim();
                    // pax is a lead name, optionally followed by a plus and the number of
                    // companions. For example, text ending in +2 gives 2 + 1 = 3 passengers; no
                    // plus means 1, and a non-number after the plus keeps 1.
                    int count = 1;
                    if (pax.contains("+")) {
                        String[] paxCount = pax.split("\\+");
                        try {
                            count = Integer.parseInt(paxCount[1]);
                            count += 1;
                        } catch (NumberFormatException nfe) {
                        }
                    }

                    String seats = StringUtils.collapseWhitespace(ptd.get("seat").toString().trim());
                    try {
                        // Seats are split into count passengers by TrainPax, the first of whom
                        // takes the whole raw pax text as name, and each is linked back to the
                        // itinerary. Any failure here is swallowed, and the itinerary is still
                        // added.
                        List<TrainPax> paxList = TrainPax.parsePassengers(seats, count);
                        if (paxList != null && !paxList.isEmpty()) {
                            paxList.get(0).setName(pax);
                        }
                        itinerary.setPassengers(paxList);
                        for (TrainPax psg : paxList) {
                            psg.setTrainItinerary(itinerary);
                        }
                    } catch (Exception e) {
                    }

                    if (ptd.get("fare") != null) {
                        try {
                            // A fare that is not a whole number is printed and skipped, and the
                            // itinerary is still returned.
                            itinerary.setFare(Integer.parseInt(ptd.get("fare").toString().trim()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // The break below means a message yields at most one itinerary.
                    itineraries.add(itinerary);
                    break;
                } else if (messagePattern.equals(getMessagePatterns().get(getMessagePatterns().size() - 1))) {
                    // Try fallback
                    TrainItinerary fallbackItinerary = parseSMSFallback(smsText, smsTime, sender);
                    // The fallback runs only when the last pattern in the list misses, found by
                    // comparing the pattern string with that last entry.
                    if (fallbackItinerary != null) {
                        itineraries.add(fallbackItinerary);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any runtime failure while reading captures lands here. The message context is
            // attached to Crashlytics and the exception is logged as silent, then the PNR-only
            // fallback gives the message a last chance.
            Crashlytics.setString("type", TravelItinerary.TripType.TRAIN
                    .toString());
            Crashlytics.setString("smsTxt", smsText);
            Crashlytics.setString("smsSender", sender);
            Crashlytics.setString("smsTime", new Date(smsTime).toString());
            Crashlytics.setString("userEmail", CommonUtils.getPrimaryGoogleAccount(MyPNR.getInstance().getAppContext()));
            Crashlytics.setBool("SILENT_EXCEPTION", true);
            Crashlytics.logException(e);
            // Try fallback
            TrainItinerary trainItinerary = parseSMSFallback(smsText, smsTime, sender);
            if (trainItinerary != null) {
                itineraries.add(trainItinerary);
            }
        }

        return itineraries;
    }

    /**
     * Wraps the raw fields in a TripSMS so that both fallback entry points share one
     * implementation.
     */
    private TrainItinerary parseSMSFallback(String smsText, long smsTime, String sender) {
        TripSMS smsObject = new TripSMS(smsText, new Date(smsTime), sender);
        return parseSMSFallback(smsObject);
    }

    @Override
    public TrainItinerary fetchTripDetails(Context context, String pnrNo,
                                           String from, String to, String dateStr, String trainNo, String origPnr, String mobileNo, String emailId) throws TripApiException, TripParseException {
        // Only context and pnrNo are used; the route, date, train and contact arguments are
        // ignored.
        return TrainPNRStatusHelper.getTripDetail(context, pnrNo);
    }

    @Override
    public void updateTripDetails(Context context, TrainItinerary itinerary)
            throws TripApiException, TripParseException {
        TrainPNRStatusHelper.updateTripDetail(context, itinerary);

    }

    @Override
    public int compareTo(Provider<? extends TravelItinerary> another) {
        // Orders by name, case-sensitively, against a provider of any type; this is the ordering
        // ProviderFactory's sorts use when they compare a train provider.
        return this.getName().compareTo(another.getName());
    }
}
