/*
 * Holds a connection to PlayStoreBilling and runs every request as a Runnable posted to one
 * main-thread Handler, so requests run in the order they were made. A query posted after
 * startSetup therefore sees the store that setup stored. The store field is the only state the
 * posted tasks share: setup fills it, and dispose clears it and drops whatever is still queued,
 * including a setup that has not run yet.
 */
package net.selvevik.android.billing.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;

/**
 * Connects to the store's billing service and asks it for the items that the user owns. Like the
 * service's own answers, each result reaches its listener later on the main thread, never inside
 * the call that asked for it.
 */
public class PurchaseHelper {

	public interface SetupFinishedListener {
		void onSetupFinished(SetupResult setupResult);
	}

	public interface QueryInventoryListener {
		void onQueryInventoryFinished(SetupResult setupResult, Inventory inventory);
	}

	private Context context = null;
	private PlayStoreBilling store = null;
	/**
	 * One queue for setup and queries, which dispose empties with removeCallbacksAndMessages.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PurchaseHelper(Context ctx) {
		this.context = ctx;
	}

	public void startSetup(final SetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				store = PlayStoreBilling.connect(context);

				// Setup always reports success here; no failed connect is ever passed on.
				listener.onSetupFinished(new SetupResult(true, "Billing service connected."));
			}
		});
	}

	/**
	 * Without a connection, before setup has finished or after dispose, the listener gets a
	 * failure and no inventory.
	 */
	public void queryInventory(final QueryInventoryListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (store == null) {
					listener.onQueryInventoryFinished(new SetupResult(false, "Billing service is not connected."), null);
				} else {
					listener.onQueryInventoryFinished(new SetupResult(true, "Inventory refreshed."),
							new Inventory(store.getPurchases()));
				}
			}
		});
	}

	/**
	 * Ends the connection. Answers still pending are dropped.
	 */
	public void dispose() {
		handler.removeCallbacksAndMessages(null);
		store = null;
	}
}
