/*
 * Holds the settings of one notification id (systemState, ifOpen, timestamp) and stores them as
 * JSON. The data lives in the SharedPreferences file named Constants.SP_KEY_NOTIFICATION, under
 * that constant followed by the id. The id itself is not part of the JSON. PushItemFactory sets
 * the id and then loads the stored values.
 */
package com.JalroNex.speedDiabloLOL;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PushItem {

    private int id;

    private boolean systemState = false;
    private boolean ifOpen = true;
    private long timestamp = 0;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public boolean getSystemState() {
        return systemState;
    }
    public void setSystemState(boolean systemState) {
        this.systemState = systemState;
    }
    public boolean isIfOpen() {
        return ifOpen;
    }
    public void setIfOpen(boolean ifOpen) {
        this.ifOpen = ifOpen;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    /**
     * The JSON omits id. The result is "" if building it fails.
     */
    @Override
    public String toString() {
        String s = "";
        try {
            JSONObject json = new JSONObject();
            json.put("systemState", this.getSystemState());
            json.put("ifOpen", this.isIfOpen());
            json.put("timestamp", this.getTimestamp());
            s = json.toString();
        }catch (JSONException e) {
        }
        return s;
    }
    public void save(Context context) {
        // For id 3 the key is Constants.SP_KEY_NOTIFICATION + "3". commit() writes synchronously.
        saveStrValue(context, Constants.SP_KEY_NOTIFICATION + this.getId(), this.toString());
    }
    /**
     * The opt defaults match the field defaults. A missing key or the "" of an unsaved id throws
     * and is ignored, which leaves systemState false, ifOpen true and timestamp 0.
     */
    private void stringToObject(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            this.setIfOpen(jsonObject.optBoolean("ifOpen", true));
            this.setTimestamp(jsonObject.optLong("timestamp", 0));
            this.setSystemState(jsonObject.optBoolean("systemState", false));
        } catch (Exception e) {
        }
    }

    private static void saveStrValue(Context context,String sKey, String strInfo) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.SP_KEY_NOTIFICATION, Context.MODE_PRIVATE).edit();
        editor.putString(sKey, strInfo).commit();
    }

    private static String getStrValue(Context context, String sKey) {
        String strValue = context.getSharedPreferences(Constants.SP_KEY_NOTIFICATION, Context.MODE_PRIVATE).getString(sKey, "");
        return strValue;
    }
    public static class PushItemFactory {
        /**
         * Never returns null. An unsaved id yields an item with only its id set and default
         * values.
         */
        public static PushItem getPushItemById(Context context, int id) {
            PushItem item = new PushItem();
            item.setId(id);
            String jsonStr = getStrValue(context, Constants.SP_KEY_NOTIFICATION + id);
            item.stringToObject(jsonStr);
            return item;
        }
    }
}
