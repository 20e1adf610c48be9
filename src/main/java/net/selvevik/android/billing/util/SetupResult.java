/*
 * An immutable pair of a success flag and a readable message, built by PurchaseHelper for each
 * setup and query answer.
 */
package net.selvevik.android.billing.util;

/**
 * The outcome of a call to the store: success, or the failure and its message.
 */
public class SetupResult {

	public final boolean success;
	public final String message;

	public SetupResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}
