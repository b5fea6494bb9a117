/*
 * Helpers the tests share. waitFor alternates Robolectric's main looper with real sleeps so that
 * both posted UI work and background downloads can finish, and texts gathers visible text
 * depth-first.
 */
package hk.obvotix.gamway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the tests do as a user: wait for the screen's downloads and read what it shows. */
class Screens {

	/** Runs the main looper until the condition holds or ten seconds passed. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// idleFor advances the paused main looper's clock by 20 ms and runs what falls due.
			// The sleep after it gives download threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The texts of the shown text views under the view, in layout order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A hidden view ends the walk, so no text under it is collected.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
