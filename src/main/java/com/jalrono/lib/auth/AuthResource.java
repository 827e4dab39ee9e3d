/*
 * Gives the auth classes their layout, view id, string, drawable, styleable and attribute ids
 * through nested holders, so only this class imports com.jalrono.mypnr.R. Each holder copies its
 * values from R when it is first loaded, and the auth views and fragments read them like R fields,
 * for example AuthResource.Layout.auth_fragment_login.
 */
package com.jalrono.lib.auth;

import com.jalrono.mypnr.R;

/**
 * The auth library's resources under the names its classes use. Each field is the generated id
 * in the app's R, which all R packages share.
 */
public final class AuthResource {

    /**
     * Layouts inflated by the auth screens; auth_fragment_login is the one SocialLoginFragment
     * inflates.
     */
    public static final class Layout {
        public static final int auth_password_view = R.layout.auth_password_view;
        public static final int auth_fragment_view = R.layout.auth_fragment_view;
        public static final int auth_activity_google_plus_authentication = R.layout.auth_activity_google_plus_authentication;
        public static final int auth_fragment_login = R.layout.auth_fragment_login;
    }

    public static final class Id {
        public static final int ed_password = R.id.ed_password;
        public static final int iv_show_hide = R.id.iv_show_hide;
        public static final int tv_minimum_characters_limit = R.id.tv_minimum_characters_limit;
        public static final int input_layout_password = R.id.input_layout_password;
        public static final int ed_prefix = R.id.ed_prefix;
        public static final int ed_phone_number = R.id.ed_phone_number;
        public static final int text_input_phone_number = R.id.text_input_phone_number;
        public static final int iv_background_image = R.id.iv_background_image;
        public static final int btn_sign_in = R.id.btn_sign_in;
        public static final int tv_login_title = R.id.tv_login_title;
        public static final int btn_login_google = R.id.btn_login_google;
        public static final int btn_login_truecaller = R.id.btn_login_truecaller;
    }

    public static final class StringResources {
        public static final int login_failed = R.string.login_failed;
    }

    public static final class Drawable {
        public static final int auth_ic_down_arrow = R.drawable.auth_ic_down_arrow;
    }

    public static final class Styleable {
        /**
         * The attribute array to pass to obtainStyledAttributes for a password view;
         * password_view_hint is an index into the TypedArray it returns.
         */
        public static final int[] password_view = R.styleable.password_view;
        /** The view's android:hint. */
        public static final int password_view_hint = R.styleable.password_view_android_hint;
    }

    /** Theme attributes; colorAccent is resolved from the theme, not a color resource. */
    public static final class Attr {
        public static final int colorAccent = R.attr.colorAccent;
    }
}
