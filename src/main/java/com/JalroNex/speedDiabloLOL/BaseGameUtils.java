package com.JalroNex.speedDiabloLOL;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The sign-in helpers of SaveGameCenter: setup check, failure resolution and error dialogs.
 */
public class BaseGameUtils {

    /** True when each of the named strings is set. */
    public static boolean verifySampleSetup(Activity activity, int... resIds) {
        // An empty resIds gives true.
        for (int resId : resIds) {
            if (TextUtils.isEmpty(activity.getString(resId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the failure's resolution for requestCode and returns true when it has one; otherwise
     * shows fallbackErrorMessage and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // A failed start falls through to the alert, so the caller still gets false.
                e.printStackTrace();
            }
        }
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /**
     * requestCode and actResp are not read; only the errorDescription resource is shown.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
        showAlert(activity, activity.getString(errorDescription));
    }

    private static void showAlert(Activity activity, String message) {
        // The OK button has no listener; it only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }
}
