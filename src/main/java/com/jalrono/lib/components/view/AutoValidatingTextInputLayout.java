/*
 * Adds no behaviour of its own. The three constructors mirror TextInputLayout's, so the view can
 * be built in code or inflated from XML, where the two-argument one is used.
 */
package com.jalrono.lib.components.view;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

/**
 * The TextInputLayout the auth views wrap their fields in; the hint floats as its label.
 */
public class AutoValidatingTextInputLayout extends TextInputLayout {

    public AutoValidatingTextInputLayout(Context context) {
        super(context);
    }

    public AutoValidatingTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoValidatingTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
