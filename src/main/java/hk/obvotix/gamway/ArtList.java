/*
 * Reuses NewsList's listing and paging and changes only the feed address and the toolbar title.
 */
package hk.obvotix.gamway;

import android.widget.TextView;

/** The articles of one author (the "author_code" extra), listed and paged like NewsList. */
public class ArtList extends NewsList {

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		((TextView) findViewById(R.id.toolbar_title)).setText(R.string.Nav_ListingNews);
	}

	@Override
	String feedUrl(String lang, int recordStart, int recordCount) {
		// The query is built from the author code extra, the lang code and the paging window the
		// caller passes in.
		String authorCode = getIntent().getStringExtra("author_code");
		return "http://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/art_search.php?author_code=" + authorCode
				+ "&lang=" + lang + "&os=android&start=" + recordStart + "&count=" + recordCount;
	}
}
