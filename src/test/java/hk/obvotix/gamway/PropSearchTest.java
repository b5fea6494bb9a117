/*
 * Robolectric tests that drive the property screens as a user would: the criteria form, keyword
 * search with its viewed-estate history, the paged result list and the favourites list. Each test
 * opens an activity with an intent from with, lets downloads settle through loaded or
 * scrolledToEnd (both run Screens.waitFor), and reads the outcome from the intent the screen
 * started or from shared preferences. Preferences that a screen lists are written before it opens,
 * since the tests assert on them right after open.
 */
package hk.obvotix.gamway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class PropSearchTest {

	/**
	 * setup creates, starts, resumes and shows the activity, so its views are laid out and wired
	 * before the test touches them.
	 */
	static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Extras go in key, value pairs, all of them strings: with(PropList.class, "webselect",
	 * "rent") puts webselect=rent. An odd count throws on the last key, and int extras must be put
	 * on the intent directly.
	 */
	static Intent with(Class<?> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	/** The rows a list shows once its first page arrived (the pending row left out). */
	static ListView loaded(android.app.Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		// Either a set adapter or a shown no-record view ends the wait, so on an empty result the
		// list comes back with a null adapter.
		assertTrue("list loads", Screens.waitFor(() -> list.getAdapter() != null
				|| activity.findViewById(R.id.layoutNoRecord).getVisibility() == View.VISIBLE));
		return list;
	}

	/** Scrolls to the list's end, where the pending row fetches the next page, until it has rows. */
	static boolean scrolledToEnd(ListView rows, int expected) {
		return Screens.waitFor(() -> {
			// Each pass selects the last row so the list binds it. The count must equal expected
			// exactly, so a page that overshoots also fails once ten seconds pass.
			rows.setSelection(rows.getAdapter().getCount() - 1);
			return rows.getAdapter().getCount() == expected;
		});
	}

	@Test
	public void propSearcherSendsEveryCriterionAndResets() {
		PropSearcher searcher = open(PropSearcher.class, with(PropSearcher.class));
		assertEquals("Estate / building", ((EditText) searcher.findViewById(R.id.editTextBuilding)).getHint().toString());
		((Spinner) searcher.findViewById(R.id.spinnerDistrict)).setSelection(8);
		((Spinner) searcher.findViewById(R.id.spinnerLstype)).setSelection(1);
		((Spinner) searcher.findViewById(R.id.spinnerUsage)).setSelection(1);
		((EditText) searcher.findViewById(R.id.editTextBuilding)).setText("Sunrise");
		((EditText) searcher.findViewById(R.id.editTextPrice2)).setText("600");
		searcher.findViewById(R.id.gf_box).performClick();
		// Handlers are called with a null view, so they must not use it. getNextStartedActivity
		// then takes the recorded intent off the queue, so the map intent below is read on its
		// own.
		searcher.onSubmitSearch(null);
		Intent search = shadowOf(searcher).getNextStartedActivity();
		assertEquals(8, search.getIntExtra("district", -1));
		assertEquals(1, search.getIntExtra("lstype", -1));
		assertEquals("Sunrise", search.getStringExtra("building"));
		assertEquals("600", search.getStringExtra("price2"));
		assertEquals(1, search.getIntExtra("isGfChecked", 0));

		searcher.onReset(null);
		assertEquals(0, ((Spinner) searcher.findViewById(R.id.spinnerDistrict)).getSelectedItemPosition());
		assertEquals("", ((EditText) searcher.findViewById(R.id.editTextBuilding)).getText().toString());
		searcher.findViewById(R.id.toolbar_mapsearch).performClick();
		assertEquals(MapSearchV2.class.getName(), shadowOf(searcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keywordSearchListsViewedEstatesAndOpensPropList() {
		// History rows follow the prophis_record index, so row 1 below is Sunrise Court.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prophis_record0", "Galaxy Garden").putString("prophis_record1", "Sunrise Court").commit();
		SearchActivity search = open(SearchActivity.class, with(SearchActivity.class));
		ListView history = search.findViewById(R.id.listview);
		assertEquals(2, history.getAdapter().getCount());
		((EditText) search.findViewById(R.id.SearchKeyword)).setText("Rain");
		((EditText) search.findViewById(R.id.SearchKeyword)).getText().delete(3, 4);
		assertEquals(View.VISIBLE, search.findViewById(R.id.keyword_delete).getVisibility());
		assertEquals("only the detail shows More...", View.GONE, search.findViewById(R.id.toolbar_more).getVisibility());
		search.findViewById(R.id.toolbar_mapsearch).performClick();
		assertEquals(MapSearchV2.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		shadowOf(history).performItemClick(1);
		Intent list = shadowOf(search).getNextStartedActivity();
		assertEquals(PropList.class.getName(), list.getComponent().getClassName());
		assertEquals("Sunrise Court", list.getStringExtra("building"));
	}

	@Test
	public void clearHidesTheHistory() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prophis_record0", "Galaxy Garden").commit();
		SearchActivity search = open(SearchActivity.class, with(SearchActivity.class));
		search.clearHistory(null);
		assertEquals(View.GONE, search.findViewById(R.id.listview).getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.layoutNoRecord).getVisibility());
	}

	@Test
	public void propListPagesTwentyAtATimeAndOpensADetail() {
		PropList list = open(PropList.class, with(PropList.class));
		ListView rows = loaded(list, R.id.listView);
		// The first page gives 21 adapter rows, and reaching the end brings the count to 30. Row 0
		// carries ref P1001 into the detail intent.
		assertEquals(21, rows.getAdapter().getCount());
		assertTrue("next page loads", scrolledToEnd(rows, 30));
		shadowOf(rows).performItemClick(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals("P1001", detail.getStringExtra("ref"));
		assertEquals("旭日閣", detail.getStringExtra("cestate"));
	}

	@Test
	public void propListShowsTheWebselectAndReloadsOnTheSaleTab() {
		PropList list = open(PropList.class, with(PropList.class, "webselect", "rent"));
		ListView rows = loaded(list, R.id.listView);
		assertEquals("For Rent", ((TextView) list.findViewById(R.id.subTitleTextVeiw)).getText().toString());
		assertTrue("short page, no pending row at the end", scrolledToEnd(rows, 12));
		// btnS reloads the same ListView, so rows still points at the shown list as its count goes
		// from 12 to 6.
		list.findViewById(R.id.btnS).performClick();
		assertTrue("for sale too", scrolledToEnd(rows, 6));
	}

	@Test
	public void propListWithoutResultsShowsTheNoRecordViewAndAFailureTheDialog() {
		PropList list = open(PropList.class, with(PropList.class, "building", "Nowhere"));
		// A search with no match shows the no-record view without an alert. A refused request,
		// here webselect %zz, brings the network alert instead.
		loaded(list, R.id.listView);
		assertEquals(View.VISIBLE, list.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		PropList refused = open(PropList.class, with(PropList.class, "webselect", "%zz"));
		loaded(refused, R.id.listView);
		// Prefixing "" turns the CharSequence message into a String; a missing message would read
		// as null.
		assertEquals(refused.getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT),
				"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void favouritesListRemovesByHeartAndClearsAll() {
		// Favourites are one comma-separated string of refs, so two refs give two rows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("favorites", "P1002,P1008").commit();
		MyFavList favourites = open(MyFavList.class, with(MyFavList.class));
		ListView rows = loaded(favourites, android.R.id.list);
		assertTrue(scrolledToEnd(rows, 2));
		// getChildAt counts from the first visible row, so the list returns to the top before
		// child 0 is read as P1002's row.
		rows.setSelection(0);
		Screens.waitFor(() -> rows.getFirstVisiblePosition() == 0);
		assertTrue(Screens.texts(rows).contains("Sunrise Court Lung Cheung Road"));
		assertEquals(R.drawable.icon_fav_on, shadowOf(((android.widget.ImageView) rows.getChildAt(0).findViewById(R.id.icon_myfav)).getDrawable()).getCreatedFromResId());
		// Tapping the lit heart drops the ref from both the store and the list, which leaves
		// P1008.
		rows.getChildAt(0).findViewById(R.id.icon_myfav).performClick();
		assertTrue(Screens.waitFor(() -> rows.getAdapter().getCount() == 1));
		assertEquals("P1008", myFavUtility.getStringFromPreferences(favourites, "", "favorites"));
		favourites.clearAll(null);
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(0, myFavUtility.getTotalFav(favourites));
	}
}
