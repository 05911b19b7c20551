/*
 * Sends the device's Firebase messaging token to a push server whenever Firebase reports a new
 * token. onTokenRefresh reads the current token and hands it to sendToServer, which can also be
 * called directly with any context. The HTTP post runs on a new thread, and its reply is only
 * logged.
 */
package com.JalroNex.speedDiabloLOL;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.superstickhero.heroported.R;

import java.util.HashMap;

public class GameFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "PushService";

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
        sendToServer(getApplication(), FirebaseInstanceId.getInstance().getToken());
    }

    public static void sendToServer(final Context context, final String token) {
        // A null or empty token sends nothing.
        if (!TextUtils.isEmpty(token)) {
            BLHelper.init(context);
            // send token to server
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> paras = new HashMap<>();
                        paras.put("did", BLHelper.getDeviceID());
                        paras.put("appkey", BLHelper.getAppKey());
                        paras.put("ch", BLHelper.getChannelCode());
                        paras.put("ver", BLHelper.getVersion());
                        paras.put("token", token);
                        // Replaces the "ver" value put above, so the server receives the Android
                        // SDK level under that key.
                        paras.put("ver", Build.VERSION.SDK_INT + "");
                        // The form body and the server address come from the Utils helpers and the
                        // push_release string resource.
                        String postData = Utils.mapToString(paras, true);
                        String url = context.getString(R.string.push_release);
                        String json = Utils.sendPost(url, postData);
                        Log.e(TAG, "sendToServer" + json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
