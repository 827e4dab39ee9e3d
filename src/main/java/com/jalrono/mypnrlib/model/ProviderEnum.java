/*
 * Binds each supported provider code and website to the Provider subclass that handles it. The
 * OTHER and MMT entries both map to the generic FlightProvider. getProvider resolves a website
 * string back to its entry.
 */
package com.jalrono.mypnrlib.model;

import com.jalrono.mypnrlib.model.flight.AirIndiaFlightProvider;
import com.jalrono.mypnrlib.model.flight.FlightProvider;
import com.jalrono.mypnrlib.model.flight.MalaysianAirlinesFlightProvider;

/**
 * Enum of Providers supported by the Framework
 */
public enum ProviderEnum {

    IRCTC("IRCTC", "irctc.co.in", TrainProvider.class),

    // Air India
    AIRINDIA("AI", "airindia.in", AirIndiaFlightProvider.class),

    // Malaysian Airline
    MALAYSIAN("MH", "malaysiaairlines.com", MalaysianAirlinesFlightProvider.class),

    // Other FlightProvider
    OTHER("OTHER", "OTHER WEBSITE", FlightProvider.class),

    MMT("MMT", "makemytrip.com", FlightProvider.class);

    private ProviderEnum(String code, String website, Class<? extends Provider<? extends TravelItinerary>> clazz) {
        setCode(code);
        setWebsite(website);
        setClazz(clazz);
    }

    private String code;

    private String website;

    private Class<? extends Provider<? extends TravelItinerary>> clazz;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Exact, case-sensitive comparison: "airindia.in" gives AIRINDIA, but "AirIndia.in" or null
     * gives null.
     */
    public static ProviderEnum getProvider(String website) {
        for (ProviderEnum provider : ProviderEnum.values()) {
            if (provider.getWebsite().equals(website)) {
                return provider;
            }
        }
        return null;
    }

    public Class<? extends Provider<? extends TravelItinerary>> getClazz() {
        return clazz;
    }

    public void setClazz(Class<? extends Provider<? extends TravelItinerary>> clazz) {
        this.clazz = clazz;
    }
}
