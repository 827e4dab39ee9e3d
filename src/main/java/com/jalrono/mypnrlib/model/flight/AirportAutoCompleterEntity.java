/*
 * Fixed set of airport choices for an autocomplete. Each pairs a three-letter airport code with a
 * label giving city, country and airport name. The constants are built through newAirportEntity
 * and gathered into POPULAR_AIRPORTS in declaration order.
 */
package com.jalrono.mypnrlib.model.flight;

import java.util.Arrays;
import java.util.List;

public class AirportAutoCompleterEntity {
	
	public static final AirportAutoCompleterEntity DEL = newAirportEntity("Delhi, India - Indira Gandhi International", "DEL");
	public static final AirportAutoCompleterEntity BOM = newAirportEntity("Mumbai, India - Chatrapati Shivaji International", "BOM");
	public static final AirportAutoCompleterEntity HYD = newAirportEntity("Hyderabad, India - Rajiv Gandhi International Airport", "HYD");
	public static final AirportAutoCompleterEntity BLR = newAirportEntity("Bengaluru, India - Bengaluru International Airport", "BLR");
	public static final AirportAutoCompleterEntity MAA = newAirportEntity("Chennai, India - Chennai International Airport", "MAA");
	public static final AirportAutoCompleterEntity GOI = newAirportEntity("Goa, India - Goa International Airport", "GOI");
	public static final AirportAutoCompleterEntity DXB = newAirportEntity("Dubai, United Arab Emirates - Dubai International(DXB)", "DXB");
	public static final AirportAutoCompleterEntity SIN = newAirportEntity("Singapore, Singapore - Changi(SIN)", "SIN");
	public static final AirportAutoCompleterEntity BKK = newAirportEntity("Bangkok, Thailand - Bangkok(BKK)", "BKK");
	public static final AirportAutoCompleterEntity KUL = newAirportEntity("Kuala Lumpur, Malaysia - Kuala Lumpur Intl(KUL)", "KUL");
	
	/**
	 * Fixed-size list from Arrays.asList. Its elements are the same mutable constants, so setters
	 * called on an element alter the shared constant.
	 */
	public static final List<AirportAutoCompleterEntity> POPULAR_AIRPORTS = Arrays.asList(
			DEL, BOM, HYD, BLR, MAA, GOI, DXB, SIN, BKK, KUL
	);
	
	private String airportCode;
	private String airportName;
	
	
	/**
	 * Takes the display label first and the code second, the reverse of newAirlineEntity. Swapping
	 * them would store a label as the code without any error.
	 */
	public static AirportAutoCompleterEntity newAirportEntity(String airportName, String airportCode){
		AirportAutoCompleterEntity airportEntity = new AirportAutoCompleterEntity();
		airportEntity.setAirportCode(airportCode);
		airportEntity.setAirportName(airportName);
		return airportEntity;
	}
	
	public String getAirportCode() {
		return airportCode;
	}
	public void setAirportCode(String airportCode) {
		this.airportCode = airportCode;
	}
	public String getAirportName() {
		return airportName;
	}
	public void setAirportName(String airportName) {
		this.airportName = airportName;
	}
}
