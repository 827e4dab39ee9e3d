/*
 * Holds a shared log tag, the simple name of AdTag.
 */
package com.jalrono.lib.components.promotion.ads;

public class AdTag {

	public static final String TAG = AdTag.class.getSimpleName();

}
