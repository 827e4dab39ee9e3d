/*
 * Static Android helpers: toasts, soft-keyboard control, density conversion, reading raw resources
 * and files into strings, MD5 hex digests, Play Store links, a rate-the-app dialog, feedback email
 * and Google account lookup. The rate dialog ties several together: its positive button opens
 * getPlayStoreUrl, its negative button calls sendFeedbackEmail, and both take their text from
 * AppInfo.
 */
package com.jalrono.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class CommonUtils {
	
	private static String TAG = CommonUtils.class.getSimpleName();
	
	public static void showNoInternetToast(Activity activity) {
		SuperToast.create(activity, activity.getResources().getString(AppResources.StringResources.no_internet_connectivity), 3500,
                Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
	}	
    
    /**
     * Focus is requested first so the keyboard opens for this view; SHOW_IMPLICIT passes the
     * implicit, weaker request flag to the input method.
     */
    public static void focusAndShowKeyboard(final Activity activity, final View input) {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
    
    /**
     * Uses the window token of whatever view currently has focus; when no view is focused there is
     * no token and nothing is done.
     */
    public static void hideKeyboard(Activity activity) {
        //Hide the keyboard
        if (activity.getCurrentFocus() != null) {
	        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
    
    public static void hideKeyboard(Context context, IBinder windowToken) {
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for positive values: density 1.5 and 3 dp
     * give 4.5 + 0.5 = 5.0, so 5 px.
     */
    public static int dpToPx(Context context, int dp) {
    	return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }
    
	/**
	 * Reads the resource in one read into a buffer sized by available() and decodes it with the
	 * platform default charset; any failure prints the stack trace and returns null, and
	 * try-with-resources closes the stream.
	 */
	public static String readRawResourceAsString(Context context, int resourceId) {
		String strJson = null;
		try (InputStream is = context.getResources().openRawResource(resourceId)) {
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			strJson = new String(buffer);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strJson;
	}
	
	/**
	 * Copies the file into memory 1024 bytes at a time until read reports no more bytes, then
	 * decodes with the default charset; unlike readRawResourceAsString, IO errors are thrown to
	 * the caller.
	 */
	public static String readFileAsString(Context context, File file) throws IOException{
		ByteArrayOutputStream ous = new ByteArrayOutputStream();
        try (InputStream ios = new FileInputStream(file.getPath())) {
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = ios.read(buffer)) > 0) {
                ous.write(buffer, 0, read);
            }
            return new String(ous.toByteArray());
        }
	}
	
	public final static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            final byte messageDigest[] = digest.digest();

            // Create Hex String
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and the loop below pads
                // to two digits, e.g. byte 0x0A gives "a" then "0a", so a successful digest is 32
                // lowercase hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                
                while (h.length() < 2) {
                    h = "0" + h;
                }
                
                hexString.append(h);
            }
            
            return hexString.toString();

        } catch (final NoSuchAlgorithmException e) {
        	// An empty string comes back if MD5 is unavailable; AppInfo.getAndroidId upper-cases
        	// whatever this returns.
        	Log.e(TAG, "error in md5", e);
            return "";
        }
    }
	
	public static String getPlayStoreUrl(Context context) {
		// A package name not listed below gets its own store page, in the same form.
		String appPlayStoreUrl = null;
		String packageName = context.getApplicationContext().getPackageName();
		if ("com.jalrono.train.ixitrain".equals(packageName)) {
			appPlayStoreUrl = "market://details?id=com.jalrono.train.ixitrain";
		} else if ("com.jalrono.mypnr".equals(packageName)) {
			appPlayStoreUrl = "market://details?id=com.jalrono.mypnr";
		} else if ("com.jalrono".equals(packageName)) {
			appPlayStoreUrl = "market://details?id=com.jalrono";
		} else if ("com.jalrono.cabs".equals(packageName)) {
			appPlayStoreUrl = "market://details?id=com.jalrono.cabs";
		} else {
			appPlayStoreUrl = "market://details?id=" + packageName;
		}
		return appPlayStoreUrl;
	}
	
	public static void showRateDialog(final Context context, final File screenshotFile) {
		
		final Dialog dialog = new Dialog(context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("If you enjoy using "+AppInfo.getAppName(context)+", please take a moment to rate the app. Thank you for your support!")
			   .setTitle("Rate "+ AppInfo.getAppName(context))
		       .setCancelable(true)
		       .setPositiveButton("Rate Now",
			       new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface curDialog, int id) {
			        	   context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPlayStoreUrl(context))));
	                       curDialog.dismiss();
			     	   }
			       })
		       .setNegativeButton("Just send a Feedback", 
			    	new DialogInterface.OnClickListener() {
			     	   public void onClick(DialogInterface curDialog, int id) {
		                    curDialog.dismiss();
		                    sendFeedbackEmail(context, screenshotFile);
			     	   }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void sendFeedbackEmail(Context context, File screenshotFile) {
		Intent sendFeedbackIntent = new Intent(Intent.ACTION_SENDTO);
		// Subject example: app name X at version 2.1 gives "Your Feedback for X v2.1 (Android)",
		// which Uri.encode escapes before it goes into the mailto query.
		String subject = "Your Feedback for " + AppInfo.getAppName(context) + " v"+AppInfo.getVersionName(context) + " (Android)";
		Uri data = Uri.parse("mailto:feedback@company.example?subject=" + Uri.encode(subject));
		sendFeedbackIntent.setData(data);
		// The screenshot rides along as EXTRA_STREAM only when the file is non-null and readable.
		if (screenshotFile != null) {
			try {
				if (screenshotFile.canRead()) {
				    Uri bmpUri = Uri.fromFile(screenshotFile);
				    sendFeedbackIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				}
			} catch (Exception e) {}
		}
		// Any failure to start, such as no app handling mailto, is swallowed, so the call returns
		// without feedback.
		try {
		    context.startActivity(sendFeedbackIntent);
		} catch (Exception e1) {}
	}
	
	/**
	 * Collects names of accounts of type com.google in the order AccountManager returns them and
	 * records the first with Crashlytics as the user email; an exception ends the scan, so the
	 * list may be empty but is never null.
	 */
	public static List<String> getGoogleAccounts(Context context) {
		List<String> googleAccounts = new ArrayList<String>();
		try {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccounts();
			for (Account account : accounts) {
			    if (account.type.equals("com.google")) {
			    	googleAccounts.add(account.name);
			    }
			}
			if (googleAccounts.size() > 0) {
				Crashlytics.setUserEmail(googleAccounts.get(0));
			}
		} catch (Exception e) {
			;
		}
		return googleAccounts;
	}
	
	/**
	 * Goes through getGoogleAccounts, so it also sets the Crashlytics user email; null when there
	 * are no Google accounts.
	 */
	public static String getPrimaryGoogleAccount(Context context) {
		List<String> accounts = getGoogleAccounts(context);
		return accounts.isEmpty() ? null : accounts.get(0);
	}
	
	public static float scaleByDensity(float value, Context context) {
		// 160 dpi is Android's baseline density: at 320 dpi a value of 10 becomes 20.0. Unlike
		// dpToPx there is no rounding and the result stays float.
		return context.getResources().getDisplayMetrics().densityDpi / 160f * value;
	}
	
	/**
	 * Raw ANDROID_ID, unlike AppInfo.getAndroidId which returns its upper-cased MD5.
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
}
