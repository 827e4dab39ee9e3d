/*
 * Models one passenger of a train booking, stored as a row in the TrainPax table with a required
 * link to its TrainItinerary and turned into JSON through the shared Jackson mapper.
 * parsePassengers builds unsaved passengers from a raw seat string, giving each a seat, a numbered
 * placeholder name and a status found through PNRStatusEnum. getStatusForListview turns the stored
 * status and seat into display text, and merge copies a fresh seat and status onto an existing
 * record.
 */
package com.jalrono.mypnrlib.model.train;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrono.lib.components.json.JsonConvertible;
import com.jalrono.lib.utils.ObjectMapperHolder;
import com.jalrono.mypnrlib.model.PNRStatusEnum;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "TrainPax")
public class TrainPax implements JsonConvertible, Serializable {

    private static final long serialVersionUID = -8552787823133766679L;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "seat", canBeNull = true, dataType = DataType.STRING)
    private String seat;

    @DatabaseField(columnName = "coachPosition", canBeNull = true, dataType = DataType.STRING)
    private String coachPosition;

    @DatabaseField(columnName = "seatType", canBeNull = true, dataType = DataType.STRING)
    private String seatType;

    @DatabaseField(columnName = "name", canBeNull = true, dataType = DataType.STRING)
    private String name;

    @DatabaseField(columnName = "status", canBeNull = true, dataType = DataType.STRING)
    private String status;

    /**
     * Has no DatabaseField annotation, so it is not persisted and is empty whenever a passenger is
     * read back from the table.
     */
    private PNRStatusEnum statusType;

    /**
     * Ignored by Jackson, so toJsonObject writes the passenger without its itinerary; the column
     * cannot be null, so the itinerary must be set before the passenger is stored.
     */
    @JsonIgnore
    @DatabaseField(columnName = "itineraryId", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private TrainItinerary trainItinerary;

    /**
     * Used with find(), so any status that contains CNF, CONFIRM or Confirmed counts as confirmed,
     * not only an exact match; it is a plain field, not a column.
     */
    private Pattern confirmed = Pattern.compile("(CNF|CONFIRM|Confirmed)");

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getSeatType() {
        return seatType;
    }

    public void setSeatType(String seatType) {
        this.seatType = seatType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public String getStatusForListview() {
        if (confirmed.matcher(status).find()) {
            PNRStatusEnum seatStatus = PNRStatusEnum.getStatus(seat);
            PNRStatusEnum pnrStatus = PNRStatusEnum.getStatus(status);
            // In case of CNF, present status is taken from seat
            if (seatStatus != null && pnrStatus != null && seatStatus.equals(pnrStatus)) {
                // Removes every comma followed by two capital letters and WL, e.g. "CNF,GNWL"
                // becomes "CNF".
                return seat.replaceAll(",[A-Z]{2}WL", "");
            } else {
                return PNRStatusEnum.CNF.getStatusCode();
            }
        } else {
            // Statuses that are not confirmed are shown as stored, minus the same suffix, e.g.
            // "W/L 12,GNWL" gives "W/L 12".
            return status.replaceAll(",[A-Z]{2}WL", "");
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Splits on spaces, or on commas if any comma is present. When the token count equals
     * passengerCount, each token is one seat, e.g. "CNF/S1/23,CNF/S1/24" with 2 gives two
     * passengers. Otherwise consecutive tokens are paired, e.g. "CNF S1 CNF S2" with 2 gives "CNF
     * S1" and "CNF S2", and an odd last token stands alone. A seat whose status is not recognised
     * keeps its own text as the status.
     */
    public static List<TrainPax> parsePassengers(String seats, int passengerCount) {
        List<TrainPax> passengers = new ArrayList<>();
        // The comma split replaces the space split, so comma-separated tokens keep their inner
        // spaces; an empty string still gives one empty token and so one passenger with an empty
        // seat.
        String split[] = seats.split(" ");
        if (seats.contains(",")) {
            split = seats.split(",");
        }
        int index = 0;
        int count = split.length;
        if (count == passengerCount) {
            while (index < count) {
                TrainPax passenger = new TrainPax();
                passenger.setSeat(split[index]);
                passenger.setName("Passenger " + (index + 1));
                PNRStatusEnum seatStatus = PNRStatusEnum.getStatus(passenger.getSeat());
                passenger.setStatus(seatStatus != null ? seatStatus.getStatusCode() : passenger.getSeat());
                passengers.add(passenger);
                index++;
            }
        } else {
            while (index < count) {
                TrainPax passenger = new TrainPax();
                passenger.setSeat(index + 1 < count ? split[index] + " " + split[index + 1] : split[index]);
                // index steps by two, so tokens 0, 2 and 4 become Passenger 1, 2 and 3.
                passenger.setName("Passenger " + (index / 2 + 1));
                PNRStatusEnum seatStatus = PNRStatusEnum.getStatus(passenger.getSeat());
                passenger.setStatus(seatStatus != null ? seatStatus.getStatusCode() : passenger.getSeat());
                passengers.add(passenger);
                index = index + 2;
            }

        }
        return passengers;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PNRStatusEnum getStatusType() {
        return statusType;
    }

    public void setStatusType(PNRStatusEnum statusType) {
        this.statusType = statusType;
    }

    /**
     * Only status and seat are overwritten; id, name, seat type, coach position and itinerary are
     * kept, and this object is returned.
     */
    public TrainPax merge(TrainPax trainPax) {
        setStatus(trainPax.getStatus());
        setSeat(trainPax.getSeat());
        return this;
    }

    public String getCoachPosition() {
        return coachPosition;
    }

    public void setCoachPosition(String coachPosition) {
        this.coachPosition = coachPosition;
    }

    public TrainItinerary getTrainItinerary() {
        return trainItinerary;
    }

    public void setTrainItinerary(TrainItinerary trainItinerary) {
        this.trainItinerary = trainItinerary;
    }

    public Pattern getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(Pattern confirmed) {
        this.confirmed = confirmed;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        try {
            String jsonString = ObjectMapperHolder.getMapper().writeValueAsString(this);
            return new JSONObject(jsonString);
        } catch (JsonProcessingException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
