/*
 * Drives the app's launcher activity through Robolectric on a paused main looper, so every delay
 * is advanced by hand with idle and checked to the millisecond. Setup registers the three voice
 * clips with the shadow media player. launch starts the activity from the manifest's launch
 * intent, and helpers read the latest dialog, press its buttons and catch System.exit. The tests
 * cover the consent dialog and its stored GDPR preference, the order and seek offsets of the hour,
 * "and" and minutes clips, revocation, the country lookup and lifecycle pauses.
 */
package doug.nasc.com.timevoicees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetalDetectorActivityTest {

	/**
	 * Both are set by launch and stay null until a test calls it.
	 */
	ActivityController<MetalDetectorActivity> controller;
	MetalDetectorActivity activity;

	@Before
	public void registerClipsAndStopFrameClock() {
		// Drawing frames would move the paused clock on its own; the delays are counted exactly.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// Durations are in milliseconds; the hour and minutes offsets checked below fall within
		// 25000 and 162500.
		addClip(R.raw.hours, 25000);
		addClip(R.raw.e, 800);
		addClip(R.raw.minutes, 162500);
	}

	static void addClip(int resId, int durationMs) {
		// Clips are keyed by their android.resource URI, so a clip only matches if the activity
		// opens it by that same URI.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://doug.nasc.com.timevoicees/" + resId),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Starts the app as the launcher does, through the manifest's MAIN / LAUNCHER entry. */
	void launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("doug.nasc.com.timevoicees");
		// Fails if the manifest's launcher entry names a different activity.
		assertEquals(MetalDetectorActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start, resume and makes the window visible; delayed tasks still wait
		// for idle on the paused looper.
		controller = Robolectric.buildActivity(MetalDetectorActivity.class, intent).setup();
		activity = controller.get();
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs each task that falls due;
		// idle(0) runs only work that is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static AlertDialog consentDialog() {
		// Gives null until some dialog has been shown, which the first test relies on.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int which, String text) {
		assertEquals(text, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		// Runs whatever the click posted to the looper before the caller checks results.
		idle(0);
	}

	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE);
	}

	void launchAndAccept() {
		launch();
		// The consent dialog appears 500 ms after launch, as the first test checks.
		idle(500);
		click(consentDialog(), AlertDialog.BUTTON_POSITIVE, "YES, Continue.");
	}

	/** Runs the action and returns the status that it passed to System.exit. */
	static Integer exitStatus(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		Integer[] status = {null};
		// Only exit is intercepted; every other permission is granted, so installing and restoring
		// the manager still work.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {}

			@Override
			public void checkExit(int code) {
				// The code is recorded before the throw, so the exception unwinds the action
				// instead of ending the JVM.
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// Any other SecurityException did not come from exit and goes on to the caller.
			if (status[0] == null) throw e;
		} finally {
			System.setSecurityManager(old);
		}
		// Null when the action never called exit.
		return status[0];
	}

	static Time at(int hour, int minute) {
		Time time = new Time();
		// Seconds are zero on a fixed day, so only the hour and minute change between calls.
		time.set(0, minute, hour, 1, 0, 2026);
		return time;
	}

	@Test
	public void firstStartShowsConsentDialogAfterHalfASecond() {
		launch();
		// One millisecond early nothing is shown; at 500 ms the dialog is up.
		idle(499);
		assertNull(consentDialog());
		idle(1);
		AlertDialog dialog = consentDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
		TextView text = (TextView) shadowOf(dialog).getView();
		assertTrue(text.getText().toString().contains("If you decline, the app closes."));
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("https://example.com/privacy", links[0].getURL());
		// The speak button does not exist until consent is given.
		assertNull(activity.findViewById(R.id.bt));
	}

	@Test
	public void acceptStoresConsentBuildsScreenAndAnnounces() {
		launchAndAccept();
		assertTrue(prefs().getBoolean("OKTERMO", false));
		LinearLayout ads = activity.findViewById(R.id.adMob);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertNotNull(activity.adRequest); // set by the ad initialization callback
		// The first announcement starts 200 ms after accepting.
		idle(199);
		assertFalse(activity.hoursPlayer.isPlaying());
		idle(1);
		assertTrue(activity.hoursPlayer.isPlaying());
		assertTrue(activity.isPlaying);
	}

	@Test
	public void declineStoresRefusalAndExits() {
		launch();
		idle(500);
		assertEquals(Integer.valueOf(0), exitStatus(() ->
				click(consentDialog(), AlertDialog.BUTTON_NEGATIVE, "NO, Leave.")));
		assertFalse(prefs().getBoolean("OKTERMO", true));
		assertNull(activity.findViewById(R.id.bt));
	}

	@Test
	public void returningUserGetsScreenWithoutDialog() {
		prefs().edit().putBoolean("OKTERMO", true).commit();
		launch();
		idle(500);
		assertNull(consentDialog());
		assertNotNull(activity.findViewById(R.id.bt));
	}

	@Test
	public void buttonSpeaksHourOnlyOnTheHourAndIgnoresTapsWhilePlaying() {
		launchAndAccept();
		// At 00:00 the hour clip seeks to 23361.
		idle(200); // the first announcement, at 00:00 in a fresh test
		assertEquals(23361, activity.hoursPlayer.getCurrentPosition());
		idle(1000);
		activity.findViewById(R.id.bt).performClick();
		idle(0);
		// The tap during playback was ignored: the position only moved on by the 1000 ms idled,
		// 23361 + 1000 = 24361, with no seek back.
		assertEquals(24361, activity.hoursPlayer.getCurrentPosition());
		// After 1350 ms in all the hour clip stops, and on the hour neither the "and" clip nor the
		// minutes clip follows.
		idle(350);
		assertFalse(activity.hoursPlayer.isPlaying());
		assertFalse(activity.andPlayer.isPlaying());
		assertFalse(activity.isPlaying);
		idle(3000);
		assertFalse(activity.minutesPlayer.isPlaying());
		// Once playback is over, a tap starts a new announcement and seeks back to 23361.
		activity.findViewById(R.id.bt).performClick();
		idle(0);
		assertTrue(activity.isPlaying);
		assertEquals(23361, activity.hoursPlayer.getCurrentPosition());
	}

	@Test
	public void announcementSeeksFoldedHourThenAndThenMinute() {
		launchAndAccept();
		// This covers 200 ms to the first announcement plus its 1350 ms hour window, so it has
		// ended before the next call.
		idle(1550);
		// Hour 12 lands on the same offset as hour 0.
		activity.announceTime(at(12, 0));
		idle(0); // the player finishes a seek through the looper
		assertEquals(23361, activity.hoursPlayer.getCurrentPosition());
		idle(1350);
		activity.announceTime(at(15, 5));
		idle(0);
		// Hour 15 is folded and seeks to 4090.
		assertEquals(4090, activity.hoursPlayer.getCurrentPosition());
		// 1350 ms after the hour starts it stops and the "and" clip starts at 0; 750 ms later the
		// minutes clip starts at 7875 for minute 5.
		idle(1349);
		assertFalse(activity.andPlayer.isPlaying());
		idle(1);
		assertFalse(activity.hoursPlayer.isPlaying());
		assertTrue(activity.andPlayer.isPlaying());
		assertEquals(0, activity.andPlayer.getCurrentPosition());
		idle(749);
		assertFalse(activity.minutesPlayer.isPlaying());
		idle(1);
		assertFalse(activity.andPlayer.isPlaying());
		assertTrue(activity.minutesPlayer.isPlaying());
		assertEquals(7875, activity.minutesPlayer.getCurrentPosition());
	}

	@Test
	public void announcementEndsAfterTheMinutesWindow() {
		launchAndAccept();
		idle(1550);
		// Each pair holds a minute and the length of its minutes window in milliseconds.
		int[][] windows = {{30, 1250}, {40, 1500}, {41, 1600}, {56, 2000}};
		for (int[] window : windows) {
			// Raised before each call so that its drop at the window's end can be seen.
			activity.isPlaying = true;
			activity.announceTime(at(1, window[0]));
			// For minute 30 this is 1350 + 750 + 1250 - 1 = 3349 ms, still playing; at 3350 ms
			// both flags are down.
			idle(1350 + 750 + window[1] - 1);
			assertTrue("minute " + window[0], activity.isPlaying);
			assertTrue(activity.minutesPlayer.isPlaying());
			idle(1);
			assertFalse("minute " + window[0], activity.isPlaying);
			assertFalse(activity.minutesPlayer.isPlaying());
		}
	}

	@Test
	public void revokeOffersChoiceKeepsScreenOnYesAndExitsOnRevoke() {
		launchAndAccept();
		// Lets the first announcement end before the dialogs are used.
		idle(1550);
		View speak = activity.findViewById(R.id.bt);
		activity.findViewById(R.id.revokeButton).performClick();
		idle(0);
		click(consentDialog(), AlertDialog.BUTTON_POSITIVE, "YES, Continue.");
		assertTrue(prefs().getBoolean("OKTERMO", false));
		// The same view instance shows that accepting again keeps the screen already built.
		assertSame(speak, activity.findViewById(R.id.bt));

		activity.findViewById(R.id.revokeButton).performClick();
		idle(0);
		assertEquals(Integer.valueOf(0), exitStatus(() ->
				click(consentDialog(), AlertDialog.BUTTON_NEGATIVE, "REVOKE")));
		assertFalse(prefs().getBoolean("OKTERMO", true));
		// END means that revoking released all three players.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.hoursPlayer).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.andPlayer).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.minutesPlayer).getState());
	}

	@Test
	public void simCountryComesFirstThenNetworkOnlyOffCdma() {
		launch();
		ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
		telephony.setSimCountryIso("br");
		// The SIM country comes back in upper case.
		assertEquals("BR", activity.consentManager.getSimCountryCode());
		telephony.setSimCountryIso(null);
		telephony.setNetworkCountryIso("pt");
		telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// Without a SIM country, the network country is used on GSM.
		assertEquals("PT", activity.consentManager.getSimCountryCode());
		telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		// On CDMA the network country is skipped, so the result is null.
		assertNull(activity.consentManager.getSimCountryCode());
	}

	@Test
	public void pauseAndStopClearIsPlaying() {
		launchAndAccept();
		idle(200);
		assertTrue(activity.isPlaying);
		// Pausing clears isPlaying, a tap sets it again, and stopping clears it too.
		controller.pause();
		assertFalse(activity.isPlaying);
		activity.findViewById(R.id.bt).performClick();
		assertTrue(activity.isPlaying);
		controller.stop();
		assertFalse(activity.isPlaying);
	}
}
