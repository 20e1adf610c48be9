package com.android.vending.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play's billing service, which is not rebuilt here. PurchaseHelper connects
 * to it and asks for the items that the user owns. It answers unpaid: nothing is owned until a
 * test's own call to recordPurchase records a purchase, and then only for that test's application.
 */
public class PlayStoreBilling {

	private static final Map<Context, List<String>> purchases = new WeakHashMap<Context, List<String>>();

	private Context application = null;

	private PlayStoreBilling(Context application) {
		this.application = application;
	}

	public static PlayStoreBilling connect(Context context) {
		return new PlayStoreBilling(context.getApplicationContext());
	}

	/**
	 * The product ids that the user of this application owns.
	 */
	public List<String> getPurchases() {
		synchronized (purchases) {
			List<String> owned = purchases.get(application);
			return owned == null ? new ArrayList<String>() : new ArrayList<String>(owned);
		}
	}

	/**
	 * For tests only: records that the user of the context's application bought productId.
	 */
	public static void recordPurchase(Context context, String productId) {
		synchronized (purchases) {
			Context application = context.getApplicationContext();
			if (!purchases.containsKey(application)) {
				purchases.put(application, new ArrayList<String>());
			}
			purchases.get(application).add(productId);
		}
	}
}
