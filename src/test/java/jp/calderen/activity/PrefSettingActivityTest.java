/*
 * Exercises the account screen's two dialogs, one to change the login ID and one to change the
 * password, each with three text fields. Before each test StubServer is reset, the account signed
 * in and the screen built. open() taps a label and captures the latest dialog and its fields,
 * submit() fills the fields and presses OK, and confirm() accepts the confirmation message.
 * Results are read from shown messages, the saved settings, StubServer's stored account and the
 * request log through last().
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

@RunWith(AppTestRunner.class)
public class PrefSettingActivityTest {
	private SettingDao dao;
	private PrefSettingActivity a;
	private AlertDialog dlg;
	private List<EditText> edits;

	@After
	public void uncacheNetwork() {
		Ui.uncacheNetwork();
	}

	@Before
	public void signedIn() {
		StubServer.reset();
		dao = Ui.signIn();
		a = Robolectric.buildActivity(PrefSettingActivity.class).setup().get();
	}

	/** Taps a label that opens an ID/password dialog and collects its three fields. */
	private void open(int label) {
		a.findViewById(label).performClick();
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		edits = collect(dlg.getWindow().getDecorView(), new ArrayList<>());
		// Exactly three fields are expected: current login ID, current password and the new value.
		assertEquals(3, edits.size());
	}

	private static List<EditText> collect(View v, List<EditText> out) {
		// Visits the view tree depth-first in child order, so the list follows the dialog layout
		// and edits.get(0), 1 and 2 line up with the three fields.
		if (v instanceof EditText) out.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** Types the three fields and presses the dialog's OK. */
	private void submit(String id, String pw, String input) {
		edits.get(0).setText(id);
		edits.get(1).setText(pw);
		edits.get(2).setText(input);
		dlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
	}

	/** Presses OK on the shown confirmation message. */
	private void confirm(String msgId) {
		// The message ID doubles as the assertion message, so a failure names the missing message.
		assertTrue(msgId, Ui.showsMessage(a, msgId));
		// The confirmation is a DialogFragment tagged DspBaseMsg; its positive button goes on to
		// the server call.
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DspBaseMsg");
		((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
	}

	private String last(int back) {
		List<String> r = StubServer.requests();
		// back counts from the newest request: last(1) is the latest and last(2) the one before;
		// with fewer requests than back, get throws.
		return r.get(r.size() - back);
	}

	@Test
	public void changeLoginIdIsCheckedRegisteredSavedAndAcceptedBySignIn() {
		open(R.id.lblLoginChg); // opened, cancelled, the password dialog too, then this one again
		dlg.cancel();
		open(R.id.lblPassChg);
		dlg.cancel();
		open(R.id.lblLoginChg);
		// After both dialogs have been cancelled, reopening still fills in the current ID and
		// password and leaves the new-value field empty.
		assertEquals("taro@example.jp", edits.get(0).getText().toString());
		assertEquals("walk1234", edits.get(1).getText().toString());
		assertEquals("", edits.get(2).getText().toString());
		submit("taro@example.jp", "walk1234", "jiro@example.jp");
		confirm("C10004");
		assertTrue(Ui.showsMessage(a, "I10001"));
		// The current credentials are checked with userAuthentication first, then the change is
		// sent with updateAccount; both are form-encoded.
		assertTrue(last(2).contains("userAuthentication loginId=taro%40example.jp&password=walk1234"));
		assertTrue(last(1).contains("updateAccount accountId=1001&loginId=jiro%40example.jp&password=walk1234"));
		assertEquals("jiro@example.jp", dao.getStrValue("LOGIN_ID"));
		assertEquals("jiro@example.jp", StubServer.stored("1001", "loginId"));
		// The dialog is closed after a successful change, while in inputChecksOfBothDialogs it
		// stays usable after each rejection.
		assertFalse(dlg.isShowing());
	}

	@Test
	public void changePasswordIsConfirmedRegisteredAndSaved() {
		open(R.id.lblPassChg);
		assertEquals("taro@example.jp", edits.get(0).getText().toString());
		assertEquals("walk1234", edits.get(1).getText().toString());
		// Only the third field is typed; the prefilled ID and password are sent as they are.
		edits.get(2).setText("run5678");
		dlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
		confirm("C10005");
		assertTrue(Ui.showsMessage(a, "I10001"));
		assertTrue(last(1).contains("updateAccount accountId=1001&loginId=taro%40example.jp&password=run5678"));
		assertEquals("run5678", dao.getStrValue("PASS_WD"));
		assertEquals("run5678", StubServer.stored("1001", "password"));
	}

	@Test
	public void manualLabelOpensManualAndSettingMenuOpensThisScreen() {
		a.findViewById(R.id.lblManualDsp).performClick();
		assertEquals(ManualDspActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(s);
		// onCreateOptionsMenu is called by hand on a RoboMenu because the framework builds no menu
		// here; the first item is expected to open PrefSettingActivity.
		assertTrue(s.onCreateOptionsMenu(menu));
		shadowOf(s).clickMenuItem(menu.getItem(0).getItemId());
		assertEquals(PrefSettingActivity.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inputChecksOfBothDialogs() {
		// 121 letters plus the 8 characters of "@mail.jp" make 129 characters; pw65 is 65 letters.
		// Each case breaks one rule: new ID empty, too long, with non-ASCII characters or without
		// an at sign; current ID not an address; current password too long or with a hyphen.
		String id129 = new String(new char[121]).replace('\0', 'a') + "@mail.jp";
		String pw65 = new String(new char[65]).replace('\0', 'p');
		open(R.id.lblLoginChg);
		String[][] cases = {
				// loginId, password, new login ID, message
				{ "taro@example.jp", "walk1234", "", "E10001" },
				{ id129, "walk1234", "jiro@example.jp", "E10011" },
				{ "taro@example.jp", pw65, "jiro@example.jp", "E10012" },
				{ "taro@example.jp", "walk1234", id129, "E10013" },
				{ "taro@example.jp", "walk1234", "次郎@example.jp", "E10004" },
				{ "taro", "walk1234", "jiro@example.jp", "E10002" },
				{ "taro@example.jp", "walk1234", "jiro.example.jp", "E10004" },
				{ "taro@example.jp", "walk-1234", "jiro@example.jp", "E10003" },
		};
		// The same dialog takes every case, which works because a rejected input leaves it open.
		for (String[] c : cases) {
			submit(c[0], c[1], c[2]);
			assertTrue(c[3], Ui.showsMessage(a, c[3]));
		}
		open(R.id.lblPassChg);
		submit("taro@example.jp", "walk1234", pw65);
		assertTrue(Ui.showsMessage(a, "E10014"));
		submit("taro@example.jp", "walk1234", "run-5678");
		assertTrue(Ui.showsMessage(a, "E10005"));
		// None of the rejected inputs reached the server.
		assertTrue(StubServer.requests().isEmpty());
	}

	@Test
	public void serverResultsMapToMessagesAndNothingIsSaved() {
		open(R.id.lblLoginChg);
		// a wrong current password: userAuthentication 201 -> AUTH201
		submit("taro@example.jp", "wrong999", "jiro@example.jp");
		confirm("C10004");
		// A failed authentication stops before updateAccount is sent.
		assertTrue(Ui.showsMessage(a, "E10010"));
		assertFalse(last(1).contains("updateAccount"));
		// an ID that another account uses: updateAccount 202
		submit("taro@example.jp", "walk1234", "hanako@example.jp");
		confirm("C10004");
		assertTrue(Ui.showsMessage(a, "E10007"));
		// A rejected update leaves the old login ID both in the local settings and on StubServer.
		assertEquals("taro@example.jp", dao.getStrValue("LOGIN_ID"));
		assertEquals("taro@example.jp", StubServer.stored("1001", "loginId"));
		// no network: nothing sent, E0Z002 in a plain AlertDialog
		int sent = StubServer.requests().size();
		Ui.offline(a);
		submit("taro@example.jp", "walk1234", "jiro@example.jp");
		confirm("C10004");
		// The offline message is a plain AlertDialog, read after the main looper has run the
		// pending work that shows it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Ui.msg(a, "E0Z002"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Offline, even after confirming, the request log does not grow.
		assertEquals(sent, StubServer.requests().size());
	}
}
