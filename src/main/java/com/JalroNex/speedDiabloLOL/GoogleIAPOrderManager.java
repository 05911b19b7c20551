/*
 * Keeps purchase orders that still need server confirmation and posts them in the background until
 * the server accepts each one. addOrder records a new order, saves the list as Base64 JSON in
 * shared preferences and puts the order in a priority queue. A worker started by startTask posts
 * queued orders. On success it drops the order and saves again through the handler; on failure it
 * raises the count and requeues the order 20 seconds later. init must come first, since it creates
 * the queue and handler and reloads saved orders.
 */
package com.JalroNex.speedDiabloLOL;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.superstickhero.heroported.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAPOrderManager 
{
	private static GoogleIAPOrderManager instance = null;
	/**
	 * Measured in seconds: 7*24*60*60 = 604800, compared with the current time in seconds.
	 */
	private static final long MAX_TIME_STORE = 7 * 24 * 60 * 60;	// 7 days
	private static final String FILE_NAME = "GOOGLEORDER_DATA";
	  
	public static GoogleIAPOrderManager getInstance() {
		if (instance == null) {
			instance = new GoogleIAPOrderManager();
		}
		return instance;
	}
	
	/**
	 * Delay in milliseconds before a failed order is queued again, so 20000 waits 20 seconds.
	 */
	private static int DELAY_COUNT = 20000;
	/**
	 * Ordered by count, so orders with fewer failed tries are posted before orders that have
	 * failed more often.
	 */
	private PriorityBlockingQueue<GoogleIAPOrder> mPriorityQueue;
	// Every order not yet confirmed, also while it is being sent or waits to be sent again.
	private final List<GoogleIAPOrder> mStoredOrders = new CopyOnWriteArrayList<GoogleIAPOrder>();
	private GoogleIAPOrderManager()
	{
	}

	private Thread m_SendOrderThread = null;
	private volatile boolean isRunning = false;
	private MsgHandler mHandler = null;

	/**
	 * Clears the queue and list from any earlier init before reloading, so a second call does not
	 * double the orders.
	 */
	public void init(DiabloLOL activity)
	{
		if (mPriorityQueue == null) {
			mPriorityQueue = new PriorityBlockingQueue<GoogleIAPOrder>();
		}
		mPriorityQueue.clear();
		mStoredOrders.clear();
		mActivity = activity;
		
		mHandler = new MsgHandler(this);
		loadFromLocal();
	}
	
	public void startTask()
	{
		if(m_SendOrderThread == null)
		{
			m_SendOrderThread = new Thread(new SendOrderTask());
			isRunning = true;
			m_SendOrderThread.start();
		}
	}
	
	/**
	 * Only clears the flag and the field. A worker blocked in take stays there until an order
	 * arrives, then finishes that order before the loop ends.
	 */
	public void stopTask()
	{
		try{
			if(m_SendOrderThread != null)
			{
				isRunning = false;
				m_SendOrderThread = null;
			}
		}catch(Exception e)
		{
			e.toString();
		}
	}
	
	/**
	 * Runs on the thread whose looper the handler was created on, so saving and requeueing happen
	 * there rather than on the worker. The weak reference keeps the handler from holding the
	 * manager alive.
	 */
	static private class MsgHandler extends Handler
	{
		private WeakReference<GoogleIAPOrderManager> ref;
		
		public MsgHandler(GoogleIAPOrderManager manager)
		{
			ref = new WeakReference<GoogleIAPOrderManager>(manager);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if(ref != null)
			{
				GoogleIAPOrderManager mgr = ref.get();
				switch (msg.what)
				{
				// 111 follows a confirmed send and only rewrites the saved list.
				case 111:
					mgr.saveToLocal();
					break;
				// 222 arrives after the retry delay and requeues the order without adding it to
				// the saved list again.
				case 222:
					Bundle bundle = msg.getData();
					if(bundle != null)
					{
						GoogleIAPOrder order = (GoogleIAPOrder) bundle.getSerializable("order");
						mgr.addOrder(order, true);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	private DiabloLOL mActivity = null;
	
	private class SendOrderTask implements Runnable
	{
		public SendOrderTask()
		{
		}
		
		public void run() 
		{
			try 
			{
				while(isRunning)
				{
					// Take it here
					GoogleIAPOrder order = mPriorityQueue.take();
					
					HashMap<String, String> paras = new HashMap<String,String>();
					paras.put("did", BLHelper.getDeviceID());
					paras.put("osn", order.getOrderId());
					paras.put("amount", "" + order.getPrice());
					paras.put("gid", "" + order.getBuyId());
					paras.put("appkey", BLHelper.getAppKey());
					paras.put("ch", BLHelper.getChannelCode());
					paras.put("ver", BLHelper.getVersion());
					String postData = Utils.mapToString(paras, true);
					
					Log.e("GoogleIAPOrderManager", "postData:" + postData);
					String url = mActivity.getResources().getString(R.string.google_no_pay_release);
					String result = Utils.sendPost(url, postData);		// can cause blocking
					
					Log.e("GoogleIAPOrderManager", "--------" + result);
					JSONObject json;
					boolean sent = false;
					try {
						// These all count as not sent: a null or empty reply, a reply that is not
						// JSON or has no "error" key, and any non-zero error.
						if (result != null && !result.equals("") && !result.isEmpty()) {
							json = new JSONObject(result);
							int error = json.getInt("error");
							if(error == 0)
							{
								sent = true;
							}
							else
							{
								sent = false;
							}
						}
						else
						{
							sent = false;
						}
					} catch (JSONException e) {
						sent = false;
					}
					
					if(sent == true)	// remove it
					{
						// remove matches by identity, because the order class does not define its
						// own equals.
						mStoredOrders.remove(order);
						if(mHandler != null)
						{
							Message msg = new Message();
							msg.what = 111;
							mHandler.sendMessage(msg);
						}
					}
					else
					{
						// delay then put back
						if(mHandler != null)
						{
							Message msg = new Message();
							Bundle bundle = new Bundle();
							// Raising the count lowers the order's priority. For example, an order
							// that has failed twice has count 2 and waits behind any order with
							// count 0 or 1.
							order.setCount(order.getCount() + 1);
							bundle.putSerializable("order", order);
							msg.setData(bundle);
							msg.what = 222;
							mHandler.sendMessageDelayed(msg, DELAY_COUNT);

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any exception, such as an interrupted take, ends the loop and clears the worker
			// field, so startTask can start a new worker.
			isRunning = false;
			m_SendOrderThread = null;
		}
	}
	
	public void addOrder(GoogleIAPOrder order)
	{
		addOrder(order, false);
	}
	
	/**
	 * again is true only for retries from the handler, which are already in mStoredOrders and in
	 * storage.
	 */
	private void addOrder(GoogleIAPOrder order, boolean again)
	{
		try {
			if(again == false)
			{
				mStoredOrders.add(order);
				saveToLocal();
			}
			mPriorityQueue.put(order);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadFromLocal()
	{
		long now = System.currentTimeMillis() / 1000;
		
		String orderString = getStrValue(mActivity, "orders");
		if(TextUtils.isEmpty(orderString) == false)
		{
			// parse json
			try {
				mPriorityQueue.clear();
				
				JSONArray jarray = new JSONArray(orderString);
				for (int i = 0; i < jarray.length(); ++i)
				{
					String orderJSON = jarray.getString(i);
					
					GoogleIAPOrder order = GoogleIAPOrder.createOrderFromJson(orderJSON);
					if(order != null)
					{
						// Example: an order saved at 1000 s and loaded at 605000 s gives delta
						// 604000, which is under 604800, so it is kept. Orders 7 days old or older
						// are dropped.
						long delta = now - order.getTimestamp();
						if(delta < MAX_TIME_STORE)
						{
							mStoredOrders.add(order);
							mPriorityQueue.add(order);
						}
					}
				}

			} catch (JSONException e) {
			}
		}

		// Saving right after loading writes back only the orders that were kept, so expired ones
		// leave storage.
		saveToLocal();
	}
	
	private void saveToLocal()
	{
		if(mPriorityQueue != null)
		{
			JSONArray jarray = new JSONArray();
			
			int i = 0;
			// The saved array keeps the orders in the order they were added, not by priority.
			for(GoogleIAPOrder order : mStoredOrders)
			{
				try {
					// The saved array keeps each order as a JSON string, which createOrderFromJson
					// parses again on load.
					jarray.put(i, order.toString());
					i++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			saveStrValue(mActivity, "orders", jarray.toString());
		}
	}
	
	private static void saveStrValue(Context context, String sKey, String strInfo)
	{
		// Base64 is applied to the whole JSON text before it goes into preferences, and
		// getStrValue reverses it.
		String encodeString = Base64.encodeToString(strInfo.getBytes(), Base64.DEFAULT);
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(sKey, encodeString).commit();
	}
	
	private static String getStrValue(Context context, String sKey)
	{
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

		// str --> base64 decode
		String str = sp.getString(sKey, "");
		// A missing key yields an empty string, which decodes to empty, so loadFromLocal skips
		// parsing.
		byte[] outLine = Base64.decode(str, Base64.DEFAULT);
		String str1 = new String(outLine);
		
		return str1;
	}

}
