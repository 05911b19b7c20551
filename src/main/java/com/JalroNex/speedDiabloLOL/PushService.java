/*
 * A started service that handles an int extra "type" on each start command. It picks a message
 * from the notif_info string array for that type. It posts a notification opening StartGameAtivity
 * when that type's check, based on PushItem records, passes. Every notification uses id 0, so a
 * new one replaces the one shown. START_STICKY lets the system restart the service with a null
 * intent, which onStartCommand skips.
 */
package com.JalroNex.speedDiabloLOL;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.superstickhero.heroported.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Calendar;
import java.util.TimeZone;

public class PushService extends Service {
    private MsgHandler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("PushService", "onCreate");
        mHandler = new MsgHandler(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("PushService", "onDestroy");
    }

    /**
     * Matches running services by class name against PushService and stops at the first match.
     */
    public static boolean isServiceWorked(Context context) {
        boolean ret = false;
        ActivityManager myManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0 ; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals(PushService.class.getName())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Tapping opens StartGameAtivity through a one-shot PendingIntent with request code 0.
     * setAutoCancel(false) leaves the notification shown after a tap.
     */
    private static void sendNotification(Context context, String messageBody) {
        Intent intent = new Intent(context, StartGameAtivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(false)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each notification replace the previous one.
        notificationManager.notify(0 , notificationBuilder.build());
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String[] arrInfo = getResources().getStringArray(R.array.notif_info);
            int msgType = intent.getIntExtra("type", 0);

            String sInfo;
            // Types above the array length use the last entry. With five entries, type 6 gives
            // arrInfo[4] and type 3 gives arrInfo[2].
            if (msgType > arrInfo.length) {
                sInfo = arrInfo[arrInfo.length - 1];

            }
            else {
                sInfo = arrInfo[msgType - 1];
            }

            // Cases 5 and 6 chain checks with ||, so the later checks do not run once one returns
            // true. Each check reads and may save its own PushItem.
            switch(msgType) {
                case 1:
                    if (doCheckChallengeMission()) {
                        sendNotification(getApplication(), sInfo);
                    }
                    break;
                case 2:
                    if (doCheckUnactivie()) {
                        sendNotification(getApplication(), sInfo);
                    }
                    break;
                case 3:
                    if (doCheckPK()) {
                        sendNotification(getApplication(), sInfo);
                    }
                    break;
                case 4:
                    if (doCheckRemainsMission()) {
                        sendNotification(getApplication(), sInfo);
                    }
                    break;
                case 5:
                    if (doCheckHeroMission() ||
                        doCheckInstanceMission()) {
                        sendNotification(getApplication(), sInfo);
                    }
                    break;
                case 6:
                    if (doCheckRemainsMission() ||
                        doCheckHeroMission() ||
                        doCheckInstanceMission() ||
                        doCheckPK()) {
                        sendNotification(getApplication(), sInfo);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * True when the item's systemState is on and either ifOpen is set or its timestamp is not on
     * today's calendar date in GMT. For example, a timestamp from yesterday makes isRefreshTime
     * false, so a notification is sent.
     */
    private boolean doCheckRemainsMission() {
        boolean result = false;
        PushItem item = PushItem.PushItemFactory.getPushItemById(getApplication(), Constants.MSG_REMAINS_MISSION_REMAIN_COUNT);
        if (item != null) {
            if (item.getSystemState()) {
                if (item.isIfOpen()) {
                    result = true;
                }
                else if (!item.isIfOpen() && !isRefreshTime(item.getTimestamp(), TimeZone.getTimeZone("GMT"))) {
                    result = true;
                    item.save(getApplication());
                }
            }
        }
        return result;
    }

    /**
     * Same rule as doCheckRemainsMission, applied to the hero mission item.
     */
    private boolean doCheckHeroMission() {
        boolean result = false;
        PushItem item = PushItem.PushItemFactory.getPushItemById(getApplication(), Constants.MSG_HERO_MISSION_REMAIN_COUNT);
        if (item != null) {
            if (item.getSystemState()) {
                if (item.isIfOpen()) {
                    result = true;
                }
                else if (!item.isIfOpen() && !isRefreshTime(item.getTimestamp(), TimeZone.getTimeZone("GMT"))) {
                    result = true;
                    item.save(getApplication());
                }
            }
        }
        return result;
    }

    /**
     * Same rule as doCheckRemainsMission, applied to the instance mission item.
     */
    private boolean doCheckInstanceMission() {
        boolean result = false;
        PushItem item = PushItem.PushItemFactory.getPushItemById(getApplication(), Constants.MSG_INSTANCE_MISSION_REMAIN_COUNT);
        if (item != null) {
            if (item.getSystemState()) {
                if (item.isIfOpen()) {
                    result = true;
                }
                else if (!item.isIfOpen() && !isRefreshTime(item.getTimestamp(), TimeZone.getTimeZone("GMT"))) {
                    result = true;
                    item.save(getApplication());
                }
            }
        }
        return result;
    }
    /**
     * Same rule as the other mission checks, but the date is compared in the device's default time
     * zone instead of GMT.
     */
    private boolean doCheckChallengeMission() {
        boolean result = false;
        PushItem item = PushItem.PushItemFactory.getPushItemById(getApplication(), Constants.MSG_CHALLENGE_MISSION_REMAIN_COUNT);
        if (item != null) {
            if (item.getSystemState()) {
                if (item.isIfOpen()) {
                    result = true;
                }
                else if (!item.isIfOpen() && !isRefreshTime(item.getTimestamp(), TimeZone.getDefault())) {
                    result = true;
                    item.save(getApplication());
                }
            }
        }
        return result;
    }

    /**
     * Posts its own notification when item 1 has systemState and ifOpen set.
     */
    private void doCheckForge() {
        PushItem item = PushItem.PushItemFactory.getPushItemById(getApplication(), 1);
        if (item != null && item.getSystemState() && item.isIfOpen()) {
            sendNotification(getApplication(), "doCheckForge");
        }
    }

    /**
     * Posts its own notification when item 1 is enabled, then returns true whatever the item
     * holds. Case 3 therefore always continues to sendNotification, and that later notification
     * replaces this one under id 0.
     */
    private boolean doCheckPK() {
        PushItem item = PushItem.PushItemFactory.getPushItemById(getApplication(), 1);
        if (item != null && item.getSystemState() && item.isIfOpen()) {
            sendNotification(getApplication(), "doCheckPK");
        }
        return true;
    }

    /**
     * True when systemState is set and more than 2 calendar days have passed since the timestamp
     * in the device zone. For example, last day-of-year 100 and today 103 gives 3.
     */
    private boolean doCheckUnactivie() {
        boolean result = false;
        PushItem item = PushItem.PushItemFactory.getPushItemById(getApplication(), Constants.MSG_UNACTIVIE_PUSH);
        if (item != null && item.getSystemState() && daysDisOfTwo(item.getTimestamp(), TimeZone.getDefault()) > 2) {
            result = true;
        }
        return result;
    }


    /**
     * Timestamps here are milliseconds. The result is true only when both fall on the same year,
     * month and day in timeZone.
     */
    private boolean isRefreshTime(long lastTimestamp, TimeZone timeZone) {
        long currentTimestamp = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance(timeZone);

        cal.setTimeInMillis(currentTimestamp);
        int curYear = cal.get(Calendar.YEAR);
        int curMonth = cal.get(Calendar.MONTH) + 1;
        int curDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTimeInMillis(lastTimestamp);
        int lastYear = cal.get(Calendar.YEAR);
        int lastMonth = cal.get(Calendar.MONTH) + 1;
        int lastDay = cal.get(Calendar.DAY_OF_MONTH);

        return (curYear == lastYear &&
                curMonth == lastMonth &&
                curDay == lastDay);
    }

    /**
     * Counts calendar days between the timestamp and now in timeZone. For example, day 364 of a
     * 365-day year to day 2 of the next year gives 2 - 364 + 365 = 3. A timestamp in a later year
     * than now returns 0.
     */
    private static int daysDisOfTwo(long lastTimestamp, TimeZone timeZone) {
        int iRet = 0;
        long currentTimestamp = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance(timeZone);

        cal.setTimeInMillis(currentTimestamp);
        int curYear = cal.get(Calendar.YEAR);
        int curDay = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTimeInMillis(lastTimestamp);

        int lastYear = cal.get(Calendar.YEAR);
        int lastDay = cal.get(Calendar.DAY_OF_YEAR);

        if(curYear>lastYear) {
            // Adds the length of each year from the last one up to the current one.
            iRet = curDay-lastDay;
            for (int year = lastYear; year < curYear; year++) {
                cal.set(Calendar.YEAR, year);
                iRet += cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
        }
        else if(lastYear == curYear) {
            iRet = curDay-lastDay;
        }
        return iRet;
    }

    /**
     * Holds the service weakly and handles no messages.
     */
    private static class MsgHandler extends Handler {
        private WeakReference<PushService> reference;

        public MsgHandler(PushService service) {
            reference = new WeakReference<PushService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
 
}
