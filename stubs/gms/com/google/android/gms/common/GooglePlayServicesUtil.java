/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil: a plain dialog naming the error.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    /**
     * Unlike Play services, this stub ignores requestCode and only names the error in a plain
     * alert.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String name = errorCode == ConnectionResult.SERVICE_MISSING ? "SERVICE_MISSING"
                : errorCode == ConnectionResult.SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "error " + errorCode;
        return new AlertDialog.Builder(activity)
                .setTitle("Google sign-in")
                .setMessage("Google sign-in is not available: " + name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
