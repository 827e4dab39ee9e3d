/*
 * Compound phone-number input that inflates a layout with a prefix field, a number field and a
 * validating input layout. setCountryView writes "+" and the ISD code into the prefix and loads
 * the country's flag over the network, drawing it left of the prefix with a down arrow on the
 * right. Subclasses can swap the layout and its params by overriding getLayout and
 * createLayoutParams, which initViews calls during construction.
 */
package com.jalrono.lib.auth.signup.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalrono.lib.auth.AuthResource;
import com.jalrono.lib.auth.signup.model.Country;
import com.jalrono.lib.components.view.AutoValidatingTextInputLayout;
import com.jalrono.lib.utils.NetworkUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PhoneView extends LinearLayout {

    private EditText prefixEditText;
    private EditText phoneNumberEditText;
    private AutoValidatingTextInputLayout phoneInputLayout;
    // Picasso holds a target only weakly, so the view keeps the flag's target until it loads.
    private Target flagTarget;

    public PhoneView(Context context) {
        super(context);
        initViews();
    }

    public PhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        context.getTheme().obtainStyledAttributes(
                attrs,
                AuthResource.Styleable.password_view,
                0, 0);
        initViews();
    }

    public PhoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        context.getTheme().obtainStyledAttributes(
                attrs,
                AuthResource.Styleable.password_view,
                0, 0);
        initViews();
    }

    private void initViews() {
        setLayoutParams(createLayoutParams());
        // Inflating with this view as root attaches the layout's children here, so the id lookups
        // below search this view.
        View view = inflate(getContext(), getLayout(), this);
        prefixEditText = (EditText) view.findViewById(AuthResource.Id.ed_prefix);
        phoneNumberEditText = (EditText) view.findViewById(AuthResource.Id.ed_phone_number);
        phoneInputLayout = (AutoValidatingTextInputLayout) view.findViewById(AuthResource.Id.text_input_phone_number);
    }

    public void setCountryView(Country country) {
        // For a country code of "IN" this loads the base URL followed by
        // "/img/flags/country_IN.png".
        String url = NetworkUtils.getBaseUrl() + "/img/flags/country_" + country.getCountryCode() + ".png";
        // Each call replaces the stored target, so only the latest flag request stays referenced.
        Picasso.with(getContext()).load(url).into(flagTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Both drawables are set together only after the bitmap arrives; until then the
                // prefix keeps its earlier icons.
                if (getContext() != null) {
                    BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), bitmap);
                    prefixEditText.setCompoundDrawablesWithIntrinsicBounds(
                            icon, null, getContext().getResources().getDrawable(AuthResource.Drawable.auth_ic_down_arrow),
                            null);
                }
            }

            // A failed load leaves the current prefix drawables unchanged.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
        // An ISD code of 91 shows "+91"; the text is set at once and does not wait for the flag.
        prefixEditText.setText("+" + country.getIsdCode());
    }

    /**
     * Override point for subclasses; the width fills the parent and the height wraps the content.
     */
    protected RelativeLayout.LayoutParams createLayoutParams() {
        return new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Override point for subclasses; the layout returned must contain ed_prefix, ed_phone_number
     * and text_input_phone_number, or the casts in initViews fail.
     */
    protected int getLayout() {
        return AuthResource.Layout.auth_fragment_view;
    }

}
