/*
 * Detects whether any package from a list is installed and calls CheckCallback when one is. The
 * list starts from a semicolon-separated string resource. When BLHelper.CheckNetWork() returns 1,
 * a background thread first asks the server for a replacement list and then checks. Otherwise the
 * local list is checked on the caller's thread. The callback can therefore run on either thread.
 * setBlackName separately posts device identifiers to a URL read from resources.
 */
package com.JalroNex.speedDiabloLOL;

import android.content.Context;

import com.superstickhero.heroported.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifiersCheck {
    private static String TEST_URL = "http://203.0.113.18:19020/blacklist/addset";

    /**
     * Base of a GET query; it ends with '?' because SendModifiersTask appends the parameters
     * directly.
     */
    private static String RELEASE_URL_CHECK = "http://if.check.example/heroportedbe/Verifyuser/verpacket?";

    Context   lolContext;
    private List<String> packageItems = null;

    CheckCallback onChecked;
    public interface CheckCallback {
        void onChecked();
    }

    /**
     * Splits the packagename resource on ';' into packageItems, which is the list used when the
     * server supplies none.
     */
    ModifiersCheck(Context lol,CheckCallback check) {
        onChecked = check;
        lolContext = lol;

        packageItems = new ArrayList<String>();
        String[] sPag = Utils.string2Arr(lolContext.getResources().getString(R.string.packagename),";");
        for (int ii=0;ii<sPag.length;ii++) {
            packageItems.add(sPag[ii]);
        }
    }

    /**
     * Runs on its own thread, ignores the response and only prints exceptions.
     */
    public void setBlackName() {
        final Runnable runnable = new Runnable( ) {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("did",BLHelper.getDeviceID());
                map.put("appkey",BLHelper.getAppKey());
                map.put("ch",BLHelper.getChannelCode());
                map.put("ver",BLHelper.getVersion());
                try
                {
                    String postData = Utils.mapToString(map, true);
                    String Url = lolContext.getResources().getString(R.string.xiugaiqi_black_url);
                    Utils.sendPost(Url,postData);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }


    /**
     * Only a CheckNetWork() result of 1 takes the network path. Any other value checks the
     * resource list synchronously.
     */
    public void checkModifiers() {
        if(BLHelper.CheckNetWork()==1) {
            startModifiersTask();
        }else {
            if(findModifier()) {
                onChecked.onChecked();
            }
        }
    }

    public void  startModifiersTask() {
        new Thread(new SendModifiersTask()).start();
    }

    private class SendModifiersTask implements Runnable {
        public SendModifiersTask() {
        }

        @Override
        public void run() {
            try
            {
                String did = "did=" + BLHelper.getDeviceID();
                String appkey = "&appkey=" + BLHelper.getAppKey();
                String ch = "&ch=" + BLHelper.getChannelCode();
                String ver = "&ver=" + BLHelper.getVersion();
                // Values are appended as they are, giving did=…&appkey=…&ch=…&ver=… after the '?'.
                String URL = RELEASE_URL_CHECK + did + appkey + ch + ver;
                String json = Utils.sendGet(URL);
                boolean succeed = false;
                JSONObject jsonObject = null;
                if (json != null && !json.equals("") && !json.isEmpty()) {
                    try {
                        jsonObject = new JSONObject(json);
                        int error = jsonObject.getInt("error");
                        succeed = (0 == error);
                    } catch (JSONException e) {
                    }
                }
                boolean bMod = false;
                if(succeed==true) {
                    String sName = "";
                    if(jsonObject!=null) {
                   try {
                           sName = jsonObject.getString("data");
                       } catch (JSONException e) {
                       }
                    }
                    // Only a non-empty "data" string replaces the list. On a missing or empty
                    // value the resource list stays in use.
                    if("".equals(sName)==false&&sName!=null) {
                        packageItems.clear();
                        String[] sPag = Utils.string2Arr(sName, ";");
                        for (int ii = 0; ii < sPag.length; ii++) {
                            packageItems.add(sPag[ii]);
                        }
                    }
                    bMod =  findModifier();
                }else {
                    // Failure of the request still checks the current list, so detection never
                    // depends on the server answering.
                    bMod =  findModifier();
                }
                if(bMod) {
                    onChecked.onChecked();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true at the first installed package. An empty list gives false.
     */
    private boolean findModifier() {
        boolean bMod = false;
        for (int j=0;j<packageItems.size();j++) {
            if (Utils.isHasPackage(lolContext,packageItems.get(j))) {
                bMod = true;
                break;
            }
        }
        return bMod;
    }
}
