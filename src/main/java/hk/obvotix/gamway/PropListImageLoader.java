package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads list images off the UI thread. It checks the in-memory map first, then a file in cacheDir,
 * then the network. One shared background thread serves all queued requests.
 */
public class PropListImageLoader {
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private File cacheDir;

	public PropListImageLoader(Context context) {
		// Make background thread low priority, to avoid affecting UI
		// performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);

		// Find the dir to save cached images
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					context.getResources().getString(R.string.app_images_dir));
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	final int stub_id = R.drawable.placeholder;

	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		// An empty url is never served from memory; it always goes through the queue.
		if (url.length() > 0 && cache.containsKey(url))
			imageView.setImageBitmap(cache.get(url));
		else {
			queuePhoto(url, activity, imageView);
			// The placeholder stays until the loader posts the downloaded bitmap through
			// runOnUiThread.
			imageView.setImageResource(stub_id);
		}
	}

	PhotosQueue photosQueue = new PhotosQueue();

	private void queuePhoto(String url, Activity activity, ImageView imageView) {
		// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView);
		// Push and notifyAll happen under the stack's own monitor. That wakes the loader blocked
		// in wait(), and notifyAll without that lock throws IllegalMonitorStateException. Because
		// it is a stack, the newest request is served first.
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();

	}

	private Bitmap getBitmap(String url) {
		// The file name is the url's hashCode as text, possibly negative such as "-42". Two urls
		// with equal hashes map to the same file.
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);

		// from SD cache
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;

		// from web
		try {
			Bitmap bitmap = null;
			// The bytes are saved to the cache file and then decoded from it, so the next request
			// for this url is served from disk. Any exception yields null.
			try (InputStream is = new URL(url).openStream(); OutputStream os = new FileOutputStream(f)) {
				Utils.CopyStream(is, os);
			}
			bitmap = decodeFile(f);
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only outWidth and outHeight and allocates no pixels.
			o.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(f)) {
				BitmapFactory.decodeStream(in, null, o);
			}

			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 92;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// The loop halves while both halves stay at least 92. Example: 800x600 becomes
			// 400x300, then 200x150, then stops because 150/2=75 is below 92. So scale=4 and the
			// result is about 200x150.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try (FileInputStream in = new FileInputStream(f)) {
				return BitmapFactory.decodeStream(in, null, o2);
			}
		} catch (IOException e) {
		}
		// A missing file gives null, which getBitmap treats as a cache miss.
		return null;
	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	// stores list of images to download
	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		public void Clean(ImageView view) {
			// i advances only when nothing was removed, because remove shifts later items down one
			// slot.
			synchronized (photosToLoad) {
				for (int i = 0; i < photosToLoad.size();) {
					if (photosToLoad.get(i).imageView == view)
						photosToLoad.remove(i);
					else
						++i;
				}
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// thread waits until there are images in the
					// queue to be retrieved
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						Bitmap bmp = getBitmap(photoToLoad.url);
						// a failed download is not kept, so the next display tries again
						if (bmp != null)
							cache.put(photoToLoad.url, bmp);
						Object tag = photoToLoad.imageView.getTag();
						// The result is shown only if the view's tag still equals this url. A view
						// reused for another url keeps its newer image. The tag must be a String.
						if (tag != null && ((String) tag).equals(photoToLoad.url)) {
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
							Activity a = (Activity) Utils.getActivity(photoToLoad.imageView);
							a.runOnUiThread(bd);
						}
					}
					// interrupted() clears the flag. An interrupt during wait() arrives as
					// InterruptedException instead, and either case ends the loop.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	PhotosLoader photoLoaderThread = new PhotosLoader();

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(stub_id);
		}
	}

	public void stopThread() {
		// A finished thread is no longer in state NEW, so queuePhoto will not start it again.
		photoLoaderThread.interrupt();
	}

	private static Activity getActivity(View view) {
		View rootView = view.findViewById(android.R.id.content);
		return (Activity) rootView.getContext();
	}

	/**
	 * Empties both the memory map and every file in cacheDir.
	 */
	public void clearCache() {
		cache.clear();
		File[] files = cacheDir.listFiles();
		for (File f : files)
			f.delete();
	}

}
