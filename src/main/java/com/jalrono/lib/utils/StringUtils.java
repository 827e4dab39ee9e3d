package com.jalrono.lib.utils;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public final class StringUtils {	
	
	/**
     * Joins the non-empty strings of a list to one string, separated by the delimiter.
     *
     * @param strings The string collection for which result is required
     * @return The resulting string
     */
    public static String join(List<String> strings, String delimiter) {
        // Null and empty entries are skipped. For example, ["a", "", "b"] with "," gives "a,b".
        String joinedString;

        if (strings.isEmpty()) {
            joinedString = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String string : strings) {
                if (isNotEmpty(string)) {
                    sb.append(delimiter).append(string);
                }
            }
            // The loop puts the delimiter before every entry, so the leading delimiter is removed
            // here.
            joinedString = sb.length() == 0 ? "" : sb.delete(0, delimiter.length()).toString();
        }

        return joinedString;
    }
	
	/**
	 * Checks if a string is empty.
	 * 
	 * @return True if the string is empty, false othrwise
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only strings are not empty here; isBlank covers them.
		return str == null || "".equals(str);
	}
	
	/**
	 * Checks if a string is not empty.
	 * 
	 * @return True if the string is not empty, false othrwise
	 */
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
     * Checks if a string is blank
     *
     * @return True if the string is blank, false otherwise
     */
    public static boolean isBlank(String str) {
        int strLen;
        // Null and zero-length strings count as blank.
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
	
	/**
     * Checks if a string is not blank
     *
     * @return True if the string is not blank, false otherwise
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
	
	
	/**
	 * Returns the string with all runs of whitespace characters collapsed to a single space,
	 * dropping leading and trailing whitespace.
	 */
	public static String collapseWhitespace(String value) {
        // Leading whitespace is dropped because the state starts as "in whitespace". For example,
        // "  a \t b" gives "a b".
        StringBuffer buf = new StringBuffer();
        int len = value.length();

        boolean isWhitespace = true;
        int start = 0;
        for (int i = 0; i < len; i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                // At the first whitespace after a word, that word and one space are appended.
                // Later whitespace in the same run is skipped.
                if (isWhitespace == false) {
                    buf.append(value.substring(start, i));
                    buf.append(' ');
                    isWhitespace = true;
                }
            } else {
                if (isWhitespace) {
                    isWhitespace = false;
                    start = i;
                }
            }
        }

        // Flushes the last word when the input does not end in whitespace; otherwise drops the
        // space appended after the last word.
        if (isWhitespace == false) {
            buf.append(value.substring(start));
        } else if (buf.length() > 0) {
            buf.setLength(buf.length() - 1);
        }

        return buf.toString();
    }
	
	
	/**
	 * Returns the string with the first letter of each token capitalized,
	 * tokens are defined by the <code>delims</code> string.
	 * @param s -
	 *            the string to capitalize
	 * @param delims -
	 *            The delimiters of the String Tokenizer
	 * @return the string with the first letter capitalized for each token
	 */
	public static String capitalizeTokens(String s, String delims) {
		String string = s;
		// Blank input is returned unchanged.
		if (!isEmpty(string.trim())) {
			// Runs of delimiters collapse, and the whole delims string is put back between tokens.
			// For example, "new delhi" with " " gives "New Delhi".
			StringTokenizer stringTokenizer = new StringTokenizer(s, delims, false);
			StringBuilder result = new StringBuilder();
			while (stringTokenizer.hasMoreTokens()) {
				result.append(capitalize(stringTokenizer.nextToken()));
				if (stringTokenizer.hasMoreTokens()) {
					result.append(delims);
				}
			}
			string = result.toString();
		}
		return string;
	}

	/**
	 * Returns the string with the first letter capitalized
	 * 
	 * @param value -
	 *            the string to capitalize
	 * @return the string with the first letter capitalized
	 */
	public static String capitalize(String value) {
		// The rest of the string is lower-cased, so "mUMBAI" gives "Mumbai". A single character is
		// just upper-cased.
		if (!isEmpty(value.trim())) {
			if (value.length() < 2) {
				value = value.toUpperCase(Locale.ENGLISH);
			} else {
				value = Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase(Locale.ENGLISH);
			}		
		}
		return value;
	}
	
	/**
	 * Computes Levenshtein distance algorithm to find edit distance
	 * between two strings
	 */
	public static int levenshteinDistance (CharSequence lhs, CharSequence rhs) {                          
	    // The table has (m+1)×(n+1) cells, so time and memory grow as m×n. For example, "kitten"
	    // and "sitting" give 3.
	    int len0 = lhs.length() + 1;                                                     
	    int len1 = rhs.length() + 1;                                                     
	                                                                                    
	    // the array of distances                                                       
	    int[][] cost = new int[len0][len1];                                                  
	                                                                                    
	    // initial cost of skipping prefix in String s0                                 
	    for (int i = 0; i < len0; i++) cost[i][0] = i;                                       
	                                                                                    
	    // initial cost of skipping prefix in String s1                                 
	    for (int j = 0; j < len1; j++) cost[0][j] = j;                                       
	                                                                                    
	    // dynamically computing the array of distances                                  
	                                                                                    
	    // transformation cost for each letter in s0                    
	    for (int i = 1; i < len0; i++) {                                                     
	        // transformation cost for each letter in s1                
	        for (int j = 1; j < len1; j++) {                                                 
	            // matching current letters in both strings             
	            int match = (lhs.charAt(i - 1) == rhs.charAt(j - 1)) ? 0 : 1;            
	                                                                                    
	            // computing cost for each transformation               
	            int cost_replace = cost[i - 1][j - 1] + match;                               
	            int cost_insert  = cost[i][j - 1] + 1;                                       
	            int cost_delete  = cost[i - 1][j] + 1;                                       
	                                                                                    
	            // keep minimum cost                                    
	            cost[i][j] = min3(cost_insert, cost_delete, cost_replace );                  
	        }                                                                            
	    }                                                                                
	                                                                                    
	    // the distance is the cost for transforming all letters in both strings        
	    return cost[len0 - 1][len1 - 1];                            
	}
	
	
	private static int min3 (int a, int b, int c) {                                      
	    return Math.min(Math.min(a, b), c);                                              
	}
	
	public static String nullableToString(CharSequence value) {
		// Keeps null as null instead of producing "null".
		return value ==  null ? null : value.toString();
	}

}
