package com.jalrono.lib.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A utility to hold a singleton reference to {@link ObjectMapper}.
 */
public final class ObjectMapperHolder {

	private static ObjectMapper mapper;

	/**
	 * Inits the mapper instance.
	 */
	private static void initMapper() {
		mapper = new ObjectMapper();
	}

	/**
	 * Returns the mapper instance, ignoring unknown properties on deserialization.
	 */
	public static ObjectMapper getMapper() {
		// The mapper is created on the first call and then shared by every caller.
		if (mapper == null) {
			initMapper();
		}
		// Runs on every call, so the flag is off again even if a caller turned it back on.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		return mapper;
	}

}
