package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

public class SplashScreen extends Activity {
	Thread mSplashThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		startrun();
	}

	public void startrun() {
		final SplashScreen splashScreen = this;

		// The thread to wait for splash screen events
		mSplashThread = new Thread() {
			@Override
			public void run() {
				try {
					// wait() needs the monitor of this thread object. Nothing calls notify, so
					// this is a plain 2000 ms delay. A splash the user left does not go on to
					// MainActivity.
					synchronized (this) {
						// Wait given period of time
						wait(2000);
					}
				} catch (InterruptedException ex) {
				}
				if (isFinishing() || isDestroyed())
					return;

				Intent intent = new Intent();
				intent.setClass(splashScreen, MainActivity.class);
				startActivity(intent);
				SplashScreen.this.finish();
			}
		};
		// Without a connection the thread is never started, so this screen does not move on to
		// MainActivity by itself.
		if (!checkInternetConnection()) {
			Dialog.connectionFailed(this);
		} else {
			mSplashThread.start();
		}

	}

	public boolean checkInternetConnection() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network must exist, be available and be connected for this to return true.
		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}
}
