/*
 * Wraps the list of product ids that the store returned and answers whether one id is in it, by
 * exact string match.
 */
package net.selvevik.android.billing.util;

import java.util.List;

/**
 * The items that the store reports as purchased, by product id.
 */
public class Inventory {

	private List<String> purchases = null;

	public Inventory(List<String> purchases) {
		this.purchases = purchases;
	}

	public boolean hasPurchase(String productId) {
		return purchases.contains(productId);
	}
}
