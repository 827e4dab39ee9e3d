package com.jalrono.lib.utils;

import java.util.Map;

/**
 * The purpose of this class is to provide utility methods for ads
 */
public final class AdUtils {

    /**
     * Possible ad networks
     */
    public static enum AdNetwork {
        ADMOB, DFP, MOPUB
    }

    /**
     * Translates an error code to a human readable message
     * @param code error code to translate
     * @return a human readable error message
     */
    public static String getErrorMessage(int code) {
        // Codes outside 0 to 3 give an empty string, never null.
        String errorMessage = "";
        switch (code) {
        case 0:
            errorMessage = "Internal error";
            break;
        case 1:
            errorMessage = "Invalid request";
            break;
        case 2:
            errorMessage = "Network Error";
            break;
        case 3:
            errorMessage = "No fill";
            break;
        default:
            break;
        }
        return errorMessage;
    }

    /**
     * Creates a string containing the key-value pairs of a map
     * @param map the map containing key-value pairs
     * @return the string containing the key-value pairs
     */
    public static String toParamString(Map<String, String> map) {
        StringBuilder strBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (strBuilder.length() > 0) {
                strBuilder.append(", ");
            }
            // Example: a map iterated as a=1, b=2 gives "m_a:1, m_b:2"; the order follows the
            // map's iteration.
            strBuilder.append("m_" + entry.getKey() + ":" + entry.getValue());
        }
        return strBuilder.toString();
    }

    /**
     * Checks if the string is admob app id
     * @param string - The string to check
     * @return boolean if string is an admob app id
     */
    public static boolean isAdmobAppId(String string) {
        // A null string throws NullPointerException.
        return string.startsWith("ca-app-pub-");
    }

    /**
     * Checks if the string is dfp / admob ad unit id 
     * @param string - The string to check
     * @return boolean if string is an admob ad unit id
     */
    public static boolean isAdUnitId(String string) {
        // matches() needs the whole string to fit: a slash, exactly nine digits, a slash, then
        // word characters, e.g. "/123456789/home_banner".
        return string.matches("/\\d{9}/\\w+");
    }

    /**
     * Checks if the string is hexadecimal
     * @param string - The string to check
     * @return boolean if string is in hexadecimal
     */
    public static boolean isHexString(String string) {
        // At least one hex digit is required; upper and lower case both pass.
        return string.matches("^[0-9a-fA-F]+$");
    }

    /**
     * Checks if the ad network is supported
     * @return boolean if ad network is supported
     */
    public static boolean isNetworkSupported(AdNetwork network) {
        // A null network throws NullPointerException at the switch.
        switch (network) {
        case ADMOB:
            return true;
        case DFP:
            return true;
        case MOPUB:
            // MoPub is only supported when its SDK is on the classpath
            try {
                Class.forName("com.mopub.mobileads.MoPubInterstitial");
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }

        }
        return false;
    }
}
