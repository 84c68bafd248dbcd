package jp.calderen.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.calderen.R;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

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
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.btnLogin).performClick();
		assertTrue(Ui.showsMessage(a, "E01001"));
	}
}
