/*
 * Loads four app typefaces once into static fields, from raw font resources when an id is given
 * and the system default otherwise, and the getters hand them out. initFonts must run first, or
 * every getter returns null. fontsLoaded is set only after all four load, so a later call retries
 * after a failure.
 */
package com.jalrono.lib.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FontLoader {

	private static Typeface fontBold;
	private static Typeface fontRegular;
	private static Typeface fontSecondary;
	private static Typeface fontTertiary;
	
	private static boolean fontsLoaded;
	
	public static void initFonts(Context context, Integer fontRegularResId, Integer fontBoldResId, Integer fontSecondaryResId, Integer fontTertiaryResId) {
		
		try {
			// Repeat calls do nothing once loading has succeeded, even if different resource ids
			// are passed.
			if (!fontsLoaded) {
				if (fontRegularResId != null) {
					fontRegular = loadFont(context, fontRegularResId);
				} else {
					fontRegular = Typeface.create((Typeface) null, Typeface.NORMAL);
				}
				if (fontBoldResId != null) {
					fontBold = loadFont(context, fontBoldResId);
				} else {
					fontBold = Typeface.create((Typeface) null, Typeface.BOLD);
				}
				if (fontSecondaryResId != null) {
					fontSecondary = loadFont(context, fontSecondaryResId);
				} else {
					fontSecondary = Typeface.create((Typeface) null, Typeface.NORMAL);
				}
				if (fontTertiaryResId != null) {
					fontTertiary = loadFont(context, fontTertiaryResId);
				} else {
					fontTertiary = Typeface.create((Typeface) null, Typeface.NORMAL);
				}
				fontsLoaded = true;
			}			
		} catch (Exception e) {			
			// Any failure, including the IllegalStateException from loadFont, replaces all four
			// fonts, even ones already loaded, and reports the exception to Crashlytics.
			fontBold = Typeface.create((Typeface) null, Typeface.BOLD);
			fontRegular = Typeface.create((Typeface) null, Typeface.NORMAL);
			fontSecondary = Typeface.create((Typeface) null, Typeface.NORMAL);
			fontTertiary = Typeface.create((Typeface) null, Typeface.NORMAL);
			Crashlytics.logException(e);	
		}		
	}
	
	// Copies the raw font resource to a temp file, since a Typeface can only be created from a file or asset
	private static Typeface loadFont(Context context, int resourceId) {
		InputStream is = context.getResources().openRawResource(resourceId);
		Typeface tface = null;
		try {
			File tempFile = File.createTempFile("font", "raw");
			byte[] buffer = new byte[is.available()];
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile.getAbsolutePath()));
			int l = 0;
			// The buffer is sized from available(); the loop copies until read returns zero or
			// less, and the temp file is deleted once the Typeface has been built from it.
			while((l = is.read(buffer)) > 0) {
				bos.write(buffer, 0, l);
			}
			bos.close();
			tface = Typeface.createFromFile(tempFile);
			tempFile.delete();
		} catch (IOException e) {
			// initFonts then falls back to the system defaults.
			throw new IllegalStateException(e);
		}
		return tface;
	}

	public static Typeface getFontTertiary() {
		return fontTertiary;
	}

	public static Typeface getFontBold() {
		return fontBold;
	}

	public static Typeface getFontSecondary() {
		return fontSecondary;
	}

	public static Typeface getFontRegular() {
		return fontRegular;
	}
	
}
