/*
 * Counts clicks on a view and, on the fifth, shows a dialog listing every NetworkUtils.Environment
 * by its display name. Picking a row passes that environment and the view's context to
 * NetworkUtils.setEnvironment.
 */
package com.jalrono.lib.utils;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class EnvironmentPickerClickListener implements View.OnClickListener {

    public static final String TAG = EnvironmentPickerClickListener.class.getSimpleName();

    /**
     * Static, so every instance of this listener adds to the same count.
     */
    private static int clickCount = 0;

    // Shows the environment picker on every fifth click
    @Override
    public void onClick(final View view) {
        clickCount++;
        if (clickCount == 5) {
            final NetworkUtils.Environment[] environments = NetworkUtils.Environment.values();
            // Names follow the values() order, so the chosen index maps straight back into
            // environments.
            String[] environmentNames = new String[environments.length];
            for (int i=0; i<environments.length; i++) {
                environmentNames[i] = environments[i].getDisplayName();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Select Environment");
            builder.setItems(environmentNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NetworkUtils.Environment environment = environments[which];
                    NetworkUtils.setEnvironment(view.getContext(), environment);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // Resetting means another five clicks are needed before the dialog shows again.
            clickCount = 0;
        }
    }
}
