/*
 * Holds one in-app purchase order (id, price, retry count, timestamp and purchase id) and converts
 * it to and from a JSON string. It is Serializable, so it can be stored in a Bundle. Ordering by
 * count lets a priority queue hand out the order with the fewest tries first.
 */
package com.JalroNex.speedDiabloLOL;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOrder implements Comparable<IAPOrder>, Serializable{
	
	private String orderId = "";
	private double price = 0;
	private long count = 0;
	private long timestamp = 0;
	private String buyId = "";

	/**
	 * A fixed serial version keeps serialized forms readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -4315643791591897990L;

	/**
	 * Looks only at count, so orders with equal counts tie whatever their ids.
	 */
	public int compareTo(IAPOrder o) {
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
	 * Writes the five fields under the same keys that createOrderFromJson reads, with buyId stored
	 * as "buyid".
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
	
	/**
	 * Returns null for null input, or when any of the five keys is missing or has the wrong type;
	 * it never returns a partly filled order.
	 */
	static public IAPOrder createOrderFromJson(String jsonString)
	{
		if (jsonString == null) {
			return null;
		}
		IAPOrder order = new IAPOrder();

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
