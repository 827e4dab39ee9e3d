/*
 * Keeps a process-wide registry of message providers and airline records, built from a versioned
 * JSON document that init stores in private shared preferences, plus a name-to-code airline table
 * filled when the class loads. init(context, json) saves a newer document and then parses
 * whichever document is current, while init(context) reparses the stored one. loadProviders builds
 * fresh maps and swaps them in only after parsing finishes. The lookup methods first call
 * init(context) when their map is empty, so they work without an explicit init as long as a
 * document was stored earlier; some fall back to the shared generic flight or train provider.
 */
package com.jalrono.mypnrlib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.model.flight.AirlineProvider;
import com.jalrono.mypnrlib.model.flight.FlightCheckinField;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightProvider;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderFactory {

    /**
     * Keyed by each provider's website string; loadProviders replaces it as a whole and never
     * edits it in place.
     */
    private static Map<String, Provider<? extends TravelItinerary>> providers = new HashMap<String, Provider<? extends TravelItinerary>>();
    /**
     * Shared generic instances handed out by getProviderByAirlineCode, getProviderFromTrip and the
     * two getGeneric methods; loadProviders never puts them into the providers map.
     */
    private static FlightProvider flightProvider = new FlightProvider();
    private static TrainProvider trainProvider = new TrainProvider();
    /**
     * Keyed by airline code as read from JSON; it is replaced only when the document has an
     * airlines entry, so an update without one keeps the previous set.
     */
    private static Map<String, AirlineProvider> airlineProviders = new HashMap<String, AirlineProvider>();
    /**
     * Keyed by lower-case airline name; airlinesByCode is its inverse and is derived from it, so
     * it can only be filled after every name is in.
     */
    private static Map<String, String> airlinesByName = new HashMap<String, String>();
    private static Map<String, String> airlinesByCode = new HashMap<String, String>();

    /**
     * Set to true when init(context, json) stores a newer document; nothing in this class sets it
     * back to false.
     */
    public static Boolean versionChanged = false;

    static {
        // Static initializers run in textual order, so the maps above already exist when these
        // calls fill them.
        initStaticProviders();
        initAirlines();
    }

    private static void initStaticProviders() {
    }

    private static void initAirlines() {
        airlinesByName.put("aeroflot", "SU");
        airlinesByName.put("finnair", "AY");
        airlinesByName.put("british airways", "BA");
        airlinesByName.put("klm airlines", "KL");
        airlinesByName.put("klm", "KL");
        airlinesByName.put("norwegian air shuttle", "DY");
        airlinesByName.put("air france", "AF");
        airlinesByName.put("delta airlines", "DL");
        airlinesByName.put("vueling airlines", "VY");
        airlinesByName.put("singapore airlines", "SQ");
        airlinesByName.put("thai airways", "TG");
        airlinesByName.put("royal jordanian", "RJ");
        airlinesByName.put("srilankan", "UL");
        airlinesByName.put("air-india express", "IX");
        airlinesByName.put("ryanair", "FR");
        airlinesByName.put("american airlines", "AA");
        airlinesByName.put("emirates", "EK");
        airlinesByName.put("frontier airlines", "F9");
        airlinesByName.put("gulf air", "GF");
        airlinesByName.put("westjet", "WS");
        airlinesByName.put("air berlin", "AB");
        airlinesByName.put("qantas", "QF");
        airlinesByName.put("qatar airways", "QR");
        airlinesByName.put("etihad airways", "EY");
        airlinesByName.put("virgin atlantic", "VS");
        airlinesByName.put("aer lingus", "EI");
        airlinesByName.put("easyjet", "U2");
        airlinesByName.put("flybe", "BE");
        airlinesByName.put("eastern airways", "T3");
        airlinesByName.put("austrian airlines", "OS");
        airlinesByName.put("transavia.com", "HV");
        airlinesByName.put("jet2.com", "LS");
        airlinesByName.put("condor airlines", "DE");
        airlinesByName.put("tuifly", "X3");
        airlinesByName.put("binter canarias", "NT");
        airlinesByName.put("intersky", "3L");
        airlinesByName.put("germanwings", "4U");
        airlinesByName.put("air india", "AI");
        airlinesByName.put("germania", "ST");
        airlinesByName.put("asiana airlines", "OZ");
        airlinesByName.put("kuwait airways", "KU");
        airlinesByName.put("oman air", "WY");
        airlinesByName.put("air china", "CA");
        airlinesByName.put("cathay pacific", "CX");
        airlinesByName.put("malaysia airlines", "MH");
        airlinesByName.put("airasia x", "D7");
        airlinesByName.put("air southwest", "SZ");
        airlinesByName.put("air arabia", "G9");
        airlinesByName.put("jet airways", "9W");
        airlinesByName.put("jet konnect", "S2");
        airlinesByName.put("air astana", "KC");
        airlinesByName.put("indigo", "6E");
        airlinesByName.put("go air", "G8");
        airlinesByName.put("spicejet", "SG");
        airlinesByName.put("jazeera airways", "J9");
        airlinesByName.put("air asia", "AK");
        airlinesByName.put("mihin airlines", "MJ");
        airlinesByName.put("belair", "4T");
        airlinesByName.put("indonesia airasia", "QZ");
        airlinesByName.put("tiger airways", "TR");
        airlinesByName.put("silkair", "MI");
        airlinesByName.put("jetstar asia", "3K");
        airlinesByName.put("thai airasia", "FD");
        airlinesByName.put("air costa", "LB");
        airlinesByName.put("jetblue", "B6");
        airlinesByName.put("ventura airconnect", "V1");
        // Two names in this table share one code, so the reverse map keeps only one of them:
        // whichever the hash-map iteration reaches last.
        for (Map.Entry<String, String> entry : airlinesByName.entrySet()) {
            airlinesByCode.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Parses the required providers array into new Provider objects and swaps the whole map in at
     * the end, so a JSONException partway through leaves the previous providers untouched. A later
     * entry with the same website replaces an earlier one. Providers are swapped before the
     * airlines are read, so a failure in the airlines section leaves new providers alongside the
     * old airlines.
     */
    private static void loadProviders(JSONObject jObject) throws JSONException {
        Map<String, Provider<? extends TravelItinerary>> tempProviders = new HashMap<String, Provider<? extends TravelItinerary>>();
        JSONArray jProviders = jObject.getJSONArray("providers");
        for (int i = 0; i < jProviders.length(); i++) {
            JSONObject jProvider = jProviders.getJSONObject(i);
            Provider<? extends TravelItinerary> provider;
            // The type string is compared ignoring case: CUSTOM picks the class that ProviderEnum
            // registers for the website, TRAIN gives a TrainProvider, and any other value,
            // including an unknown one, gives a plain FlightProvider.
            if (Provider.ProviderType.CUSTOM.name().equalsIgnoreCase(jProvider.getString("type"))) {
                ProviderEnum providerEnum = ProviderEnum.getProvider(jProvider.getString("website"));
                try {
                    // Reflective creation needs an accessible no-argument constructor. If it
                    // fails, the entry becomes a FlightProvider, which this code does not mark as
                    // CUSTOM.
                    provider = providerEnum.getClazz().newInstance();
                    provider.setType(Provider.ProviderType.CUSTOM.name());
                } catch (InstantiationException e) {
                    provider = new FlightProvider();
                } catch (IllegalAccessException e) {
                    provider = new FlightProvider();
                }
            } else if (Provider.ProviderType.TRAIN.name().equalsIgnoreCase(jProvider.getString("type"))) {
                provider = new TrainProvider();
            } else {
                provider = new FlightProvider();
            }
            // name, website, fromPattern, messagePattern, segmentPattern and dateTimeFormat are
            // required: getString throws JSONException when one is absent, and that aborts the
            // whole load.
            provider.setName(jProvider.getString("name"));
            provider.setWebsite(jProvider.getString("website"));
            if (jProvider.has("airlineCode")) {
                provider.setAirlineCode(jProvider.getString("airlineCode"));
            }
            provider.setFromPattern(jProvider.getString("fromPattern"));
            provider.setMessagePattern(jProvider.getString("messagePattern"));
            provider.setSegmentPattern(jProvider.getString("segmentPattern"));
            provider.setDateTimeFormat(jProvider.getString("dateTimeFormat"));
            // An absent or malformed messagePatterns array is swallowed, so the provider gets an
            // empty list rather than null; elements read before a failure are kept.
            List<String> messagePatterns = new ArrayList<String>();
            try {
                JSONArray jarry = jProvider.getJSONArray("messagePatterns");
                if (jarry != null) {
                    for (int j = 0; j < jarry.length(); j++) {
                        messagePatterns
                                .add(jarry.getString(j));
                    }
                }
            } catch (Exception ignored) {

            }
            provider.setMessagePatterns(messagePatterns);

            // Each element must be an object with code and email. A non-object element or a
            // missing key ends the loop through the catch, and the pairs already added are kept.
            HashMap<String, String> bookingEmails = new HashMap<String, String>();
            try {
                JSONArray jarry = jProvider.getJSONArray("bookingEmails");
                if (jarry != null) {
                    for (int j = 0; j < jarry.length(); j++) {
                        JSONObject jObj = (JSONObject) jarry.get(j);
                        bookingEmails.put(jObj
                                .getString("code"), jObj.getString("email"));
                    }
                }
            } catch (Exception ignored) {
            }
            // bookingEmail is optional; when it is absent the setter is simply not called.
            try {
                provider.setBookingEmail(jProvider.getString("bookingEmail"));
            } catch (Exception ignored) {

            }
            provider.setBookingEmails(bookingEmails);
            
            // The from pattern is compiled once at load time. An invalid regular expression throws
            // PatternSyntaxException, which is not a JSONException, so it propagates out of init
            // and past the lazy-load catches.
            provider.setFrom(Pattern.compile(provider.getFromPattern()));

            tempProviders.put(provider.getWebsite(), provider);

        }
        providers = tempProviders;

        if (JsonValues.hasValue(jObject, "airlines")) {
            Map<String, AirlineProvider> tempAirlineProviders = new HashMap<String, AirlineProvider>();
            JSONArray jAirlines = jObject.getJSONArray("airlines");
            for (int i = 0; i < jAirlines.length(); i++) {
                JSONObject jAirline = jAirlines.getJSONObject(i);

                AirlineProvider airlineProvider = new AirlineProvider();
                // code, name, callCenterNo, onlineCheckinUrl and fields are required for each
                // airline; checkinFields is optional and gives an empty list when it is missing.
                airlineProvider.setCode(jAirline.getString("code"));

                airlineProvider.setName(jAirline.getString("name"));

                airlineProvider.setCallCenterNo(jAirline.getString("callCenterNo"));

                airlineProvider.setOnlineCheckinUrl(jAirline.getString("onlineCheckinUrl"));

                JSONArray jFields = jAirline.getJSONArray("fields");
                ArrayList<String> fields = new ArrayList<String>();
                for (int j = 0; j < jFields.length(); j++) {
                    fields.add(jFields.getString(j));
                }
                airlineProvider.setFields(fields);

                List<FlightCheckinField> checkinFields = new ArrayList<FlightCheckinField>();
                if (jAirline.has("checkinFields")) {
                    JSONArray jCheckinFields = jAirline.getJSONArray("checkinFields");
                    for (int j = 0; j < jCheckinFields.length(); j++) {
                        checkinFields.add(FlightCheckinField.parse(jCheckinFields.getJSONObject(j)));
                    }
                }
                airlineProvider.setCheckinFields(checkinFields);
                // The key is the code exactly as written in JSON. getAirlineProvider upper-cases
                // its argument before looking it up, so it finds only codes stored in upper case.
                tempAirlineProviders.put(airlineProvider.getCode(), airlineProvider);
            }
            airlineProviders = tempAirlineProviders;
        }
    }

    /**
     * Reparses the document last stored by init(context, json). With nothing stored it does
     * nothing and the maps stay as they were; a malformed stored string throws JSONException.
     */
    public static void init(Context context) throws JSONException {
        SharedPreferences mPrefs = context.getSharedPreferences(
                "jsonupdater", Context.MODE_PRIVATE);
        String storedProvidersJsonString = mPrefs.getString(
                "jsonProviders", "");

        if (StringUtils.isNotEmpty(storedProvidersJsonString)) {
            JSONObject jObject = new JSONObject(storedProvidersJsonString);
            loadProviders(jObject);
        }
    }

    /**
     * Stores jsonString only when its version field is greater than the stored currentVersion,
     * which defaults to 0. Otherwise it loads the stored document, or jsonString itself when
     * nothing is stored. For example, with version 5 stored, an incoming version 6 is saved and
     * flagged, while an incoming 5 leaves the stored version-5 text in force.
     */
    public static void init(Context context, String jsonString)
            throws JSONException {
        SharedPreferences mPrefs = context.getSharedPreferences(
                "jsonupdater", Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
        Long currentVersion = mPrefs
                .getLong("currentVersion", 0);

        JSONObject jObject = new JSONObject(jsonString);

        // Load Providers from JSON
        Long updatedVersion = jObject.getLong("version");
        if (updatedVersion > currentVersion) {
            Log.i("JsonUpdater", "Updated JSON to version: " + updatedVersion);

            mPrefsEditor.putString("jsonProviders", jsonString);
            mPrefsEditor.putLong("currentVersion",
                    updatedVersion);

            Log.i("JsonUpdater", "ProviderFactory reloaded with updated JSON");
            // commit writes the text and the version together and synchronously, so both are saved
            // before parsing starts, even if loadProviders then throws.
            mPrefsEditor.commit();
            versionChanged = true;
        } else {
            String storedProvidersJsonString = mPrefs.getString(
                    "jsonProviders", "");
            if (StringUtils.isNotEmpty(storedProvidersJsonString)) {
                jObject = new JSONObject(storedProvidersJsonString);
            }
        }
        loadProviders(jObject);
    }

    /**
     * Returns the first loaded provider whose airline code matches ignoring case, in hash-map
     * order, so with duplicates the choice is unspecified. Providers without an airline code never
     * match. When nothing matches it returns the shared generic flight provider, never null.
     * airlineCode itself must not be null.
     */
    public static Provider<FlightItinerary> getProviderByAirlineCode(Context context, String airlineCode) {
        // Loads lazily from the stored document; a parse failure is ignored and the search then
        // runs over the empty map.
        if (providers.isEmpty()) {
            try {
                init(context);
            } catch (JSONException ignored) {

            }
        }

        for (Map.Entry<String, Provider<? extends TravelItinerary>> entry : providers.entrySet()) {
            Provider<FlightItinerary> provider = (Provider<FlightItinerary>) entry.getValue();
            if (airlineCode.equalsIgnoreCase(provider.getAirlineCode())) {
                return provider;
            }
        }

        return flightProvider;
    }

    /**
     * Returns the first provider, in hash-map order, whose matchesFrom accepts the sender, or null
     * when none does or nothing could be loaded.
     */
    public static Provider<? extends TravelItinerary> getProviderByFrom(Context context, String from) {
        if (providers.isEmpty()) {
            try {
                init(context);
            } catch (JSONException ignored) {

            }
        }

        for (Map.Entry<String, Provider<? extends TravelItinerary>> entry : providers.entrySet()) {
            Provider<? extends TravelItinerary> provider = entry.getValue();
            if (provider.matchesFrom(from)) {
                return provider;
            }
        }

        return null;
    }

    public static List<Provider<FlightItinerary>> getAllFlightProviders(Context context) {
        if (providers.isEmpty()) {
            try {
                init(context);
            } catch (JSONException ignored) {

            }
        }

        List<Provider<FlightItinerary>> flightProviders = new ArrayList<Provider<FlightItinerary>>();
        for (Map.Entry<String, Provider<? extends TravelItinerary>> entry : providers.entrySet()) {
            Provider<? extends TravelItinerary> provider = entry.getValue();
            // An entry is kept only if it is a FlightProvider instance and its type string equals
            // FLIGHT ignoring case, so an instance whose type was set to CUSTOM is left out.
            if (provider instanceof FlightProvider && Provider.ProviderType.FLIGHT.name().equalsIgnoreCase(provider.getType())) {
                flightProviders.add((FlightProvider) provider);
            }
        }
        // Sorted by Provider's natural ordering. The list is new on each call, so callers may
        // change it without touching the registry.
        Collections.sort(flightProviders);
        return flightProviders;
    }

    public static List<Provider<? extends TravelItinerary>> getAllProviders(Context context) {
        if (providers.isEmpty()) {
            try {
                init(context);
            } catch (JSONException ignored) {

            }
        }

        List<Provider<? extends TravelItinerary>> allProviders = new ArrayList<Provider<? extends TravelItinerary>>();
        for (Map.Entry<String, Provider<? extends TravelItinerary>> entry : providers.entrySet()) {
            Provider<? extends TravelItinerary> provider = entry.getValue();
            allProviders.add(provider);
        }
        // Uses the same copy-then-sort approach over every provider, whatever its type.
        Collections.sort(allProviders);
        return allProviders;
    }


    public static List<AirlineProvider> getAllAirlines(Context context) {
        if (airlineProviders.isEmpty()) {
            try {
                init(context);
            } catch (JSONException ignored) {

            }
        }

        // This local list shadows the static field, which is why the loop names the field through
        // the class.
        List<AirlineProvider> airlineProviders = new ArrayList<AirlineProvider>();
        for (Map.Entry<String, AirlineProvider> entry : ProviderFactory.airlineProviders.entrySet()) {
            AirlineProvider provider = entry.getValue();
            airlineProviders.add(provider);
        }
        // Puts any airline named OTHER AIRLINE, in any case, after all others and orders the rest
        // by name, case-sensitively. Boolean.compare ranks false before true, so a normal left and
        // an OTHER right give -1 and the normal one comes first; two OTHER entries compare equal.
        Collections.sort(airlineProviders, new Comparator<AirlineProvider>() {
            public int compare(AirlineProvider left, AirlineProvider right) {
                boolean leftOther = left.getName().equalsIgnoreCase("OTHER AIRLINE");
                boolean rightOther = right.getName().equalsIgnoreCase("OTHER AIRLINE");
                return leftOther || rightOther ? Boolean.compare(leftOther, rightOther) : left.getName().compareTo(right.getName());
            }
        });
        return airlineProviders;
    }

    /**
     * Collects every provider whose matchesName accepts the name. It returns an empty list, never
     * null, when nothing matches or nothing loads.
     */
    public static List<Provider<? extends TravelItinerary>> getProvidersByName(Context context,
                                                                               String name) {
        List<Provider<? extends TravelItinerary>> matchProviders = new ArrayList<Provider<? extends TravelItinerary>>();
        if (providers.isEmpty()) {
            try {
                init(context);
            } catch (JSONException ignored) {
            }
        }
        for (Map.Entry<String, Provider<? extends TravelItinerary>> entry : providers
                .entrySet()) {
            Provider<? extends TravelItinerary> provider = entry.getValue();
            if (provider.matchesName(name)) {
                matchProviders.add(provider);
            }
        }

        return matchProviders;
    }

    /**
     * Exact, case-sensitive lookup on the website key used by loadProviders; returns null when the
     * site is unknown.
     */
    public static Provider<? extends TravelItinerary> getProviderBySite(
            Context context, String site) {
        if (providers.isEmpty()) {
            try {
                init(context);
            } catch (JSONException ignored) {
            }
        }
        return providers.get(site);
    }

    /**
     * Chooses only by the itinerary's runtime class and ignores both context and the loaded
     * registry, returning a shared generic instance; any other itinerary type, or null, gives
     * null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Provider<S>, S extends TravelItinerary> T getProviderFromTrip(
            Context context, S t) {
        if (t instanceof FlightItinerary) {
            return (T) flightProvider;
        } else if (t instanceof TrainItinerary) {
            return (T) trainProvider;
        }
        return null;
    }

    public static Provider<FlightItinerary> getGenericFlightProvider() {
        return flightProvider;
    }

    public static Provider<TrainItinerary> getGenericTrainProvider() {
        return trainProvider;
    }

    /**
     * Unlike getAirlineProvider, this loads lazily and matches the code ignoring case by scanning
     * every entry; it returns null when none matches.
     */
    public static AirlineProvider getAirlineByCode(Context context, String code) {
        if (airlineProviders.isEmpty()) {
            try {
                init(context);
            } catch (JSONException ignored) {

            }
        }

        for (Map.Entry<String, AirlineProvider> entry : airlineProviders.entrySet()) {
            AirlineProvider provider = entry.getValue();
            if (provider != null && provider.getCode().equalsIgnoreCase(code)) {
                return provider;
            }
        }

        return null;
    }

    /**
     * Looks up the table by exact code, so the code must be in the case stored. It returns the
     * name in lower case as stored, or null.
     */
    public static String getAirlineNameFromCode(String airlineCode) {
        if (airlinesByCode.isEmpty()) {
            initAirlines();
        }
        return airlinesByCode.get(airlineCode);
    }

    /**
     * airlineName must not be null. It is lower-cased with the English locale so the match does
     * not depend on the device locale.
     */
    public static String getAirlineCodeFromName(String airlineName) {
        if (airlinesByName.isEmpty()) {
            initAirlines();
        }
        String airlineCode = airlinesByName.get(airlineName.toLowerCase(Locale.ENGLISH));
        if (StringUtils.isEmpty(airlineCode)) {
            // Fall back to the first known name within an edit distance of one
            for (Map.Entry<String, String> entry : airlinesByName.entrySet()) {
                // A distance below 2 means the names are equal or differ by one insertion,
                // deletion or substitution, so a name with one letter missing or mistyped still
                // resolves. When several keys qualify, the first in hash-map order wins; if none
                // does, the method returns null.
                if (StringUtils.levenshteinDistance(entry.getKey(), airlineName.toLowerCase(Locale.ENGLISH)) < 2) {
                    airlineCode = entry.getValue();
                    break;
                }
            }
        }
        return airlineCode;
    }

    /**
     * Direct map lookup after upper-casing the code. It does not trigger loading, so it returns
     * null until some init or lazy lookup has filled the airline map, and it returns null for a
     * null code.
     */
    public static AirlineProvider getAirlineProvider(String code) {
        if (code != null) {
            code = code.toUpperCase(Locale.ENGLISH);
        }
        return airlineProviders.get(code);
    }
}
