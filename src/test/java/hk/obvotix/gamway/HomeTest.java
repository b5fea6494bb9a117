/*
 * Checks the home screen: its two hot lists, the favourite heart, the shortcut buttons and the
 * drawer entries. Each check clicks a view and inspects the Intent that Robolectric records, so
 * the target screen is never launched. openHome is the shared entry point, also called by
 * PagesTest. Every test starts with it, so the feed has loaded before any row is touched.
 */
package hk.obvotix.gamway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class HomeTest {

	/**
	 * Sets MainActivity up to resumed, then polls until rv has an adapter and at least one
	 * laid-out child. Tests that call rv.getChildAt(0) depend on this wait, and the "hot list
	 * loads" message names the failure when the feed never arrives.
	 */
	static MainActivity openHome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView rv = main.findViewById(R.id.rv);
		assertTrue("hot list loads", Screens.waitFor(() -> rv.getAdapter() != null && rv.getChildCount() > 0));
		return main;
	}

	@Test
	public void hotListsShowTheFeedAndOpenTheirPages() {
		MainActivity main = openHome();
		RecyclerView rv = main.findViewById(R.id.rv), rv2 = main.findViewById(R.id.rv2);
		// The feed supplies five entries for rv and two for rv2, and the second enquiry view is
		// visible.
		assertEquals(5, rv.getAdapter().getItemCount());
		assertTrue(Screens.texts(rv).contains("Sunrise Court"));
		assertTrue(Screens.texts(rv).contains("$5.2M"));
		assertEquals(2, rv2.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.enquiry2).getVisibility());

		// btnDistrict2 switches rv to rent listings, so its first row hides textPrice and shows
		// textRent.
		main.findViewById(R.id.btnDistrict2).performClick();
		Screens.waitFor(() -> rv.getChildCount() > 0);
		assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.textPrice).getVisibility());
		assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.textRent).getVisibility());
		// btnS2 narrows rv2 to a single item.
		main.findViewById(R.id.btnS2).performClick();
		Screens.waitFor(() -> rv2.getChildCount() > 0);
		assertEquals(1, rv2.getAdapter().getItemCount());

		// After the rent switch, the first rv row is P1004, and its click passes both the ref and
		// the estate name as extras.
		rv.getChildAt(0).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(PropDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("P1004", detail.getStringExtra("ref"));
		assertEquals("Sunrise Court", detail.getStringExtra("cestate"));

		// A first-hand row opens a link carrying its sno rather than a PropDetail intent.
		rv2.getChildAt(0).performClick();
		Intent firsthand = shadowOf(main).getNextStartedActivity();
		assertTrue(firsthand.getStringExtra("link").contains("firsthand_detail.php?os=mobile&sno=F304"));
	}

	@Test
	public void heartTogglesTheFavouriteAndTheToolbarFollows() {
		MainActivity main = openHome();
		RecyclerView rv = main.findViewById(R.id.rv);
		ImageView toolbarHeart = main.findViewById(R.id.toolbar_myfav);
		// Each test builds a fresh activity, so here the first row is P1001. One tap stores that
		// ref under favorites and swaps the toolbar heart to the added drawable. A second tap
		// removes it and leaves the empty string.
		rv.getChildAt(0).findViewById(R.id.icon_myfav).performClick();
		assertEquals("P1001", myFavUtility.getStringFromPreferences(main, "", "favorites"));
		assertEquals(R.drawable.toobar_icon_fav_added, shadowOf(toolbarHeart.getDrawable()).getCreatedFromResId());
		rv.getChildAt(0).findViewById(R.id.icon_myfav).performClick();
		assertEquals("", myFavUtility.getStringFromPreferences(main, "", "favorites"));
	}

	@Test
	public void shortcutsOpenPropListWithTheirSearch() {
		MainActivity main = openHome();
		// Each shortcut is checked by the extra it sends. btn_special sends webselect special,
		// openProplist sends reduce, and openPropSearcher sends the keyword box text as building.
		main.findViewById(R.id.btn_special).performClick();
		assertEquals("special", shadowOf(main).getNextStartedActivity().getStringExtra("webselect"));
		main.findViewById(R.id.openProplist).performClick();
		assertEquals("reduce", shadowOf(main).getNextStartedActivity().getStringExtra("webselect"));
		((EditText) main.findViewById(R.id.openKeywordSearch)).setText("Galaxy");
		main.findViewById(R.id.openPropSearcher).performClick();
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(PropList.class.getName(), search.getComponent().getClassName());
		assertEquals("Galaxy", search.getStringExtra("building"));
		// The first-hand shortcut builds its link with the English lang parameter and asks the
		// viewer to override URL loading.
		main.findViewById(R.id.openfh).performClick();
		Intent firsthand = shadowOf(main).getNextStartedActivity();
		assertTrue(firsthand.getStringExtra("link").endsWith("firsthand.php?os=mobile&lang=en"));
		assertTrue(firsthand.getBooleanExtra("overrideUrlLoading", false));
		main.findViewById(R.id.openwp).performClick();
		assertEquals("https://api.whatsapp.com/send?phone=85255501234", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void drawerEntriesOpenTheirScreensAndDoubleBackLeaves() {
		MainActivity main = openHome();
		// The toolbar must show all five labels at once, checked with containsAll.
		assertTrue(Screens.texts(main.findViewById(R.id.toolbar)).containsAll(java.util.List.of("Search", "Map Search", "Property Search", "WhatsApp", "My Favourites")));
		main.findViewById(R.id.toolbar_myfav).performClick();
		assertEquals(MyFavList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.navbtn_branch).performClick();
		assertEquals(BranchList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.navbtn_pnews).performClick();
		assertEquals("PHK_NEWSPROP", shadowOf(main).getNextStartedActivity().getStringExtra("author_code"));
		// The first back press must leave the activity running and only the second finishes it.
		main.onBackPressed();
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
