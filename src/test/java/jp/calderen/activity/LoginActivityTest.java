/*
 * Exercises the login screen: its views, input and server errors, typed and saved credentials, and
 * the membership mail button. Tests build the activity with Robolectric and type into its fields
 * through typeAndLogin. They read the outcome either as a message checked by Ui.showsMessage or as
 * the next started activity waited for by started(). Saved settings are read through SettingDao,
 * and StubServer's request log shows what was sent and how it was encoded.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

	@After
	public void uncacheNetwork() {
		// Runs after every test, including those that went offline through Ui.offline.
		Ui.uncacheNetwork();
	}

	@Test
	public void launcherScreenHasIdPasswordAndButtons() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.txtLoginId) instanceof EditText);
		assertTrue(a.findViewById(R.id.txtPassWd) instanceof EditText);
		assertTrue(a.findViewById(R.id.btnLogin) instanceof Button);
		assertNotNull(a.findViewById(R.id.btnKaiin));
	}

	@Test
	public void emptyLoginIdShowsE01001() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		c.get().findViewById(R.id.btnLogin).performClick();
		assertTrue(Ui.showsMessage(c.get(), "E01001"));
		// the message dialog recreated with the screen (a rotation) closes on OK
		LoginActivity a = c.recreate().get();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DspBaseMsg");
		((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// null here means no message is left on screen after OK.
		assertNull(Ui.shownMessage(a));
	}

	/** Waits for the screen the activity starts; null if none. */
	private static Intent started(LoginActivity a) {
		// A one-element array lets the lambda hand back the intent it read.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each start is seen once; the
		// idleUntil result is ignored, which leaves null when nothing starts within 15 seconds.
		Ui.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 15000);
		return next[0];
	}

	/** A fresh login screen (no saved password, so no auto-login) where id/pw are typed and the button pressed. */
	private static LoginActivity typeAndLogin(String id, String pw, boolean online) {
		// An empty saved password keeps the screen from signing in by itself on start, which
		// savedCredentialsSignInOnTheNextStart shows it does when both values are saved.
		new SettingDao(RuntimeEnvironment.getApplication()).setStrValue("PASS_WD", "");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		if (!online) {
			// Switched offline before typing, so the button press meets no network.
			Ui.offline(a);
		}
		((EditText) a.findViewById(R.id.txtLoginId)).setText(id);
		((EditText) a.findViewById(R.id.txtPassWd)).setText(pw);
		a.findViewById(R.id.btnLogin).performClick();
		return a;
	}

	@Test
	public void typedCredentialsSignInSaveThemAndOpenHome() {
		// The spaces around the ID are expected to be trimmed before it is saved and sent.
		LoginActivity a = typeAndLogin(" taro@example.jp ", "walk1234", true);
		Intent home = started(a);
		assertEquals(HomeDspActivity.class.getName(), home.getComponent().getClassName());
		// The login screen finishes once Home is started.
		assertTrue(a.isFinishing());
		SettingDao dao = new SettingDao(a);
		assertEquals("taro@example.jp", dao.getStrValue("LOGIN_ID"));
		assertEquals("walk1234", dao.getStrValue("PASS_WD"));
		assertEquals("1001", dao.getStrValue("ACCOUNT_ID"));
		// sent encoded, in a POST body, not in the URL
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.endsWith("/userAuthentication loginId=taro%40example.jp&password=walk1234")));
	}

	@Test
	public void savedCredentialsSignInOnTheNextStart() {
		SettingDao dao = new SettingDao(RuntimeEnvironment.getApplication());
		dao.setStrValue("LOGIN_ID", "hanako@example.jp");
		dao.setStrValue("PASS_WD", "smile5678");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(HomeDspActivity.class.getName(), started(a).getComponent().getClassName());
		// Account 1002 comes from signing in with the saved pair, with nothing typed.
		assertEquals("1002", dao.getStrValue("ACCOUNT_ID"));
	}

	@Test
	public void rejectedEmptyOrOfflineLoginShowsItsMessage() {
		// A wrong password and one containing a space both get E01003, while an empty password
		// gets E01002.
		assertTrue(Ui.showsMessage(typeAndLogin("taro@example.jp", "wrong", true), "E01003"));
		assertTrue(Ui.showsMessage(typeAndLogin("taro@example.jp", "", true), "E01002"));
		assertTrue(Ui.showsMessage(typeAndLogin("taro@example.jp", "walk 1234", true), "E01003"));
		// failWith stays 503 for the offline case too; that case sends nothing, so its E0Z002
		// comes from the missing network.
		StubServer.failWith = 503; // a server in trouble: no statusCd
		LoginActivity a = typeAndLogin("taro@example.jp", "walk1234", true);
		assertTrue(Ui.showsMessage(a, "E01004"));
		// A failed login starts no Home screen.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		a = typeAndLogin("taro@example.jp", "walk1234", false);
		assertTrue(Ui.showsMessage(a, "E0Z002"));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void kaiinButtonOffersMailAppsForTheClubAddress() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.btnKaiin).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SENDTO intent in EXTRA_INTENT; the mailto URI of that inner intent
		// carries the club address.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:member@club.example", mail.getDataString());
	}
}
