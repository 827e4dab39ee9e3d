/*
 * Fixed set of airline choices for an autocomplete. Each pairs a two-letter carrier code with a
 * display label that repeats the code in parentheses, such as code 6E with a label starting (6E).
 * The constants are built through the newAirlineEntity factory and gathered into POPULAR_AIRLINES.
 */
package com.jalrono.mypnrlib.model.flight;

import java.util.Arrays;
import java.util.List;

public class AirlineAutoCompleterEntity {
	
	public static final AirlineAutoCompleterEntity AIRINDIA = newAirlineEntity("AI","(AI) Air India");
	public static final AirlineAutoCompleterEntity INDIGO = newAirlineEntity("6E","(6E) IndiGo");
	public static final AirlineAutoCompleterEntity JET = newAirlineEntity("9W","(9W) Jet Airways");
	public static final AirlineAutoCompleterEntity GOAIR = newAirlineEntity("G8","(G8) GoAir");
	public static final AirlineAutoCompleterEntity SPICEJET = newAirlineEntity("SG","(SG) SpiceJet");
	public static final AirlineAutoCompleterEntity QATAR_AIRWAYS = newAirlineEntity("QR","(QR) Qatar Airways");
	public static final AirlineAutoCompleterEntity CATHAY_PACIFIC = newAirlineEntity("CX","(CX) Cathay Pacific");
	public static final AirlineAutoCompleterEntity EMIRATES = newAirlineEntity("EK","(EK) Emirates");
	public static final AirlineAutoCompleterEntity ETIHAD = newAirlineEntity("EY","(EY) Etihad Airways");
	public static final AirlineAutoCompleterEntity AMERICAN_AIRLINES = newAirlineEntity("AA","(AA) American Airlines");
	public static final AirlineAutoCompleterEntity BRITISH = newAirlineEntity("BA","(BA) British Airways");
	public static final AirlineAutoCompleterEntity AIRFRANCE = newAirlineEntity("AF","(AF) Air France");
	public static final AirlineAutoCompleterEntity LUFTHANSA = newAirlineEntity("LH","(LH) Lufthansa");
	
	/**
	 * Listed in a different order from the declarations above, so 6E comes first and AI third.
	 * Arrays.asList gives a fixed-size list: set works, but add and remove throw
	 * UnsupportedOperationException. The entries are shared instances with public setters, so
	 * changing one changes it everywhere.
	 */
	public static final List<AirlineAutoCompleterEntity> POPULAR_AIRLINES = Arrays.asList(
			INDIGO, JET, AIRINDIA, GOAIR, SPICEJET, QATAR_AIRWAYS, CATHAY_PACIFIC, EMIRATES,
			ETIHAD, AMERICAN_AIRLINES, BRITISH, AIRFRANCE, LUFTHANSA
	);
	
	private String airlineCode;
	private String airlineName;
	
	/**
	 * Takes the code first, then the label. The airport factory uses the opposite order.
	 */
	public static AirlineAutoCompleterEntity newAirlineEntity(String airlineCode, String airlineName){
		AirlineAutoCompleterEntity airlineEntity = new AirlineAutoCompleterEntity();
		airlineEntity.setAirlineCode(airlineCode);
		airlineEntity.setAirlineName(airlineName);
		return airlineEntity;
	}
	
	public String getAirlineCode() {
		return airlineCode;
	}
	public void setAirlineCode(String airlineCode) {
		this.airlineCode = airlineCode;
	}
	public String getAirlineName() {
		return airlineName;
	}
	public void setAirlineName(String airlineName) {
		this.airlineName = airlineName;
	}
}
