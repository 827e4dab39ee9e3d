package com.jalrono.lib.utils;

/**
 * The line separator of the current system. The value is extracted once during class loading and may
 * hence be considered constant.
 */
public final class LineSeparators {

	/**
	 * System.getProperty returns null when the property is absent, so this field can be null.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

}
