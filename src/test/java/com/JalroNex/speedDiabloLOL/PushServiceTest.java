/*
 * Follows a local notification from the alarm broadcast to the posted notification. alarm sends
 * the broadcast to AlarmReceiver and runs the main looper so the receiver can start PushService.
 * It then creates and starts that service from the captured intent, because Robolectric records
 * started services without running them. A PushItem saved beforehand decides the result: in these
 * tests alarm_1 reads item 4 and alarm_2 item 7. The item's state can switch it off, and its
 * timestamp with the open flag sets how long must pass before it notifies.
 */
package com.JalroNex.speedDiabloLOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.superstickhero.heroported.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Local push notifications: alarm broadcast, AlarmReceiver, PushService, notification. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * In milliseconds here, since PushItem timestamps are set from currentTimeMillis.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    private void saveItem(int id, boolean on, boolean open, long timestamp) {
        PushItem item = new PushItem();
        item.setId(id);
        item.setSystemState(on);
        item.setIfOpen(open);
        item.setTimestamp(timestamp);
        // Stored through the item's own save, where PushService reads it back.
        item.save(app);
    }

    /** The alarm's broadcast, as Android delivers it, and the service it starts; the notifications posted. */
    private List<Notification> alarm(String action) {
        app.sendBroadcast(new Intent(action).setClass(app, AlarmReceiver.class));
        // Lets the receiver run and start the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        }
        // Every notification posted so far in this test, not only the ones from this alarm.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void alarmPostsNotificationThatOpensTheGame() {
        // Item 4 is on and open, with a timestamp of 0 that is long past any waiting period.
        saveItem(4, true, true, 0);
        List<Notification> posted = alarm("alarm_1");

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app.getResources().getStringArray(R.array.notif_info)[0],
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The intent saved in the content PendingIntent is what a tap would launch.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartGameAtivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void itemThatIsOffGivesNoNotification() {
        saveItem(4, false, true, 0);
        assertTrue(alarm("alarm_1").isEmpty());
    }

    @Test
    public void closedItemNotifiesOnceADay() {
        // An item not opened is held back when its timestamp is now, but notifies once a full day
        // has passed.
        saveItem(4, true, false, System.currentTimeMillis());
        assertTrue(alarm("alarm_1").isEmpty());
        saveItem(4, true, false, System.currentTimeMillis() - DAY);
        assertEquals(1, alarm("alarm_1").size());
    }

    @Test
    public void comeBackNotifiesOnlyAfterMoreThanTwoDaysAway() {
        // Two days away is not enough for item 7 and three days is; its text is then the second
        // entry of notif_info.
        saveItem(7, true, true, System.currentTimeMillis() - 2 * DAY);
        assertTrue(alarm("alarm_2").isEmpty());
        saveItem(7, true, true, System.currentTimeMillis() - 3 * DAY);
        assertEquals(app.getResources().getStringArray(R.array.notif_info)[1],
                alarm("alarm_2").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void actionWithoutNumberStartsNoService() {
        saveItem(4, true, true, 0);
        // "alarm" has no trailing number, so no item is chosen and no service starts.
        app.sendBroadcast(new Intent("alarm").setClass(app, AlarmReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void isServiceWorkedWhilePushServiceRuns() {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With no running-service entries the check is false; the shadow's list then gets one
        // PushService entry.
        assertFalse(PushService.isServiceWorked(app));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        shadowOf(manager).setServices(Collections.singletonList(running));
        assertTrue(PushService.isServiceWorked(app));
    }
}
