/*
 * Wraps a PurchaseHelper for the player's two products. The constructor starts setup at once, and
 * each query's answer replaces the kept inventory before the caller's listener hears it.
 */
package net.selvevik.android.zoomzoomplayer;

import android.app.Activity;

import net.selvevik.android.billing.util.Inventory;
import net.selvevik.android.billing.util.PurchaseHelper;
import net.selvevik.android.billing.util.SetupResult;

/**
 * The app's two purchases, ad-free and extended zoom. It keeps the inventory of the last answer
 * from the store; before any answer, nothing is owned.
 */
public class BillingHelper {

	public static final String SKU_AD_FREE = "ad_free";
	public static final String SKU_EXTENDED_ZOOM = "extended_zoom";

	private PurchaseHelper purchaseHelper = null;
	private Inventory inventory = null;

	public BillingHelper(Activity activity, PurchaseHelper.SetupFinishedListener listener) {
		purchaseHelper = new PurchaseHelper(activity);
		// Setup is posted to the main queue first, so a query made right after construction runs
		// after the connect.
		purchaseHelper.startSetup(listener);
	}

	public void queryInventory(final PurchaseHelper.QueryInventoryListener listener) {
		purchaseHelper.queryInventory(new PurchaseHelper.QueryInventoryListener() {
			@Override
			public void onQueryInventoryFinished(SetupResult setupResult, Inventory result) {
				// A failed query passes a null inventory, so a failure after a success makes both
				// checks false again.
				inventory = result;

				listener.onQueryInventoryFinished(setupResult, result);
			}
		});
	}

	public boolean isAdFree() {
		return inventory != null && inventory.hasPurchase(SKU_AD_FREE);
	}

	public boolean hasExtendedZoom() {
		return inventory != null && inventory.hasPurchase(SKU_EXTENDED_ZOOM);
	}

	public void dispose() {
		purchaseHelper.dispose();
	}
}
