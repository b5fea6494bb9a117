/*
 * Prepends a shared toolbar to an activity's main layout and wires its back button, title and
 * page-specific icons from a page key string. Nothing happens when the layout has no view with id
 * layoutMain.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TopBar {

	public static void add(final Activity activity, final String page, String title) {
		ViewGroup layout = activity.findViewById(R.id.layoutMain);
		if (layout != null) {
			ViewGroup topbar = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.topbar, null);
			topbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Index 0 puts the bar above the existing children. The bar must be attached before
			// the toolbar lookups below, because they search the activity's view tree.
			layout.addView(topbar, 0);

			ImageView backBtn = activity.findViewById(R.id.toolbar_backbtn);
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (page.equals("MortCalExMore"))
						activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));	
					else
						activity.onBackPressed();
						
				}
			});

			TextView toolbar_title_txt = activity.findViewById(R.id.toolbar_title);
			toolbar_title_txt.setText(title);

			// Page keys are plain strings. PropSearcher and SearchActivity both pass
			// SearchActivity, so both show the map-search icon, while Setting matches none of
			// these keys.
			if (page.equals("PropDetail"))
				activity.findViewById(R.id.toolbar_more).setVisibility(View.VISIBLE);
			if (page.equals("SearchActivity"))
				activity.findViewById(R.id.toolbar_mapsearch).setVisibility(View.VISIBLE);

			if (page.equals("MortCalEx"))
				activity.findViewById(R.id.toolbar_mortMore).setVisibility(View.VISIBLE);
			
			if (page.equals("MortCalExDetail"))
				activity.findViewById(R.id.toolbar_mortMore).setVisibility(View.VISIBLE);	

		}
	}

}
