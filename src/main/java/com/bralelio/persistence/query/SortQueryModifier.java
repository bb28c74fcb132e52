/*
 * Holds a sort field and direction, defaulting to ascending, and renders it via toString.
 */
package com.bralelio.persistence.query;

public class SortQueryModifier {
	public enum Order {DESCENDING, ASCENDING};
	
	private String field;
	private Order ordering = Order.ASCENDING;
	
	public SortQueryModifier(String field, boolean descending) {
		this.field = field;
		if (descending) {
			ordering = Order.DESCENDING;
		}
	}
	
	public SortQueryModifier(String field, Order order) {
		this.field = field;
		ordering = order;
	}
	
	public void setDecending(boolean decending) {
		ordering = decending ? Order.DESCENDING : Order.ASCENDING;
	}
	
	public void setDecending(Order order) {
		ordering = order;
	}
	
	/**
	 * Ascending yields the bare field name; descending wraps it, so "date" becomes {"date": -1}.
	 */
	public String toString() {
		String result = field;
		if (ordering == Order.DESCENDING) {
			result = "{\"" + field + "\": -1}";
		}
		
		return result;
	}
}
