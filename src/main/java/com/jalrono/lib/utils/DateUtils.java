/*
 * Static helpers for parsing, formatting and comparing dates, each building its own
 * SimpleDateFormat or Calendar in the device default zone unless a zone is passed. The methods
 * share no state beyond the constants and the epoch values set in the static block at the end.
 * Comparisons against now read the clock at call time.
 */
package com.jalrono.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for dealing with {@link Date} objects.
 * Main use is to extract different components of a date. 
 *
 */
public final class DateUtils {
	
	public static long MILLIS_PER_SECOND = 1000;
	public static long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
	public static long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	public static long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;	
	
	public static int SECONDS_PER_DAY = 86400;
	/**
	 * Thirty days: 30 × 86400 = 2592000.
	 */
	public static int SECONDS_PER_MONTH = 2592000;
	
	/**
	 * Both epoch values are assigned in the static block at the end of the class.
	 */
	public static final Date EPOCH_DATE;
	public static final long EPOCH_MILLIS;
	
	public static Date now() {
		return new Date();
	}
	
	public static Calendar getCalendarInstance() {
		return Calendar.getInstance();
	}
	
	/**
	 * An unparseable string yields the current time, not null, so callers cannot tell a failed
	 * parse from a real date of now.
	 */
	public static Date parseDate (String date, String dateFormat, String timeZone) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		Date parsedDate = null;
		try {
			parsedDate = formatter.parse(date);
		} catch (ParseException e) {
			parsedDate = DateUtils.now();
		}

		return parsedDate;
	}
	
	/*
	 * Parsing that throws a ParseException in case of parsing errors
	 */
	public static Date parseDateStrict (String date, String dateFormat, String timeZone) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		return formatter.parse(date);
	}
	
	/**
	 * The zone is applied only when StringUtils.isNotEmpty accepts it; otherwise the formatter
	 * keeps the device default zone.
	 */
	public static String formatDate(Date date, String dateFormat, String timeZone) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		if (StringUtils.isNotEmpty(timeZone)) {
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		return formatter.format(date);		
	}
	
	public static boolean isOlderThan(Date date, long seconds) {
		Calendar now = Calendar.getInstance();
		
		Calendar storedTime = Calendar.getInstance();
		storedTime.setTime(date);
		
		// Integer division drops the partial second: a date 90.9 seconds old with seconds 90 gives
		// 90 > 90, so false.
		return ((now.getTimeInMillis() - storedTime.getTimeInMillis())/1000 > seconds);
	}

	public static boolean isWithinSecondsRange(Date date, long seconds, long offset) {
		Calendar now = Calendar.getInstance();
		
		Calendar storedTime = Calendar.getInstance();
		storedTime.setTime(date);
		
		// Positive only for dates in the future. Example: a date 120 seconds ahead with offset 60
		// and seconds 300 gives true; any past date gives a negative difference and false.
		long diffSeconds = (storedTime.getTimeInMillis() - now.getTimeInMillis())/1000;
		return (diffSeconds > offset && diffSeconds < seconds);
	}	

	public static boolean isWithinSecondsOfNow(Date date, long seconds) {
		Calendar currentTime = Calendar.getInstance();
		Calendar storedTime = Calendar.getInstance();
		storedTime.setTime(date);

		// The absolute value makes past and future count alike, but a difference under one second
		// truncates to 0 and returns false.
		long diff = Math.abs((storedTime.getTimeInMillis() - currentTime.getTimeInMillis())/1000);
		return diff > 0 && diff < seconds;
	}
	
	public static boolean isTimeBetween(String startTime, String endTime) {
		Date currentTimeDate;
		try {
			Calendar currentCal = Calendar.getInstance();
			currentTimeDate = currentCal.getTime();
			Date _startTimeDate = new SimpleDateFormat("HH:mm:ss").parse(startTime);
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(_startTimeDate);
			// The parsed times carry the 1970 date, so today's day, month and year are copied onto
			// them while the time of day stays.
			copyDate(currentCal, startCal);
			
			Date _endTimeDate = new SimpleDateFormat("HH:mm:ss").parse(endTime);
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(_endTimeDate);					
			copyDate(currentCal, endCal);
			// A range ending before it starts spans midnight: it holds after the start or before
			// the end. Both ends are exclusive. Example: 22:00:00 to 06:00:00 gives true at 23:00
			// and at 01:00. A malformed time gives false.
			if (endCal.before(startCal)) {
				return currentTimeDate.after(startCal.getTime()) || currentTimeDate.before(endCal.getTime());
			}
			return currentTimeDate.after(startCal.getTime()) && currentTimeDate.before(endCal.getTime()) ;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH) + "";
	}	
	
	public static String getMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.MONTH counts from 0, so January gives "1".
		return String.valueOf(1 + cal.get(Calendar.MONTH));
	}

	public static String getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) + "";
	}	
	
	public static Date withYear(Date date, int inYear) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar is lenient by default, so 29 February moved to a non-leap year rolls to 1
		// March.
		cal.set(Calendar.YEAR, inYear);
		return cal.getTime();
	}

	public static Date withDayOfMonth(Date date, int inDayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Out-of-range days roll over, so 31 in April gives 1 May.
		cal.set(Calendar.DAY_OF_MONTH, inDayOfMonth);
		return cal.getTime();
	}	
	
	
	public static void copyDate(Calendar fromCal, Calendar toCal) {
		// Only the day, month and year are copied; hour, minute and second of toCal stay as they
		// were.
		toCal.set(Calendar.DAY_OF_MONTH, fromCal.get(Calendar.DAY_OF_MONTH));
		toCal.set(Calendar.MONTH, fromCal.get(Calendar.MONTH));
		toCal.set(Calendar.YEAR, fromCal.get(Calendar.YEAR));
	}

	public static Date parseWithFormat(String format, String source) {
        // Null or empty input returns null, and so does an unparseable source or an invalid
        // pattern, unlike parseDate, which falls back to now.
        if (source == null || "".equals(source) || format == null
                || "".equals(format)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date d = null;
        try {
            d = sdf.parse(source);

        } catch (ParseException e) {
        } catch (IllegalArgumentException e) {
        }
        return d;
    }

    public static String formatWithPattern(Date date, String format) {
        // Null date or null or empty pattern returns null rather than throwing.
        if (date == null || format == null || "".equals(format)) {
            return null;
        }
        SimpleDateFormat fmtToHHmm = new SimpleDateFormat(format);

        return fmtToHHmm.format(date);
    }

    public static String formatDifference(Date d1, Date d2) {
        int timeDiff = minutesBetween(d1, d2);
        return formatMinutes(timeDiff);
    }

    /**
     * Example: 1530 minutes gives 25 hours and 30 minutes, so "1 day, 1h 30m". Negative input
     * keeps the sign in each part, so -90 gives "-1h -30m".
     */
    public static String formatMinutes(int minutes) {
        int hours = minutes / 60;
        minutes = minutes % 60;
        int days = hours / 24;
        hours = hours % 24;
        if (days == 0) {
            return hours + "h " + minutes + "m";
        }
        return days + " day, " + hours + "h "
                + minutes + "m";
    }

    public static String formatDurationMillis(long millis){
    	// Truncates to whole minutes. Example: 90061000 ms is 1501 minutes, which is 25 hours and
    	// 1 minute, giving "1 day 1 hr 1 min". Parts that are zero are dropped, so anything under
    	// a minute gives an empty string.
    	int timeInMinutes = (int) (millis / 60000);
    	int hours = timeInMinutes / 60;
    	int mins = timeInMinutes - hours*60;
    	int days = hours / 24;
    	hours = hours % 24;
    	
    	String daysFormat = " days ";
    	String minsFormat = " mins";
    	String hoursFormat = " hrs ";
    	
    	if(days == 1)
    		daysFormat = " day ";
    	if(hours == 1)
    		hoursFormat = " hr ";
    	if(mins == 1)
    		minsFormat = " min";
    	
    	return ( (days > 0) ? days + daysFormat : "") + ((hours > 0) ? hours + hoursFormat : "" ) + ((mins > 0) ? mins + minsFormat : "" ); 
    }
    /**
     * Returns the minutes between two date objects
     */
    public static int minutesBetween(Date d1, Date d2) {
    	
        // The result is d2 minus d1, so it is negative when d2 is earlier; the cast truncates
        // toward zero, so 90 seconds gives 1.
        long millisecondsDiff = d2.getTime() - d1.getTime();
        int minutesDiff = (int) (millisecondsDiff / (60 * 1000));
        return minutesDiff;
    }
    
    /**
     * Adds a field and its value to a date
     */
    public static Date addField(Date date, int field, int increment) {
    	// The field is a Calendar constant such as Calendar.DAY_OF_MONTH, and a negative increment
    	// moves back.
    	Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, increment);
        return cal.getTime();
    }

    /**
     * Adds hours to a date
     */
    public static Date addHours(Date date, int hours) {
    	Calendar cal = Calendar.getInstance();
		cal.setTime(date);		
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return cal.getTime();   
    }
    
    /**
     * Adds minutes to a date
     */
    public static Date addMinutes(Date date, int minutes) {
    	Calendar cal = Calendar.getInstance();
		cal.setTime(date);		
		cal.add(Calendar.MINUTE, minutes);
		return cal.getTime();        	
    }

    static {
    	final Calendar calendar = Calendar.getInstance();
		// A cleared calendar stands at 1 January 1970 00:00 in the default zone, so EPOCH_MILLIS
		// is 0 only when that zone has no offset.
		calendar.clear();
		EPOCH_DATE = calendar.getTime();
		EPOCH_MILLIS = EPOCH_DATE.getTime();        	
    }
    
}
