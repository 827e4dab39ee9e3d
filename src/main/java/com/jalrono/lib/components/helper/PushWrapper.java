/*
 * Wraps the Pushwoosh PushManager as a process-wide singleton that registers the device for push
 * and sends user tags to it. init must run before getInstance, which otherwise throws. The
 * constructor starts the manager, registers the device and sends the Google account e-mails the
 * first time. setUserInfo, clearUserInfo and setDoNotDisturb each build a tag map and pass it to
 * sendTags. On success, sendTags records in default shared preferences that e-mails were sent and,
 * in debuggable builds, fetches every tag back for logging.
 */
package com.jalrono.lib.components.helper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.CommonUtils;
import com.pushwoosh.PushManager;
import com.pushwoosh.SendPushTagsCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper over the 3rd party push notification API.
 * 
 */
public class PushWrapper {

    public static final String TAG = PushWrapper.class.getSimpleName();
    
    private Context appContext;

    /**
     * Set by init and replaced on each call; getInstance never creates it.
     */
    private static PushWrapper instance;
    
    /**
     * Each call builds a new wrapper, so startup, registration and the initial tag send run again
     * every time.
     */
    public static void init(Context context) {
        instance = new PushWrapper(context);
    }
    
    private PushWrapper(Context context) {
        PushManager pushManager = PushManager.getInstance(context);

        // Start push manager
        try {
            // A startup failure is only logged; registration still proceeds below.
            pushManager.onStartup(context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        // Register for push!
        pushManager.registerForPushNotifications();
        Log.i(TAG, "Push Token: " + PushManager.getPushToken(context));
        
        // Assigned before sendInitialTags because that method reads preferences through appContext
        // and sendTags passes it to PushManager.
        this.appContext = context;
        
        sendInitialTags();
    }

    public static PushWrapper getInstance() {
        if (instance == null) {
            throw new RuntimeException("PushWrapper has not been initialized.");
        }
        return instance;
    }
    
    /**
     * Adds the Google account list as userEmails only while the preference flag is false. Once the
     * flag is set the map stays empty and nothing is sent.
     */
    private void sendInitialTags() {
        Map<String, Object> pushTags = new HashMap<String, Object>();
        boolean userEmailsSent = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("KEY_USER_EMAILS_SENT", false);
        if (!userEmailsSent) {
            List<String> googleAccounts = CommonUtils.getGoogleAccounts(appContext);
            pushTags.put("userEmails", googleAccounts);
        }
        if (!pushTags.isEmpty()) {
            sendTags(pushTags);
        }
    }

    /**
     * Sends ixiUID and the full name on every call. userEmails goes out as a one-element list only
     * when email is non-null, and that send also sets the sent flag on success.
     */
    public void setUserInfo(String ixiId, String fullName, String email) {
        Map<String, Object> pushTags = new HashMap<String, Object>();
        pushTags.put("ixiUID", ixiId);
        pushTags.put("userFullName", fullName);
        if (email != null) {
            List<String> emails = new ArrayList<String>();
            emails.add(email);
            pushTags.put("userEmails", emails);
        }
        sendTags(pushTags);
    }
    
    /**
     * Blanks ixiUID and the name with empty strings; userEmails is not touched.
     */
    public void clearUserInfo() {
        Map<String, Object> pushTags = new HashMap<String, Object>();
        pushTags.put("ixiUID", "");
        pushTags.put("userFullName", "");
        sendTags(pushTags);
    }

    /**
     * Sends the dnd tag and pushes the opposite value to the tracker profile under MSG-push. For
     * example, dnd true gives MSG-push false.
     */
    public void setDoNotDisturb(final boolean dnd) {
        Map<String, Object> pushTags = new HashMap<String, Object>();
        pushTags.put("dnd", dnd);
        sendTags(pushTags);
        
        // Update tracker profile with the negated dnd value
        Map<String, Object> profileUpdate = new HashMap<String, Object>() {
            {
                put("MSG-push", !dnd);
            }
        };
        JalronoTracker.getInstance().pushCleverTapProfile(profileUpdate);
    }
    
    /**
     * Asynchronous: results arrive only in the callback, and errors are logged without a retry.
     */
    private void sendTags(final Map<String, Object> pushTags) {
        PushManager.sendTags(appContext, pushTags, new SendPushTagsCallBack() {
            

            @Override
            public void taskStarted() {
                
            }
            
            @Override
            public void onSentTagsSuccess(Map<String, String> tags) {
                Log.i(TAG, "Tags Sent");
                // The account e-mails go out once: sendInitialTags reads this back.
                if (pushTags.containsKey("userEmails")) {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putBoolean("KEY_USER_EMAILS_SENT", true).apply();
                }
                
                // Debug-only round trip that logs every tag PushManager returns for this device.
                if (AppInfo.isDebuggable(appContext)) {
                    PushManager.getTagsAsync(appContext, new PushManager.GetTagsListener() {
                        

                        @Override
                        public void onTagsReceived(Map<String, Object> tags) {
                            Log.i(TAG, "Tags Received");
                            for (Map.Entry<String, Object> tag : tags.entrySet()) {
                                Log.i(TAG, "Tag: " + tag.getKey() + ", Value: " + tag.getValue());
                            }
                            
                        }
                        
                        @Override
                        public void onError(Exception e) {
                            
                        }

                    });
                }
            }

            @Override
            public void onSentTagsError(Exception e) {
                Log.i(TAG, "Tags Error");
            }
            
        });
    }
    
}
