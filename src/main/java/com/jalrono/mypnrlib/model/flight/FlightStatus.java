/*
 * Maps the status codes used for flights to display messages, and getStatus turns a code string
 * back into a constant.
 */
package com.jalrono.mypnrlib.model.flight;

public enum FlightStatus {
    S("S", "Scheduled"), A("A", "En Route"), L("L", "Landed"), C("C", "Canceled"), D("D", "Diverted"),
    /**
     * NO and DN share code "C" with C, and getStatus scans the constants in declaration order, so
     * the code "C" always resolves to C.
     */
    NO("C", "Not Operational"), DN("C", "Data Needed"), U("U", "Unknown");

    private String statusCode;
    private String statusMessage;

    FlightStatus(String statusCode, String statusMessage){
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public String getStatusCode() {
        return statusCode;
    }
    /**
     * The setters change the shared enum constants, which alters what getStatus matches everywhere
     * in the process.
     */
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
    public String getStatusMessage() {
        return statusMessage;
    }
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Matching ignores case; a null or unknown code returns U.
     */
    public static FlightStatus getStatus(String status){
        for(FlightStatus fStatus : FlightStatus.values()){
            if(fStatus.getStatusCode().equalsIgnoreCase(status)){
                return fStatus;
            }
        }
        return FlightStatus.U;
    }

}
