/*
 * Holds an airline's name and code together with the flights listed under it. Every class here is
 * Serializable, so the whole graph can be stored or passed as one object. Each FlightDetail keeps
 * its aircraft, departure and arrival airports, terminals and times, plus a reference back to its
 * AirlineDetail. Nothing here keeps that reference and the airline's list in step, so whoever
 * builds the graph sets both sides.
 */
package com.jalrono.mypnrlib.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AirlineDetail implements Serializable {

    public static class FlightDetail implements Serializable {

        private String aircraftName;
        private AirportDetail arriveAirportDetail;
        private AirportDetail departAirportDetail;
        /**
         * Stored as an int, so leading zeros or letters in a flight number are not kept; "0012"
         * would read back as 12.
         */
        private int flightNumber;
        private String arriveTerminal;
        private String departTerminal;
        /**
         * Date is mutable and kept by reference, so changing the Date passed in, or the one
         * returned later, changes this flight's time too.
         */
        private Date arriveTime;
        private Date departTime;
        /**
         * Back reference to the owning airline; Java serialization writes that airline only once
         * even though its list also points at this flight.
         */
        private AirlineDetail airlineDetail;

        public String getAircraftName() {
            return aircraftName;
        }

        public void setAircraftName(String aircraftName) {
            this.aircraftName = aircraftName;
        }

        public AirportDetail getArriveAirportDetail() {
            return arriveAirportDetail;
        }

        public void setArriveAirportDetail(AirportDetail arriveAirportDetail) {
            this.arriveAirportDetail = arriveAirportDetail;
        }

        public AirportDetail getDepartAirportDetail() {
            return departAirportDetail;
        }

        public void setDepartAirportDetail(AirportDetail departAirportDetail) {
            this.departAirportDetail = departAirportDetail;
        }

        public AirlineDetail getAirlineDetail() {
            return airlineDetail;
        }

        public void setAirlineDetail(AirlineDetail airlineDetail) {
            this.airlineDetail = airlineDetail;
        }

        public void setFlightNumber(int flightNumber) {
            this.flightNumber = flightNumber;
        }

        public int getFlightNumber() {
            return flightNumber;
        }

        public void setArriveTime(Date arriveTime) {
            this.arriveTime = arriveTime;
        }

        public Date getArriveTime() {
            return arriveTime;
        }

        public void setDepartTime(Date departTime) {
            this.departTime = departTime;
        }

        public Date getDepartTime() {
            return departTime;
        }

        public String getArriveTerminal() {
            return arriveTerminal;
        }

        public void setArriveTerminal(String arriveTerminal) {
            this.arriveTerminal = arriveTerminal;
        }

        public String getDepartTerminal() {
            return departTerminal;
        }

        public void setDepartTerminal(String departTerminal) {
            this.departTerminal = departTerminal;
        }

    }

    private String airlineName;
    private String airlineCode;
    private List<FlightDetail> flightDetails;

    /**
     * Starts with an empty list, so getFlightDetails returns non-null unless
     * setFlightDetails(null) is called.
     */
    public AirlineDetail() {
        this.flightDetails = new ArrayList<>();
    }


    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    /**
     * Returns the live list, so adding to it adds flights to this airline.
     */
    public List<FlightDetail> getFlightDetails() {
        return flightDetails;
    }

    public void setFlightDetails(List<FlightDetail> flightDetails) {
        this.flightDetails = flightDetails;
    }
}
