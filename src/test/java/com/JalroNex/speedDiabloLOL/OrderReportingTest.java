/*
 * Drives order reporting end to end. Orders go into IAPOrderManager or GoogleIAPOrderManager after
 * the activity's onCreate has started their tasks. Each manager keeps its pending orders as Base64
 * JSON in its own preferences file, and FakeGameServer records each upload. The tests cover the
 * fields sent, removal from storage on success, retry with a raised count after a refusal or a
 * failed connection, and dropping week-old orders at init. They also cover sending lower counts
 * first and createOrderFromJson giving null when a field is missing.
 */
package com.JalroNex.speedDiabloLOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Purchase-order reporting by IAPOrderManager and GoogleIAPOrderManager. */
@RunWith(RobolectricTestRunner.class)
public class OrderReportingTest {
    /**
     * In seconds, because order timestamps here are in seconds, as now() shows.
     */
    private static final long DAY = 24L * 60 * 60;
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeGameServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-orders");
        server = new FakeGameServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The price is fixed at 4.99 so money and amount can be compared as text.
     */
    private static IAPOrder order(String id, String buyId, long count, long timestamp) {
        IAPOrder order = new IAPOrder();
        order.setOrderId(id);
        order.setPrice(4.99);
        order.setBuyId(buyId);
        order.setCount(count);
        order.setTimestamp(timestamp);
        return order;
    }

    private String stored(String file) {
        // The value is Base64 of a JSON array; an absent key decodes to an empty string, and a
        // store with every order sent reads "[]".
        String value = app.getSharedPreferences(file, 0).getString("orders", "");
        return new String(Base64.decode(value, Base64.DEFAULT));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void iapOrdersReachTheServerAndLeaveTheStore() {
        server.reply(FakeGameServer.ORDER_PATH, "{\"error\":0}");
        Robolectric.buildActivity(DiabloLOL.class).setup();
        IAPOrderManager.getInstance().addOrder(order("GPA.1", "buyid_006", 0, now()));
        IAPOrderManager.getInstance().addOrder(order("GPA.2", "buyid_100", 0, now()));

        List<Map<String, String>> sent = server.await(FakeGameServer.ORDER_PATH, 2);
        // The two uploads may arrive in either order, so they are matched by order id.
        Map<String, String> first = sent.get(0).get("order").equals("GPA.1") ? sent.get(0) : sent.get(1);
        Map<String, String> second = first == sent.get(0) ? sent.get(1) : sent.get(0);
        assertEquals("if.game.example", first.get("_host"));
        assertEquals("device-orders", first.get("did"));
        assertEquals("4.99", first.get("money"));
        // One RSA block under a 2048-bit key is 256 bytes.
        assertEquals(256, Base64.decode(first.get("rsa"), Base64.DEFAULT).length);
        // buyid_006 yields type 1 and val 300, while buyid_100 sends no type field at all.
        assertEquals("1", first.get("type"));
        assertEquals("300", first.get("val"));
        assertEquals(BLHelper.getAppKey(), first.get("appkey"));
        assertEquals(BLHelper.getChannelCode(), first.get("ch"));
        assertEquals("1.0.0", first.get("ver"));
        assertFalse(second.containsKey("type"));
        // Success removes the order; polling allows for the store being written after the reply.
        FakeGameServer.waitFor(() -> stored("ORDER_DATA").equals("[]"));
    }

    @Test
    public void googleOrdersReachTheServerAndLeaveTheStore() {
        server.reply(FakeGameServer.GOOGLE_ORDER_PATH, "{\"error\":0}");
        Robolectric.buildActivity(DiabloLOL.class).setup();
        // A Google order is built from the JSON of a plain IAPOrder.
        GoogleIAPOrder order = GoogleIAPOrder.createOrderFromJson(order("GPA.3", "buyid_007", 0, now()).toString());
        // Holding the reply shows that the order is stored before its upload completes.
        server.gate = new CountDownLatch(1);
        GoogleIAPOrderManager.getInstance().addOrder(order);
        assertTrue(stored("GOOGLEORDER_DATA").contains("GPA.3"));
        server.gate.countDown();

        Map<String, String> sent = server.await(FakeGameServer.GOOGLE_ORDER_PATH, 1).get(0);
        assertEquals("device-orders", sent.get("did"));
        assertEquals("GPA.3", sent.get("osn"));
        assertEquals("4.99", sent.get("amount"));
        assertEquals("buyid_007", sent.get("gid"));
        assertEquals(BLHelper.getAppKey(), sent.get("appkey"));
        assertEquals(BLHelper.getChannelCode(), sent.get("ch"));
        assertEquals("1.0.0", sent.get("ver"));
        FakeGameServer.waitFor(() -> stored("GOOGLEORDER_DATA").equals("[]"));
    }

    @Test
    public void refusedOrUnreachableOrderIsSentAgainAfterTheDelay() throws Exception {
        // A reply with error 1 counts as a refusal.
        server.reply(FakeGameServer.ORDER_PATH, "{\"error\":1}");
        Robolectric.buildActivity(DiabloLOL.class).setup();
        IAPOrder refused = order("GPA.4", "buyid_006", 0, now());
        IAPOrderManager.getInstance().addOrder(refused);
        server.await(FakeGameServer.ORDER_PATH, 1);
        // Each failed attempt raises the order's count by one and keeps the order in storage.
        FakeGameServer.waitFor(() -> refused.getCount() == 1);
        assertTrue(stored("ORDER_DATA").contains("GPA.4"));

        server.close();
        // Moving the main looper's clock on 20 seconds fires the delayed retry, which now fails to
        // connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        FakeGameServer.waitFor(() -> refused.getCount() == 2);
        assertTrue(stored("ORDER_DATA").contains("GPA.4"));

        // A fresh server gives tearDown something to close.
        server = new FakeGameServer();
    }

    @Test
    public void initDropsOrdersAWeekOld() {
        String week = order("GPA.old", "buyid_006", 0, now() - 7 * DAY).toString();
        String day = order("GPA.new", "buyid_006", 0, now() - DAY).toString();
        // The store holds a JSON array of quoted order-JSON strings.
        String stored = "[" + org.json.JSONObject.quote(week) + "," + org.json.JSONObject.quote(day) + "]";
        app.getSharedPreferences("ORDER_DATA", 0).edit()
                .putString("orders", Base64.encodeToString(stored.getBytes(), Base64.DEFAULT)).commit();
        server.reply(FakeGameServer.ORDER_PATH, "{\"error\":0}");

        Robolectric.buildActivity(DiabloLOL.class).setup();
        // The week-old order is already gone when setup returns, before any upload.
        assertFalse(stored("ORDER_DATA").contains("GPA.old"));
        assertEquals("GPA.new", server.await(FakeGameServer.ORDER_PATH, 1).get(0).get("order"));
    }

    @Test
    public void lowerCountIsSentFirst() throws Exception {
        server.reply(FakeGameServer.ORDER_PATH, "{\"error\":0}");
        Robolectric.buildActivity(DiabloLOL.class).setup();
        // The gate keeps the first order in flight, so the next two wait in the queue together.
        server.gate = new CountDownLatch(1);
        IAPOrderManager.getInstance().addOrder(order("GPA.busy", "buyid_006", 0, now()));
        // Gives the first upload time to start before the others are added.
        Thread.sleep(300);
        IAPOrderManager.getInstance().addOrder(order("GPA.retried", "buyid_006", 3, now()));
        IAPOrderManager.getInstance().addOrder(order("GPA.fresh", "buyid_006", 0, now()));
        server.gate.countDown();

        List<Map<String, String>> sent = server.await(FakeGameServer.ORDER_PATH, 3);
        // Index 0 is the gated order; of the two queued orders, count 0 is sent before count 3.
        assertEquals("GPA.fresh", sent.get(1).get("order"));
        assertEquals("GPA.retried", sent.get(2).get("order"));
    }

    @Test
    public void orderJsonMissingAFieldGivesNull() {
        // An IAPOrder without buyid and a GoogleIAPOrder without timestamp each give null.
        assertNull(IAPOrder.createOrderFromJson("{\"orderId\":\"a\",\"price\":1,\"count\":0,\"timestamp\":1}"));
        assertNull(GoogleIAPOrder.createOrderFromJson("{\"orderId\":\"a\",\"price\":1,\"count\":0,\"buyid\":\"b\"}"));
    }
}
