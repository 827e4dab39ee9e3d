/*
 * Persists one notification record through ORMLite: its type, an indexed unique key, a sent flag,
 * a repeat count and the last send time, optionally linked to a flight or train itinerary. Getters
 * and setters expose each column. getJSON builds a JSON object from the scalar columns only, so
 * the itinerary links are left out there, and Jackson ignores them as well.
 */
package com.jalrono.mypnrlib.model.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "NotificationTracker")
public class NotificationTracker implements Serializable {

	private static final long serialVersionUID = -8229382565984605861L;

	/**
	 * ORMLite assigns the id on insert, so a tracker that has not yet been created still holds 0.
	 */
	@DatabaseField(generatedId=true)
	private int id;

	@DatabaseField(columnName = "type", canBeNull = true, dataType=DataType.STRING)
	private String type;

	/**
	 * The index lets queries that filter on this key avoid a full table scan.
	 */
	@DatabaseField(columnName = "uniqueKey", canBeNull = true, dataType=DataType.STRING, index = true)
	private String uniqueKey;

	@DatabaseField(columnName = "sent", canBeNull = true, dataType=DataType.BOOLEAN, defaultValue = "false")
	private boolean sent;

	@DatabaseField(columnName = "repeat", canBeNull = true, dataType=DataType.INTEGER)
	private int repeat;

	/**
	 * Stored as epoch milliseconds in a column named lastSent2, so raw queries must use that
	 * column name rather than the field name.
	 */
	@DatabaseField(columnName = "lastSent2", canBeNull = true, dataType = DataType.DATE_LONG)
	private Date lastSent;

	/**
	 * Only the flight itinerary's id is stored in this table; foreignAutoRefresh makes loading a
	 * tracker also fetch the linked row.
	 */
	@JsonIgnore
	@DatabaseField(columnName = "flightItineraryId", canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private FlightItinerary flightItinerary;

	@JsonIgnore
	@DatabaseField(columnName = "trainItineraryId", canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private TrainItinerary trainItinerary;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public Date getLastSent() {
		return lastSent;
	}

	public void setLastSent(Date lastSent) {
		this.lastSent = lastSent;
	}

	public FlightItinerary getFlightItinerary() {
		return flightItinerary;
	}

	public void setFlightItinerary(FlightItinerary flightItinerary) {
		this.flightItinerary = flightItinerary;
	}

	public TrainItinerary getTrainItinerary() {
		return trainItinerary;
	}

	public void setTrainItinerary(TrainItinerary trainItinerary) {
		this.trainItinerary = trainItinerary;
	}

	/**
	 * A null type, uniqueKey or lastSent is missing from the result, because JSONObject.put
	 * removes a key whose value is null.
	 */
	public JSONObject getJSON() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", this.getId());
		jsonObject.put("type", this.getType());
		jsonObject.put("uniqueKey", this.getUniqueKey());
		jsonObject.put("sent", this.isSent());
		jsonObject.put("repeat", this.getRepeat());
		jsonObject.put("lastSent", this.getLastSent());
		return jsonObject;
	}
}
