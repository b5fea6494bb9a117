/*
 * Looks up the list screens' ListView by the platform list id on each call, so it must be used
 * after setContentView. setListAdapter does nothing when the layout has no such view.
 */
package hk.obvotix.gamway;

import android.widget.ListAdapter;
import android.widget.ListView;

/** ABActivity for the list screens, whose layouts hold a ListView with the id android.R.id.list. */
public class ABListActivity extends ABActivity {

	public ListView getListView() {
		return findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		ListView listView = getListView();
		if (listView != null)
			listView.setAdapter(adapter);
	}
}
