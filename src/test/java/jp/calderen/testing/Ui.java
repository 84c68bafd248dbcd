package jp.calderen.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.util.DspMsgBase;
import jp.calderen.util.NetworkUtil;
import webservice.StubServer;

/**
 * What the tests share: driving the main looper, reading the message dialog a screen shows, and the
 * setups and checks several test classes make alike.
 */
public final class Ui {
	private Ui() {
	}

	/** Runs the main looper (and so AsyncTask results) until cond holds; false at the deadline. */
	public static boolean idleUntil(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Idles once before the first check, so results already posted count at once.
		shadowOf(Looper.getMainLooper()).idle();
		while (!cond.getAsBoolean()) {
			// The deadline is checked only after the condition is false, so the condition is read
			// at least once, even with millis 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Sleeps 10 ms so work on other threads can post its result before the next idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	/** The text of message id in res/xml/message.xml. */
	public static String msg(Context context, String id) {
		return DspMsgBase.getMsg(context, id).get("MESSAGE");
	}

	/** The text of the message dialog the screen shows now, or null. */
	public static String shownMessage(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DspBaseMsg");
		// Null when no fragment has the tag "DspBaseMsg" or the fragment carries no arguments.
		return f == null || f.getArguments() == null ? null : f.getArguments().getString("message");
	}

	/** Waits until the screen shows message id, and says whether it did. */
	public static boolean showsMessage(FragmentActivity activity, String id) {
		final String text = msg(activity, id);
		// An id with no text returns false at once instead of waiting 15 s.
		return text != null && idleUntil(() -> text.equals(shownMessage(activity)), 15000);
	}

	/** The text of the TextView id of a screen. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether no progress dialog is showing (the screen's server calls are answered). */
	public static boolean noProgressDialog() {
		return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** Waits until no progress dialog is showing, and says whether none is. */
	public static boolean settled(long millis) {
		return idleUntil(Ui::noProgressDialog, millis);
	}

	/** Opens the screen and resumes it again while its server calls are held, then answers them; whether no progress dialog is left. */
	public static boolean settledAfterResumeWhilePending(Class<? extends Activity> screen) {
		List<Runnable> held = new ArrayList<>();
		// Tasks the screen starts are kept in held instead of run, so the pause and resume happen
		// while they are still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Robolectric.buildActivity(screen).setup().pause().resume();
		// From here on tasks run inline, so the ones released below, and any they start, finish
		// before settled checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		held.forEach(Runnable::run);
		return settled(15000);
	}

	/** Forgets the ConnectivityManager NetworkUtil keeps in a static field (an earlier test's app may have left it). */
	public static void uncacheNetwork() {
		// Null makes NetworkUtil fetch the manager again from the application in use.
		ReflectionHelpers.setStaticField(NetworkUtil.class, "connectivityManager", null);
	}

	/** Takes the network away: no active network on the ConnectivityManager of context. */
	public static void offline(Context context) {
		// The cache is cleared first, so NetworkUtil reads the manager whose shadow has no active
		// network.
		uncacheNetwork();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Saves account 1001 (taro@example.jp / walk1234) as the signed-in user; returns the settings. */
	public static SettingDao signIn() {
		SettingDao dao = new SettingDao(RuntimeEnvironment.getApplication());
		dao.setStrValue("ACCOUNT_ID", "1001");
		dao.setStrValue("LOGIN_ID", "taro@example.jp");
		dao.setStrValue("PASS_WD", "walk1234");
		return dao;
	}

	/** The stand-in back to its data file, NetworkUtil uncached, and account 1001 signed in; returns the settings. */
	public static SettingDao signedIn() {
		StubServer.reset();
		uncacheNetwork();
		return signIn();
	}

	/** Waits (5 s at most) for the next service the app starts, and takes it. */
	public static Intent startedService() {
		Application app = RuntimeEnvironment.getApplication();
		// Fails the test if no service is started within 5 s.
		assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000));
		return shadowOf(app).getNextStartedService();
	}

	/** yyyyMMdd of today plus offset days. */
	public static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// Calendar.add carries the offset across month and year ends.
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	/** The services' error notice, or null. */
	public static Notification errorNotice() {
		Application app = RuntimeEnvironment.getApplication();
		// Every service posts its notice under the id R.string.serviceErrorMsg, so only the text
		// tells them apart, which is what assertErrorNotice checks.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.serviceErrorMsg);
	}

	/** Waits for the services' error notice and checks its text textId and its intent. */
	public static void assertErrorNotice(int textId) {
		assertTrue(idleUntil(() -> errorNotice() != null, 15000));
		Notification n = errorNotice();
		assertEquals(RuntimeEnvironment.getApplication().getString(textId), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(shadowOf(n.contentIntent).getSavedIntent()); // a null Intent crashes on a device
	}

	/** Starts upload service svc, runs its task to the end at once, and checks that it posts no error notice and sets no retry. */
	public static void assertRunEndsQuietly(Class<? extends Service> svc) {
		Context app = RuntimeEnvironment.getApplication();
		// With tasks run inline, the service's task ends inside startCommand, and one idle
		// delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildService(svc, new Intent(app, svc)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(errorNotice());
		// No scheduled alarm means no retry was set.
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	/** Runs the service the app has just started (svc) through one start, and says whether it then stopped itself. */
	public static boolean startedServiceStopsItself(Class<? extends Service> svc) {
		// Built from the intent the app started, so any extras the caller set reach the service.
		Service s = Robolectric.buildService(svc, startedService()).create().startCommand(0, 1).get();
		return idleUntil(() -> shadowOf(s).isStoppedBySelf(), 15000);
	}

	/** Checks that the next alarm starts service svc again 10 to 11 minutes after t0. */
	public static void assertRetryIn10Minutes(Class<?> svc, long t0) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(svc.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
		// The upper bound of 11 minutes allows for the time between t0 and the scheduling of the
		// alarm.
		assertTrue(retry.triggerAtTime - t0 >= 10 * 60000L && retry.triggerAtTime - t0 < 11 * 60000L);
	}
}
