/*
 * Covers the list-and-detail pages outside home and the calculator: transactions, branches, news,
 * market news, an author's articles and the drawer's web pages. Lists are opened with extras from
 * with(), awaited through loaded() and paged with scrolledToEnd(), all taken from PropSearchTest.
 * Rows are clicked through the ListView shadow, and the Intent they record is opened as the next
 * screen, so each test walks the same path a user would from list to detail.
 */
package hk.obvotix.gamway;

import static hk.obvotix.gamway.PropSearchTest.loaded;
import static hk.obvotix.gamway.PropSearchTest.open;
import static hk.obvotix.gamway.PropSearchTest.scrolledToEnd;
import static hk.obvotix.gamway.PropSearchTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class PagesTest {

	@Test
	public void transactionSearchListsAndShowsADetail() {
		TranSearcher searcher = open(TranSearcher.class, with(TranSearcher.class));
		// Before any choice, the searcher shows its three "any" or current-year defaults.
		assertTrue(Screens.texts(searcher).containsAll(java.util.List.of("Any Area", "Current Year", "Any Month")));
		((Spinner) searcher.findViewById(R.id.spinnerDistrict)).setSelection(1);
		((SeekBar) searcher.findViewById(R.id.seekBarArea)).setProgress(4);
		assertEquals("$800 - 1000", MortgageTest.text(searcher, R.id.textViewAreaValue));
		((SeekBar) searcher.findViewById(R.id.seekBarYear)).setProgress(1);
		searcher.findViewById(R.id.buttonSearch).performClick();
		Intent search = shadowOf(searcher).getNextStartedActivity();
		assertEquals(1, search.getIntExtra("district", -1));
		assertEquals(4, search.getIntExtra("area", -1));
		// Reset returns the area bar to step 0.
		searcher.findViewById(R.id.buttonReset).performClick();
		assertEquals(0, ((SeekBar) searcher.findViewById(R.id.seekBarArea)).getProgress());

		// The controller is kept, not just the activity, so the list can be stopped and restarted
		// after the language change. year -1 and an empty building leave both filters open.
		ActivityController<TranList> screen = Robolectric.buildActivity(TranList.class, with(TranList.class).putExtra("district", 1).putExtra("year", -1).putExtra("building", "")).setup();
		TranList list = screen.get();
		ListView rows = loaded(list, R.id.tranlist);
		assertTrue(scrolledToEnd(rows, 4));
		assertTrue(Screens.texts(rows).contains("Galaxy Garden"));
		// The first row opens TranDetail, whose content appears only once layoutDetail turns
		// visible.
		shadowOf(rows).performItemClick(0);
		TranDetail detail = open(TranDetail.class, shadowOf(list).getNextStartedActivity());
		assertTrue(Screens.waitFor(() -> detail.findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE));
		assertTrue(Screens.texts(detail).containsAll(java.util.List.of("Galaxy Garden", "Diamond Hill", "Sale and Purchase")));

		// The locale is changed while the list is open, then the full stop-restart-resume cycle
		// must reload the first page in traditional Chinese.
		Language.setLocale(list, java.util.Locale.TAIWAN);
		screen.pause().stop().restart().start().resume();
		ListView again = loaded(list, R.id.tranlist);
		assertTrue("a language change lists the first page again, in that language", Screens.texts(again).contains("銀河花園"));
	}

	@Test
	public void transactionListWithoutResultsShowsTheNoRecordView() {
		// A building with no transactions must show layoutNoRecord once loading ends.
		TranList list = open(TranList.class, with(TranList.class, "building", "Nowhere"));
		loaded(list, R.id.tranlist);
		assertEquals(View.VISIBLE, list.findViewById(R.id.layoutNoRecord).getVisibility());
	}

	@Test
	public void branchesListAndDetailCallAndShare() {
		BranchList branches = open(BranchList.class, with(BranchList.class));
		ListView rows = loaded(branches, android.R.id.list);
		assertTrue(Screens.waitFor(() -> Screens.texts(rows).contains("Diamond Hill Branch")));
		// Row 1 is the branch whose detail lists both phone numbers checked below.
		shadowOf(rows).performItemClick(1);
		BranchDetail detail = open(BranchDetail.class, shadowOf(branches).getNextStartedActivity());
		assertTrue(Screens.waitFor(() -> detail.findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE));
		assertTrue(Screens.texts(detail).containsAll(java.util.List.of("Diamond Hill Branch", "55501002", "55502002")));
		// Tapping the phone row asks for confirmation, then requests CALL_PHONE. The grant does
		// not call back, so call() is invoked directly and must dial the first number.
		detail.findViewById(R.id.tablerowTel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> shadowOf(detail).getLastRequestedPermission() != null);
		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		detail.call();
		assertEquals("tel:55501002", shadowOf(detail).getNextStartedActivity().getDataString());
		// Share wraps its text Intent in a chooser. The text starts with the branch name and then
		// the address line.
		detail.shareOnClick(null);
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Diamond Hill Branch\nAddress:G/F, 22 Fung Tak Road"));
	}

	@Test
	public void newsPagesAtTheEndAndOpensTheArticleInWebViewer() {
		NewsList news = open(NewsList.class, with(NewsList.class));
		ListView rows = loaded(news, android.R.id.list);
		// The first page holds 21 rows, and the row without a title shows dashes in its place.
		assertEquals(21, rows.getAdapter().getCount());
		assertTrue(scrolledToEnd(rows, 26));
		assertTrue("a row without a title shows dashes", Screens.texts(rows).contains("--"));
		// The article's title travels as an extra, and WebViewer uses it as the toolbar title
		// while loading the article URL.
		shadowOf(rows).performItemClick(0);
		Intent article = shadowOf(news).getNextStartedActivity();
		assertEquals("Property transactions pick up (1)", article.getStringExtra("title"));
		WebViewer viewer = open(WebViewer.class, article);
		assertEquals("Property transactions pick up (1)", MortgageTest.text(viewer, R.id.toolbar_title));
		assertEquals("http://www.agency-site.example/news.php?sno=100&lang=en", shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void marketNewsAndAnAuthorsArticlesList() {
		MarketNewsList market = open(MarketNewsList.class, with(MarketNewsList.class));
		ListView rows = loaded(market, android.R.id.list);
		assertTrue(scrolledToEnd(rows, 12));
		// The author code alone selects both the article feed and the listing-news toolbar title.
		ArtList articles = open(ArtList.class, with(ArtList.class, "author_code", "PHK_NEWSPROP"));
		ListView artRows = loaded(articles, android.R.id.list);
		assertTrue(scrolledToEnd(artRows, 6));
		assertEquals(articles.getString(R.string.Nav_ListingNews), MortgageTest.text(articles, R.id.toolbar_title));
		// Row 5 is the sixth article, so its title ends with (6).
		shadowOf(artRows).performItemClick(5);
		assertEquals("Listing news: Starter homes in demand (6)", shadowOf(articles).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void drawerPagesOpenInWebViewer() {
		MainActivity main = HomeTest.openHome();
		// The bank-valuation drawer entry opens WebViewer titled Bank_Valuation, with the mobile
		// and English parameters in its URL.
		main.findViewById(R.id.navbtn_bankval).performClick();
		WebViewer viewer = open(WebViewer.class, shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.Bank_Valuation), MortgageTest.text(viewer, R.id.toolbar_title));
		assertEquals("http://www.agency-site.example/bankval.php?os=mobile&lang=en", shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
