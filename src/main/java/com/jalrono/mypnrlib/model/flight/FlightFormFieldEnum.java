/*
 * Maps each flight lookup form field to a key, a display name and the Android view id that shows
 * it.
 */
package com.jalrono.mypnrlib.model.flight;

import com.jalrono.mypnrlib.R;

public enum FlightFormFieldEnum {
	
	PNR("PNR", "PNR", R.id.et_flight_pnr),
	PROVIDER("PROVIDER", "Website", R.id.providerSpinner_cont),
	AIRLINE("AIRLINE", "Airline", R.id.airline_code_cont),
	DEPART_DATE("DEPART_DATE", "Depart Date", R.id.et_journey_date),
	FIRST_NAME("FIRST_NAME", "First Name", R.id.et_first_name),
	LAST_NAME("LAST_NAME", "Last Name", R.id.et_last_name),
	EMAIL("EMAIL", "Email", R.id.et_email),
	DEPART("DEPART", "Depart Airport", R.id.depart_airport);
	
    private final String name;
	private final String label;
	private final int uiRef;

	/**
	 * The first argument is stored as label and the second as name, so PROVIDER has label PROVIDER
	 * and name Website.
	 */
	FlightFormFieldEnum(String label, String name, int uiRef) {
		this.name = name;
		this.label = label;
		this.uiRef = uiRef;
    }
 
    public String getName() {
        return name;
    }
 
    public String getLabel() {
        return label;
    }
    
    public int getUiRef() {
		return uiRef;
	}

	/**
	 * Matches the upper-case key, so DEPART_DATE gives R.id.et_journey_date. Unknown keys return
	 * 0, and a null label throws NullPointerException.
	 */
	public static int getFieldRef(String label){
    	for(FlightFormFieldEnum e : values()){
    		if(label.equals(e.getLabel()))
    			return e.getUiRef();
    	}
    	return 0;
    }
}
