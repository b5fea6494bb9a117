/*
 * Creates one PropListImageLoader lazily, on the activity of the first view it is given, and
 * reuses that loader for every later download.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.widget.ImageView;

/** Shows a remote image in an ImageView through PropListImageLoader, which queues and caches it. */
public class ImageDownloader {

	public enum Mode { CORRECT }

	private Mode mode = Mode.CORRECT;
	private PropListImageLoader loader;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void download(String url, ImageView imageView) {
		// The view must sit in an activity, as the cast of Utils.getActivity's result requires.
		Activity activity = (Activity) Utils.getActivity(imageView);
		if (loader == null)
			loader = new PropListImageLoader(activity);
		// The loader shows a finished download only in a view whose tag is still its url.
		imageView.setTag(url);
		loader.DisplayImage(url, activity, imageView);
	}
}
