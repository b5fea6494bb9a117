/*
 * Static helpers with no shared state: parsing and hashing text, the device part of feed queries,
 * sizing text views to the display, loading a reduced image from a content uri, copying streams
 * and finding a view's activity.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/** The number in the text, or 0 when it is empty or not a number. */
	public static double toDouble(String s) {
		// A null or blank string fails inside the try, so it also gives 0, while " 12.5 " gives
		// 12.5.
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// Masking with 0xff turns each signed byte into 0 to 255, so every byte prints as two
			// digits and the 16-byte digest as 32 characters.
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			return "";
		}
	}

	/** The device's part of a feed query: its Android version and model. */
	public static String getDeviceInfoUrl(Context context) {
		try {
			// Both values are URL-encoded and no leading & is added, so callers join it with their
			// own separator.
			return "osver=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") + "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static int getDisplayWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/** Leaves the text view the display's width less the given dp for the views beside it. */
	public static void adjustTextWidth(TextView textView, float otherWidthDp) {
		Context context = textView.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		// A 1080-pixel display at density 3 with 100 dp beside it leaves 1080 - 300 = 780 pixels;
		// a result of zero or less changes nothing.
		int width = context.getResources().getDisplayMetrics().widthPixels - (int) (otherWidthDp * density);
		if (width > 0)
			textView.setMaxWidth(width);
	}

	/** Shows the text at the given size in sp, smaller where needed to fit maxWidthDp. */
	public static void adjustTextSizeToFit(TextView textView, float maxWidthDp, int maxSizeSp, String text) {
		// Only the size is set here: the text is measured with the view's paint but never put into
		// the view.
		float size = maxSizeSp;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		float maxWidth = maxWidthDp * textView.getResources().getDisplayMetrics().density;
		if (maxWidth <= 0 || text == null)
			return;
		// Steps down 1 sp at a time and stops at 8 sp; each setTextSize updates the paint that the
		// next measureText uses.
		while (size > 8 && textView.getPaint().measureText(text) > maxWidth) {
			size -= 1;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	/** The image at the uri, scaled down by powers of two until its longer side is at most size. */
	public static Bitmap getThumbnail(Context context, Uri uri, int size) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream input = context.getContentResolver().openInputStream(uri);
			// This pass reads only the image size, without pixels. It uses up the stream, so a
			// second stream is opened for the real decode, and any failure gives null.
			BitmapFactory.decodeStream(input, null, bounds);
			input.close();
			int longer = Math.max(bounds.outWidth, bounds.outHeight);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// A 4000 by 3000 image with size 500 doubles the sample from 1 to 8, where 4000 / 8 =
			// 500 is no longer above size, giving 500 by 375.
			while (longer / options.inSampleSize > size)
				options.inSampleSize *= 2;
			input = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
			return bitmap;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public static void CopyStream(InputStream is, OutputStream os) {
		final int bufferSize = 1024;
		try {
			byte[] bytes = new byte[bufferSize];
			int count;
			// Copies in 1024-byte chunks until read returns -1; a failed read or write ends it
			// quietly, and neither stream is closed here.
			while ((count = is.read(bytes, 0, bufferSize)) != -1)
				os.write(bytes, 0, count);
		} catch (IOException e) {
		}
	}

	/** The activity that shows the view. */
	public static Context getActivity(View view) {
		Context context = view.getContext();
		// An Activity is itself a ContextWrapper, hence the explicit stop; with no activity in the
		// chain, the innermost context is returned.
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return context;
	}
}
