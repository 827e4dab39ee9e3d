/*
 * Holds the PNR formats that typed input is checked against, compiled once and shared.
 */
package com.jalrono.mypnrlib.util;

import java.util.regex.Pattern;

/**
 * Formats of a typed PNR: a train PNR is ten digits, a flight PNR five or six letters or digits.
 * Both are anchored, since callers test them with find().
 */
public class Constant {

    public static final Pattern PATTERN_TRAIN_PNR = Pattern.compile("^[0-9]{10}$");

    /**
     * A ten-digit train PNR never passes this pattern, since it allows at most six characters.
     */
    public static final Pattern PATTERN_FLIGHT_PNR = Pattern.compile("^[A-Za-z0-9]{5,6}$");
}
