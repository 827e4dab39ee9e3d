/*
 * Holds the live delay, in minutes, reported for one station on a train's route. It is applied to
 * a TrainItinerary only when that station is the trip's boarding station. isDelayed and
 * hasDelayChanged test the status against the trip, and updateTripDelay writes the shifted board
 * and deboard times back to it.
 */
package com.jalrono.mypnrlib.model;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.io.Serializable;

public class UpcomingStationStatus implements Serializable {

    private static final long serialVersionUID = -8204392903032674076L;

    private String stationCode;
    
    private int delayInArrival;
    
    private int delayInDeparture;
    
    public String getStationCode() {
        return stationCode;
    }

    public void setStationCode(String stationCode) {
        this.stationCode = stationCode;
    }

    public int getDelayInArrival() {
        return delayInArrival;
    }

    public void setDelayInArrival(int delayInArrival) {
        this.delayInArrival = delayInArrival;
    }

    public int getDelayInDeparture() {
        return delayInDeparture;
    }

    public void setDelayInDeparture(int delayInDeparture) {
        this.delayInDeparture = delayInDeparture;
    }

    /**
     * Station codes are compared ignoring case. stationCode must be set, because it is
     * dereferenced.
     */
    public boolean isDelayed(String boardingStnCode) {
        return getStationCode().equalsIgnoreCase(boardingStnCode) && getDelayInDeparture() > 0;
    }
    
    public void updateTripDelay(TrainItinerary trip) {
        if (getStationCode().equalsIgnoreCase(trip.getBoardingStationCode())) {

            // Board time is recomputed from the scheduled journey date on each call, so repeated
            // calls do not stack delays. For example, a 10:00 journey with a 25-minute delay
            // boards at 10:25.
            trip.setBoardTime(DateUtils.addMinutes(trip.getJourneyDate(), getDelayInDeparture()));
            if(trip.getScheduledDeboardTime() != null) {                
                trip.setDeboardTime(DateUtils.addMinutes(trip.getScheduledDeboardTime(), getDelayInArrival()));
            }
        }
    }
    
    /**
     * Compares the reported departure delay with the minutes between the journey date and the
     * stored board time. With a board time of 10:25 for a 10:00 journey the stored delay is 25, so
     * a report of 30 counts as changed.
     */
    public boolean hasDelayChanged(TrainItinerary trip) {
        return (getStationCode().equalsIgnoreCase(trip.getBoardingStationCode())
                && getDelayInDeparture() != DateUtils.minutesBetween(trip.getJourneyDate(), trip.getBoardTime()));
    }
}
