package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnobex.campusm.stubserver.CampusServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as a device would: a device with an SD card, the campus server
 * replacement running, the main looper and the app's own threads going, and each activity that is
 * started brought up. Intents for other apps (dialler, mail, viewer) are kept in outside.
 */
public class AppDriver {
	public Activity current;
	public final List<Intent> outside = new ArrayList<Intent>();

	public AppDriver() throws Exception {
		CampusServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public static cmApp app() {
		return (cmApp) RuntimeEnvironment.getApplication();
	}

	public Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		current = Robolectric.buildActivity(type, intent).setup().get();
		return current;
	}

	/** Runs the app, its clock going with real time, until the condition holds (20 s at most). */
	public void until(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + current + ": " + texts());
			}
			step();
		}
	}

	public <T extends Activity> T until(final Class<T> type) throws Exception {
		until(() -> type.isInstance(current));
		return type.cast(current);
	}

	/** One step: due tasks on the main looper, then the activity started next, if any. */
	public void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			Thread.sleep(20);
		} else if (next.getComponent() != null) {
			launch(next);
		} else {
			outside.add(next);
		}
	}

	/** The dialog on top, if one is showing. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts that the current screen shows, the dialog on top last. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		if (current != null) {
			collect(current.getWindow().getDecorView(), texts);
		}
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps the row of the list that shows the text. */
	public void tap(ListView list, String text) throws Exception {
		until(() -> shadowOf(list).findIndexOfItemContainingText(text) >= 0);
		shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(text));
	}
}
