/*
 * Checks both splash outcomes: with a network, its thread starts MainActivity; without one, it
 * shows an alert and starts nothing.
 */
package hk.obvotix.gamway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class SplashScreenTest {

	@Test
	public void connectedSplashOpensMainActivity() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// join waits up to five seconds for the splash thread. If the thread is still running, no
		// intent is queued yet and the assert fails.
		splash.mSplashThread.join(5000);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkSplashStaysAndShowsConnectionFailed() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's connectivity shadow reports no connection through a null active network,
		// which must be set before the splash is built.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
