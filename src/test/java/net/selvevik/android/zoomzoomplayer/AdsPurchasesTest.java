/*
 * Drives ZPVideoPlayerActivity under Robolectric with and without recorded purchases, and checks
 * the ad banner, the end-of-video dialogs and the zoom bar's range. Purchases go into
 * PlayStoreBilling before play(), so the player's store query sees them. Each test starts from the
 * fresh store and video file that PlayerTest.putVideoFile sets up. The last test calls
 * BillingHelper directly to show that a disposed helper never counts a purchase.
 */
package net.selvevik.android.zoomzoomplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.android.vending.billing.PlayStoreBilling;
import com.google.android.gms.ads.AdView;

import net.selvevik.android.billing.util.Inventory;
import net.selvevik.android.billing.util.PurchaseHelper;
import net.selvevik.android.billing.util.SetupResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsPurchasesTest {

	@Before
	public void setUp() throws Exception {
		PlayerTest.putVideoFile();
	}

	/**
	 * Opens the player on the shared video and prepares it with a 600000 ms duration.
	 */
	private ZPVideoPlayerActivity play() {
		return PlayerTest.play(Robolectric.buildActivity(ZPVideoPlayerActivity.class,
				PlayerTest.intentFor(PlayerTest.videoPath)), 600000);
	}

	/**
	 * Scans only the direct children of parentView; null means no banner was added.
	 */
	private static AdView banner(Activity activity) {
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.parentView);
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof AdView) {
				return (AdView) parent.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The touch shows the controls, and 5000 ms of main-looper time lets the hide timer run.
	 */
	private static void touchAndWaitForHide(ZPVideoPlayerActivity activity) {
		PlayerTest.touch(activity.findViewById(R.id.parentView), MotionEvent.ACTION_DOWN, 10, 10,
				SystemClock.uptimeMillis());
		PlayerTest.idleFor(5000);
	}

	/**
	 * Calls the VideoView's completion listener directly, as playback reaching the end would.
	 */
	private static void complete(ZPVideoPlayerActivity activity) {
		shadowOf((ZPVideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener()
				.onCompletion(new MediaPlayer());
	}

	@Test
	public void unpaidPlayerShowsBannerAndAtTheEndTheInterstitialThenCloses() {
		ZPVideoPlayerActivity activity = play();
		SeekBar zoomBar = (SeekBar) activity.findViewById(R.id.zoomLevelSeekBar);
		// Without extended zoom the bar has 10 steps.
		assertEquals(10, zoomBar.getMax());
		assertEquals(View.VISIBLE, banner(activity).getVisibility());
		touchAndWaitForHide(activity);
		// In the default portrait layout the banner stays when the controls hide.
		assertEquals(View.VISIBLE, banner(activity).getVisibility());

		complete(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.interstitial_ad_showing_title), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerTest.idleFor(0);
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertTrue(interstitial.isShowing());
		// The player waits for the interstitial to close before it finishes.
		assertFalse(activity.isFinishing());
		interstitial.dismiss();
		PlayerTest.idleFor(0);
		assertTrue(activity.isFinishing());

		// Built with create, start and resume only, without the prepare step; a completion here
		// must still end in a finish once the dialog is accepted.
		ZPVideoPlayerActivity beforeTheStoreAnswers = Robolectric.buildActivity(ZPVideoPlayerActivity.class,
				PlayerTest.intentFor(PlayerTest.videoPath)).create().start().resume().get();
		complete(beforeTheStoreAnswers);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerTest.idleFor(0);
		assertTrue(beforeTheStoreAnswers.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheBannerHidesWithTheControls() {
		ZPVideoPlayerActivity activity = play();
		touchAndWaitForHide(activity);
		// The landscape layout makes the banner INVISIBLE rather than GONE, so it keeps its space
		// in parentView.
		assertEquals(View.INVISIBLE, banner(activity).getVisibility());
	}

	@Test
	public void extendedZoomRaisesTheZoomLimits() {
		PlayStoreBilling.recordPurchase(RuntimeEnvironment.getApplication(), BillingHelper.SKU_EXTENDED_ZOOM);
		ZPVideoPlayerActivity activity = play();
		// Extended zoom gives 30 steps; the max zoom button reaches x 4.0, and a double tap from x
		// 1.0 gives x 2.0.
		assertEquals(30, ((SeekBar) activity.findViewById(R.id.zoomLevelSeekBar)).getMax());
		activity.findViewById(R.id.buttonMaxZoom).performClick();
		assertEquals("Zoom level\nx 4.0", PlayerTest.text(activity, R.id.zoomLevelTextView));
		activity.findViewById(R.id.button1xZoom).performClick();
		PlayerTest.doubleTap(activity.findViewById(R.id.parentView));
		assertEquals("Zoom level\nx 2.0", PlayerTest.text(activity, R.id.zoomLevelTextView));
		// Ads stay when only extended zoom is bought.
		assertTrue(banner(activity) != null);
	}

	@Test
	public void adFreePlayerHasNoBannerAndClosesAtTheEnd() {
		PlayStoreBilling.recordPurchase(RuntimeEnvironment.getApplication(), BillingHelper.SKU_AD_FREE);
		ZPVideoPlayerActivity activity = play();
		PlayerTest.touch(activity.findViewById(R.id.parentView), MotionEvent.ACTION_DOWN, 10, 10,
				SystemClock.uptimeMillis());
		// Ad-free means no AdView is attached at all, even while the controls show.
		assertNull(banner(activity));
		assertEquals(10, ((SeekBar) activity.findViewById(R.id.zoomLevelSeekBar)).getMax());

		complete(activity);
		// Completion finishes at once, with no interstitial prompt.
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void purchasesCountOnlyOnceTheConnectedStoreAnswers() {
		PlayStoreBilling.recordPurchase(RuntimeEnvironment.getApplication(), BillingHelper.SKU_AD_FREE);
		final SetupResult[] answer = new SetupResult[1];
		PurchaseHelper.QueryInventoryListener listener = new PurchaseHelper.QueryInventoryListener() {
			@Override
			public void onQueryInventoryFinished(SetupResult setupResult, Inventory inventory) {
				answer[0] = setupResult;
			}
		};
		// dispose runs before the looper idles, so the posted setup and its null listener are
		// removed unrun and the store stays null.
		BillingHelper billing = new BillingHelper(Robolectric.setupActivity(Activity.class), null);
		billing.dispose();
		billing.queryInventory(listener);
		// Before idling the query has not answered, so nothing is owned yet.
		assertFalse(billing.isAdFree());
		PlayerTest.idleFor(0);
		// The query posted after dispose still answers, with a failure and a null inventory, so
		// the recorded ad-free purchase never counts.
		assertFalse(answer[0].success);
		assertFalse(billing.isAdFree());
	}
}
