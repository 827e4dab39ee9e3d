/*
 * Adds nothing to Fragment; subclasses supply their own views.
 */
package com.jalrono.lib.components.calendar;

import android.support.v4.app.Fragment;

/**
 * Plain support {@link Fragment} that screens such as the train cover extend.
 */
public class BlankFragment extends Fragment {

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public BlankFragment() {
    }
}
