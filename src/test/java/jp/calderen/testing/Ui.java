package jp.calderen.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.util.function.BooleanSupplier;

import jp.calderen.util.DspMsgBase;

/** What the tests share: driving the main looper, and reading the message dialog a screen shows. */
public final class Ui {
	private Ui() {
	}

	/** Runs the main looper (and so AsyncTask results) until cond holds; false at the deadline. */
	public static boolean idleUntil(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		shadowOf(Looper.getMainLooper()).idle();
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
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
		return f == null || f.getArguments() == null ? null : f.getArguments().getString("message");
	}

	/** Waits until the screen shows message id, and says whether it did. */
	public static boolean showsMessage(FragmentActivity activity, String id) {
		final String text = msg(activity, id);
		return text != null && idleUntil(() -> text.equals(shownMessage(activity)), 15000);
	}
}
