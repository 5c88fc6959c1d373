/*
 * Stand-in for the ad SDK's conversion tracker (outside code; no ad service is reached here):
 * it logs what it is given.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdManager {
    static final String TAG = "AdSDK";

    private final Context mContext;

    public AdManager(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    public void sendConversion(String url) {
        Log.i(TAG, "conversion " + url + " from " + mContext.getPackageName());
    }

    public void sendReengagementConversion(Intent intent) {
        Log.i(TAG, "re-engagement conversion " + intent);
    }
}
