/*
 * Describes one value to fill into a check-in form: which trip datum it is, the jsField it maps to
 * and an optional format. parse builds it from a JSON object. getFieldValue reads the datum from a
 * FlightItinerary, using the current segment for airport, city and dates, and falling back to
 * SharedPreferences for names and email.
 */
package com.jalrono.mypnrlib.model.flight;

import android.content.SharedPreferences;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.StringUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightCheckinField {
	private FlightCheckinFieldEnum field;
	private String jsField;
	private String format;
	
	public enum FlightCheckinFieldEnum {
		PNR,FIRST_NAME, LAST_NAME, DEPART_APT, DEPART_CITY, DEPART_DAY, DEPART_MONTH, DEPART_DATE, EMAIL
	};
	 
	public FlightCheckinFieldEnum getField() {
		return field;
	}
	public void setField(FlightCheckinFieldEnum field) {
		this.field = field;
	}
	public String getJsField() {
		return jsField;
	}
	public void setJsField(String jsField) {
		this.jsField = jsField;
	}
	
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	/**
	 * Uses no instance state. Enum.valueOf throws IllegalArgumentException for names not in the
	 * enum, such as a lower-case pnr.
	 */
	public FlightCheckinFieldEnum getFieldType(String fieldName){
		return FlightCheckinFieldEnum.valueOf(fieldName);
	}
	
	/**
	 * field and jsField are required, and getString throws JSONException when either is missing.
	 * format is optional and stays null when absent.
	 */
	public static FlightCheckinField parse(JSONObject obj) throws JSONException{
		 FlightCheckinField flightCheckinField = new FlightCheckinField();
		 flightCheckinField.setField(flightCheckinField.getFieldType(obj.getString("field")));
		 
		 if(obj.has("format"))
			 flightCheckinField.setFormat(obj.getString("format"));
		 
		 flightCheckinField.setJsField(obj.getString("jsField"));
		 
		 return flightCheckinField;
	}
	
	public String getFieldValue(FlightItinerary trip, SharedPreferences sharedPreferences){

		switch (this.getField()) {
			case PNR:
				return trip.getPnr();
				
			case FIRST_NAME:
				// A blank value on the trip falls back to the preference stored under the enum
				// name, such as key FIRST_NAME, and then to the empty string.
				return StringUtils.isNotEmpty(trip.getFirstName()) ? trip.getFirstName() : sharedPreferences.getString(FlightCheckinFieldEnum.FIRST_NAME.name(), "");
			
			case LAST_NAME:
				return StringUtils.isNotEmpty(trip.getLastName()) ? trip.getLastName() : sharedPreferences.getString(FlightCheckinFieldEnum.LAST_NAME.name(), "");
			
			case EMAIL:
				return StringUtils.isNotEmpty(trip.getEmail()) ? trip.getEmail() : sharedPreferences.getString(FlightCheckinFieldEnum.EMAIL.name(), "");
			
			case DEPART_APT:
				return trip.getCurrentTripSegment().getDepartAirportCode();
			
			case DEPART_CITY:
				// The format receives the origin and then the airport code, so %s (%s) with origin
				// Delhi and code DEL gives Delhi (DEL).
				if(StringUtils.isNotEmpty(this.getFormat()))
					return String.format(Locale.ENGLISH, this.getFormat(), trip.getCurrentTripSegment().getOrigin(), trip.getCurrentTripSegment().getDepartAirportCode());
				else
					return trip.getCurrentTripSegment().getOrigin();
				
			case DEPART_DAY:
			case DEPART_MONTH:
			case DEPART_DATE:
				// All three date fields share this branch and differ only by their format. Without
				// a format they yield an empty string.
				if(StringUtils.isNotEmpty(this.getFormat())){
					return DateUtils.formatWithPattern(trip.getCurrentTripSegment().getScheduledDeparture(), this.getFormat());
				}
				else
					return "";
				
			default:
				return "";
		}
	}
}
