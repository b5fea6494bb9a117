/*
 * A single test whose output is a file and console text rather than asserts, so nothing fails if
 * the screen comes out incomplete.
 */
package hk.obvotix.gamway;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app in its host, Robolectric, from the launcher. The splash
 * passes to MainActivity, whose screen is saved as target/start.png and whose texts are printed.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// join has no timeout, so a splash that never finishes hangs the run.
		splash.mSplashThread.join();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Building MainActivity from the splash's own intent keeps whatever extras the splash
		// passed.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		androidx.recyclerview.widget.RecyclerView hotList = main.findViewById(R.id.rv);
		// The wait's result is ignored, so after ten seconds the screen is saved with the
		// placeholder still showing.
		Screens.waitFor(() -> hotList.getChildCount() > 0 && shadowOf(((android.widget.ImageView) hotList.getChildAt(0)
				.findViewById(R.id.imageThumbnail)).getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
		View screen = main.getWindow().getDecorView();
		// NATIVE graphics mode lets draw fill real pixels. The bitmap takes the size of the decor
		// view that setup laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + png.getAbsolutePath());
		for (String text : Screens.texts(main))
			System.out.println("  " + text);
	}
}
