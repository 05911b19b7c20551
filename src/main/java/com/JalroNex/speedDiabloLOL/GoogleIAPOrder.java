/*
 * Holds one in-app purchase order (id, price, retry count, timestamp and purchase id) and converts
 * it to and from a JSON string. It is Serializable so it can travel in a Bundle. It orders by
 * count, so a priority queue yields the least-tried order first.
 */
package com.JalroNex.speedDiabloLOL;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAPOrder implements Comparable<GoogleIAPOrder>, Serializable{
	
	private String orderId = "";
	private double price = 0;
	private long count = 0;
	private long timestamp = 0;
	private String buyId = "";

	/**
	 * Compares only count, so two orders with equal counts compare as 0 even when their ids
	 * differ.
	 */
	public int compareTo(GoogleIAPOrder o) {
		return (count < o.count? -1 : (count == o.count? 0 : 1));
	}
	
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}

	/**
	 * The JSON key for buyId is "buyid", which matches what createOrderFromJson reads.
	 */
	public String toString()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
			json.put("price", price);
			json.put("count", count);
			json.put("timestamp", timestamp);
			json.put("buyid", buyId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	static public GoogleIAPOrder createOrderFromJson(String jsonString)
	{
		// Null input gives null without any parsing.
		if (jsonString == null) {
			return null;
		}
		GoogleIAPOrder order = new GoogleIAPOrder();

		try {
			JSONObject json = new JSONObject(jsonString);
			String orderId = json.getString("orderId");
			double price = json.getDouble("price");
			long count = json.getInt("count");
			long timestamp = json.getLong("timestamp");
			String buyid = json.getString("buyid");
			order.setOrderId(orderId);
			order.setPrice(price);
			order.setCount(count);
			order.setTimestamp(timestamp);
			order.setBuyId(buyid);
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key or a wrong type throws JSONException, and the method then returns null
			// instead of a partly filled order.
			order = null;
		}
		
		return order;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getBuyId() {
		return buyId;
	}

	public void setBuyId(String buyId) {
		this.buyId = buyId;
	}
}
