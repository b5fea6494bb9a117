/*
 * One shared alert for a failed connection, whose single OK button only dismisses it.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.app.AlertDialog;

/** Messages shared by the screens. */
public class Dialog {

	/** Tells the user that the device could not reach the server. */
	public static void connectionFailed(Activity activity) {
		// A screen that is closing has no window left for the dialog, so the message is skipped
		// there.
		if (activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setMessage(activity.getResources().getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT))
				.setPositiveButton(activity.getResources().getString(R.string.OK), null)
				.show();
	}
}
