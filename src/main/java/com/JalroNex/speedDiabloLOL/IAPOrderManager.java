/*
 * Queues purchase orders for reporting to a server and keeps every unconfirmed order in
 * SharedPreferences so it survives a restart. init must run first: it creates the queue and
 * handler, then reloads stored orders that are younger than MAX_TIME_STORE into both the list and
 * the queue. addOrder stores and persists an order, then queues it. SendOrderTask takes orders one
 * at a time and posts them. If the server confirms, the order leaves the list and the handler
 * saves. Otherwise the handler queues the order again after DELAY_COUNT milliseconds, without
 * storing it twice.
 */
package com.JalroNex.speedDiabloLOL;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPOrderManager {
    /**
     * Retry delay in milliseconds, 1000 * 20 = 20000, which is 20 seconds. It is passed to
     * sendMessageDelayed when a send fails.
     */
    private static int DELAY_COUNT = 1000 * 20;
    /**
     * Seven days in seconds, 60 * 60 * 24 * 7 = 604800. loadFromLocal compares it with the current
     * time in seconds minus an order's timestamp.
     */
    private static final long MAX_TIME_STORE = 60 * 60 * 24 * 7;
    private static final String FILE_NAME = "ORDER_DATA";

    private static final String URL_TEST = "http://203.0.113.18:18130/vip/addorderlog";
    private static final String URL_RELEASE  = "http://if.game.example/heroportedbe/vip/addorderlog";

    private static final int ORDER_TYPE_COIN = 0;
    private static final int ORDER_TYPE_DIAMOND = 1;

    /**
     * Orders waiting to be posted. take() blocks the sender thread while it is empty. The queue
     * orders elements by their natural ordering, so IAPOrder must be Comparable.
     */
    private PriorityBlockingQueue<IAPOrder> mPriorityQueue;
    // Every order not yet confirmed, also while it is being sent or waits to be sent again.
    private final List<IAPOrder> mStoredOrders = new CopyOnWriteArrayList<>();
    private Thread m_SendOrderThread = null;
    private volatile boolean isRunning = false;
    private static IAPOrderManager instance = null;
    private MsgHandler mHandler = null;
    private HashMap<String, OrderInfo> mapOrderInfo = null;

    private DiabloLOL mActivity = null;

    private IAPOrderManager() {
    }

    public static IAPOrderManager getInstance() {
        if (instance == null) {
            instance = new IAPOrderManager();
        }
        return instance;
    }

    /**
     * Both collections are cleared before loading, so calling init again does not duplicate stored
     * orders. The handler is built here with no Looper argument, so it binds to the calling
     * thread's Looper; that thread must have one.
     */
    public void init(DiabloLOL activity) {
        if (mPriorityQueue == null) {
            mPriorityQueue = new PriorityBlockingQueue<>();
        }
        mPriorityQueue.clear();
        mStoredOrders.clear();
        mActivity = activity;
        mHandler = new MsgHandler(this);
        loadFromLocal();
        initMap();
    }

    /**
     * Buy ids found here add "type" and "val" fields to the posted data. An order whose buy id is
     * absent is still posted, without those two fields.
     */
    private void initMap() {
        mapOrderInfo = new HashMap<>();
        mapOrderInfo.put("buyid_006",                   new OrderInfo (ORDER_TYPE_DIAMOND, 300));
        mapOrderInfo.put("buyid_007",                   new OrderInfo (ORDER_TYPE_DIAMOND, 1500));
        mapOrderInfo.put("buyid_008",                   new OrderInfo (ORDER_TYPE_DIAMOND, 600));
        mapOrderInfo.put("buyid_009",                   new OrderInfo (ORDER_TYPE_DIAMOND, 3200));
    }

    /**
     * Only one sender thread exists at a time. isRunning is set before start() so the loop's first
     * check passes.
     */
    public void startTask() {
        if (m_SendOrderThread == null) {
            m_SendOrderThread = new Thread(new SendOrderTask());
            isRunning = true;
            m_SendOrderThread.start();
        }
    }

    /**
     * Only the flag and the reference are cleared. A thread blocked in take() stays blocked until
     * the next order arrives; it then posts that order and exits at the loop check.
     */
    public void stopTask() {
        if (m_SendOrderThread != null) {
            try {
                isRunning = false;
                m_SendOrderThread = null;
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    public void addOrder(IAPOrder order) {
        addOrder(order,false);
    }

    /**
     * again is true only for retries from the handler. Such an order is still in mStoredOrders, so
     * it is only queued again and not saved again.
     */
    private void addOrder(IAPOrder order, boolean again) {
        try {
            if(again==false) {
                mStoredOrders.add(order);
                saveToLocal();
            }
            mPriorityQueue.put(order);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Orders that fail to parse, or that are at least 604800 seconds old, are dropped. For
     * example, one stamped 700000 seconds ago is skipped. A JSONException keeps the orders loaded
     * before it. The final save rewrites the store without the dropped orders.
     */
    private void loadFromLocal() {
        long timeStamp = System.currentTimeMillis()/1000;
        String jsonString = getStrValue(mActivity, "orders");
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                mPriorityQueue.clear();
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    IAPOrder order = IAPOrder.createOrderFromJson(array.getString(i));
                    if (order != null && timeStamp-order.getTimestamp() < MAX_TIME_STORE) {
                        mStoredOrders.add(order);
                        mPriorityQueue.add(order);
                    }
                }
            } catch (JSONException e) {
            }
        }
        saveToLocal();
    }

    /**
     * Orders are written from mStoredOrders, not from the queue, so orders waiting out a retry
     * delay are still saved. i only advances on success, so the array has no gaps. Nothing is
     * written before init has created the queue.
     */
    private void saveToLocal() {
        if (mPriorityQueue != null) {
            JSONArray array = new JSONArray();
            int i = 0;
            for (IAPOrder order : mStoredOrders) {
                try {
                    array.put(i, order.toString());
                    i++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveStrValue(mActivity, "orders", array.toString());
        }
    }

    /**
     * Stores the string Base64-encoded under sKey in the ORDER_DATA preferences. commit() writes
     * synchronously.
     */
    private static void saveStrValue(Context context,String sKey, String strInfo) {
        String encodeString = Base64.encodeToString(strInfo.getBytes(), Base64.DEFAULT);
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(sKey, encodeString).commit();
    }

    /**
     * A missing key yields "", which decodes to an empty string, so loadFromLocal skips parsing.
     */
    private static String getStrValue(Context context, String sKey) {
        String strValue = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(sKey, "");
        byte[] decodeString = Base64.decode(strValue, Base64.DEFAULT);
        return new String(decodeString);
    }

    private class SendOrderTask implements Runnable {

        public SendOrderTask () {
        }

        @Override
        public void run() {
            try {
                while(isRunning) {
                        IAPOrder order = mPriorityQueue.take();
                        HashMap<String, String> map = new HashMap<>();
                        map.put("did", BLHelper.getDeviceID());
                        map.put("order", order.getOrderId());
                        map.put("money", "" + order.getPrice());
                        // The "rsa" value is computed over did, order and money only. It is added
                        // before type, val, appkey, ch and ver, so those fields are not part of
                        // its input.
                        map.put("rsa", Utils.encodeToRSA(Utils.mapToString(map, false)));
                        OrderInfo info = mapOrderInfo.get(order.getBuyId());
                        if(info!=null) {
                            map.put("type", "" + info.type);
                            map.put("val", "" + info.num);
                        }
                        map.put("appkey",BLHelper.getAppKey());
                        map.put("ch",BLHelper.getChannelCode());
                        map.put("ver",BLHelper.getVersion());
                        String postData = Utils.mapToString(map, true);
                        String url = URL_RELEASE;
                        String json = Utils.sendPost(url,postData);
                        boolean succeed = false;
                        // Success requires a JSON body with an integer "error" equal to 0. An
                        // empty body, non-JSON text or a missing key all count as failure.
                        if (json != null && !json.equals("") && !json.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                int error = jsonObject.getInt("error");
                                succeed = (0 == error);
                            } catch (JSONException e) {
                            }
                        }
                        // A confirmed order is not queued again. Saving is left to the handler's
                        // thread through message 111.
                        if (succeed == true) {
                            // remove order
                            mStoredOrders.remove(order);
                            if (mHandler!=null) {
                                Message msg = new Message();
                                msg.what = 111;
                                mHandler.sendMessage(msg);
                            }
                        }
                        else {
                            if(mHandler!=null) {
                                Message msg = new Message();
                                Bundle data = new Bundle();
                                // The count grows before the order goes into the Bundle, so each
                                // retry carries its attempt number.
                                order.setCount(order.getCount()+1);
                                data.putSerializable("order",order);
                                msg.setData(data);
                                msg.what = 222;
                                // After 20 seconds, message 222 makes the handler call
                                // addOrder(order, true). If mHandler is null the order is not
                                // retried, but it stays stored.
                                mHandler.sendMessageDelayed(msg, DELAY_COUNT);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception, including an interrupt during take(), ends the loop. The two
                    // lines below then reset the state so startTask can start a new thread.
                    ex.printStackTrace();
                }
                isRunning = false;
                m_SendOrderThread = null;
        }
    }

    /**
     * Holds the manager only weakly, so pending delayed messages do not keep it alive.
     */
    private static class MsgHandler extends Handler {

        private WeakReference<IAPOrderManager> ref;

        public MsgHandler(IAPOrderManager manager) {
            this.ref = new WeakReference<IAPOrderManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (ref == null) return;
            IAPOrderManager manager = ref.get();
            // 111 saves the remaining orders after a confirmation. 222 queues a failed order again
            // from its Bundle.
            switch (msg.what) {
                case 111:
                    manager.saveToLocal();
                    break;
                case 222:
                    Bundle data = msg.getData();
                    if(data!=null) {
                        IAPOrder order = (IAPOrder)data.getSerializable("order");
                        manager.addOrder(order,true);
                    }
                    break;
            }

        }
    }
    /**
     * type is ORDER_TYPE_COIN or ORDER_TYPE_DIAMOND, and num is the amount sent as "val".
     */
    private  class OrderInfo {
        int type;
        int num;
        public OrderInfo(int type,int num) {
            this.type = type;
            this.num = num;
        }
    }
}
