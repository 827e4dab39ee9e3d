/*
 * Hosts a dismissable login screen that reports to a LoginCallback at most once. It reports
 * success when a local logged-in broadcast arrives, and cancellation when it is destroyed while
 * the user is still logged out. The receiver is registered in onCreate and unregistered in
 * onDestroy. Success goes through handler, which clears the listener, so onDestroy cannot also
 * report a cancel. The fragment removes itself by looking up its own tag, so it must be added
 * under CANONICAL_NAME.
 */
package com.jalrono.lib.auth.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.jalrono.lib.auth.IxiAuth;

public class LoginFragment extends Fragment {

    public static final String TAG = LoginFragment.class.getSimpleName();
    public static final String CANONICAL_NAME = LoginFragment.class.getCanonicalName();
    /**
     * Never assigned here; subclasses must set it, or onViewCreated attaches no tap-to-dismiss
     * listener.
     */
    protected View rootView;
    protected LoginCallback listener;
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The logged-out action is registered too, but only logged-in is acted on. With no
            // listener set, the broadcast is ignored and the fragment stays open.
            if (listener != null && intent != null && intent.getAction().equals("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN")) {
                handler.sendEmptyMessage(1);
                dismissLoginFragment();
            }
        }
    };

    /**
     * Created without a looper argument, so it binds to the looper of the thread that builds the
     * fragment. Message 1 means login succeeded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && listener != null) {
                listener.onLoginSuccessFull();
                listener = null;
            }
        }
    };

    public void setCallbacks(LoginCallback callbacks) {
        listener = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN");
        loginFilter.addAction("com.jalrono.lib.auth.ACTION_USER_LOGGED_OUT");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, loginFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (rootView != null) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLoginFragment();
                }
            });
        }
    }

    private void dismissLoginFragment() {
        // Removal is posted to run later rather than done inside the receiver or click handler.
        // commitAllowingStateLoss lets it go through even after the activity has saved its state.
        // The null checks cover a fragment that is already detached or already removed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Fragment loginFragment = getActivity().getSupportFragmentManager().findFragmentByTag(CANONICAL_NAME);
                    if (loginFragment != null) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .remove(loginFragment)
                                .commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        // onDestroy runs before onDetach, so a listener not yet cleared by a success message still
        // receives the cancel call here.
        if (!IxiAuth.getInstance().isLoggedIn() && listener != null) {
            listener.onLoginCancelled();
        }
        listener = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    /**
     * Callback for the result of the login
     */
    public interface LoginCallback {

        void onLoginSuccessFull();

        void onLoginCancelled();
    }
}
