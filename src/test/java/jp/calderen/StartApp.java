/*
 * Runs the app's launch activity under Robolectric and prints its visible text views and open
 * dialogs. When a login system property is given, it fills the login form, presses login, waits
 * for the next activity and prints that too. Taking the launch intent from the package manager
 * makes it follow whichever activity the manifest names.
 */
package jp.calderen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import jp.calderen.testing.AppTestRunner;

/**
 * The app's start under Robolectric (not a test): mvn -q test -Dtest=StartApp [-Dlogin=ID -Dpassword=PW].
 * Opens the launcher activity, prints what the screen shows; with -Dlogin/-Dpassword it types them,
 * presses the login button and prints the screen that opens.
 */
@RunWith(AppTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<?> cls = Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
		// Idling the main looper runs posted work, so the first print shows what the screen holds
		// after setup.
		shadowOf(Looper.getMainLooper()).idle();
		print(activity);
		String login = System.getProperty("login");
		if (login == null) {
			return;
		}
		((EditText) activity.findViewById(R.id.txtLoginId)).setText(login);
		((EditText) activity.findViewById(R.id.txtPassWd)).setText(System.getProperty("password", ""));
		activity.findViewById(R.id.btnLogin).performClick();
		Intent next = null;
		// Polls for up to 20 seconds, sleeping 20 ms and idling the looper each round so work
		// posted back to the main thread runs; it stops as soon as Robolectric records a started
		// activity.
		for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).getNextStartedActivity();
		}
		if (next == null) {
			// With no new activity, the login screen is printed again, so a message shown after a
			// failed login appears in the output.
			print(activity);
			return;
		}
		// Robolectric only records the started intent, so the next activity is built and set up
		// here from it.
		Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(shown);
	}

	private static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "");
		// Dialogs live in their own windows, so they are not found under the activity's decor view
		// and are printed separately.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				System.out.println("--- dialog");
				print(d.getWindow().getDecorView(), "");
			}
		}
	}

	private static void print(View v, String indent) {
		// An invisible view skips its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			// Views with an id print their resource entry name, others their class name.
			String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
			System.out.println(indent + name + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list.
				print(g.getChildAt(i), indent);
			}
		}
	}
}
