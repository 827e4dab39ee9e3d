/*
 * Sorts free-text reservation status strings into waiting list, RAC, confirmed or cancelled using
 * one regex per status, each paired with a display message and a color resource. getStatus and
 * getStatusColor test the patterns in declaration order (WL, RAC, CNF, CAN) and take the first
 * hit. Because matching uses find, a string such as "RLWL 12" resolves to WL before CNF or CAN are
 * tried.
 */
package com.jalrono.mypnrlib.model;

import com.jalrono.mypnrlib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum PNRStatusEnum {

    WL("WL", "Waiting List", ".*(GNWL|PQWL|RLGN|RLWL|RSWL|RQWL|CKWL|DP|WL|W/L).*", R.color.wait_color),
    RAC("RAC", "Reservation Against Cancellation", ".*(RAC|R.{1,2}\\s+([,;\\-])*\\s+[0-9]{1,3}).*", R.color.rac_color),
    /**
     * Case-insensitive and anchored at the start, so the status must begin with a confirmed word
     * or a coach-and-seat pair such as "B2 34".
     */
    CNF("CNF", "Confirmed", "(?i)^\\s*(CNF|CONFIRM|Confirmed|(([A-Z]{1,3}(?:\\d{1,2})?|[CD]\\d+[LU])([,;\\-\\s])+\\d{1,3})).*", R.color.confirmation_color),
    CAN("CAN", "Cancelled or Modified Passenger", ".*(Can|CAN).*", R.color.cancel_color);

    private String statusCode;
    private String statusMessage;
    private String regex;
    private Pattern regexPattern;
    private int color;

    PNRStatusEnum(String statusCode, String statusMessage, String regex, int color) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        setRegex(regex);
        // The pattern is compiled once here, so a later setRegex changes only the stored text and
        // not what matches uses.
        this.regexPattern = Pattern.compile(regex);
        setColor(color);
    }

    /**
     * Filled after the constants exist, in the order CNF, CAN, RAC, WL.
     */
    private static List<String> statusCodes = new ArrayList<>();

    static {
        statusCodes.add(CNF.getStatusCode());
        statusCodes.add(CAN.getStatusCode());
        statusCodes.add(RAC.getStatusCode());
        statusCodes.add(WL.getStatusCode());
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMsg) {
        this.statusMessage = statusMsg;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /**
     * find accepts a match anywhere in the string unless the regex itself is anchored.
     */
    public boolean matches(String status) {
        Matcher matcher = regexPattern.matcher(status);
        return matcher.find();
    }

    public static PNRStatusEnum getStatus(String status) {
        for (PNRStatusEnum pnrStatus : PNRStatusEnum.values()) {
            if (pnrStatus.matches(status)) return pnrStatus;
        }
        return null;
    }

    /**
     * Compares against the full message text, ignoring case: "confirmed" gives CNF. Null or
     * unknown text gives null.
     */
    public static PNRStatusEnum getStatusFromMessage(String statusMessage) {
        if (statusMessage != null) {
            for (PNRStatusEnum pnrStatusEnum : PNRStatusEnum.values()) {
                if (pnrStatusEnum.getStatusMessage().equalsIgnoreCase(statusMessage)) {
                    return pnrStatusEnum;
                }
            }
        }
        return null;
    }

    public static int getStatusColor(String status) {
        for (PNRStatusEnum pnrStatusEnum : PNRStatusEnum.values()) {
            if (pnrStatusEnum.matches(status)) {
                return pnrStatusEnum.getColor();
            }
        }
        // Strings that match no status get the black color resource.
        return R.color.black;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

}
