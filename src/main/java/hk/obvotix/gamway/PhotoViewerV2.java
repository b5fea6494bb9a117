/*
 * Pages through the photo urls from the intent, creating an ImageView for a page only when the
 * pager asks and loading it through one shared ImageDownloader. The page view itself is the key
 * the pager keeps, which isViewFromObject compares by identity and destroyItem removes.
 */
package hk.obvotix.gamway;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** The listing's large photos ("photo") full size in a pager, from the one tapped ("thisposition"). */
public class PhotoViewerV2 extends ABActivity {

	private final ImageDownloader imageDownloader = new ImageDownloader();

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.photoviewer);
		final String[] photos = getIntent().getStringArrayExtra("photo");
		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// A missing extra gives an empty pager instead of a failure.
				return photos == null ? 0 : photos.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(container.getContext());
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				imageDownloader.download(photos[position], image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Set after the adapter, since the pager keeps the current item within the adapter's
		// count.
		pager.setCurrentItem(getIntent().getIntExtra("thisposition", 0));
	}
}
