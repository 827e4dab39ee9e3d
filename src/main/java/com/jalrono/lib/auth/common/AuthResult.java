package com.jalrono.lib.auth.common;

/**
 * Marker type for parse results, so callers branch on the concrete class.
 */
public interface AuthResult {
}
