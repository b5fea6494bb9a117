/*
 * Reads and rewrites the whole favourites string on every call. addFavoriteItem rebuilds it in one
 * pass and save commits it synchronously, so a later read sees the change.
 */
package hk.obvotix.gamway;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The favourites: one comma-separated string of listing refs in the default preferences under
 * "favorites", sent as is to the feeds as myfav=.
 */
public class myFavUtility {

	static final String KEY = "favorites";

	public static String getStringFromPreferences(Context context, String defaultValue, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	/** The refs in the order they were added; an empty list is one empty string. */
	public static String[] getFavoriteList(Context context) {
		return getStringFromPreferences(context, "", KEY).split(",");
	}

	public static int getTotalFav(Context context) {
		String favorites = getStringFromPreferences(context, "", KEY);
		// An empty string would split into one empty item, so it counts as 0 instead.
		return favorites.length() == 0 ? 0 : favorites.split(",").length;
	}

	/** Adds the ref, or removes it when it is there already; true means it was removed. */
	public static boolean addFavoriteItem(Context context, String ref) {
		// Empty items are dropped and every copy of ref is removed: "A,B,C" with B gives "A,C" and
		// true, and with D gives "A,B,C,D" and false.
		StringBuilder kept = new StringBuilder();
		boolean removed = false;
		for (String item : getFavoriteList(context)) {
			if (item.length() == 0)
				continue;
			if (item.equals(ref)) {
				removed = true;
				continue;
			}
			kept.append(kept.length() > 0 ? "," : "").append(item);
		}
		if (!removed)
			kept.append(kept.length() > 0 ? "," : "").append(ref);
		save(context, kept.toString());
		return removed;
	}

	public static void clearAllStringInPreferences(Context context) {
		save(context, "");
	}

	private static void save(Context context, String favorites) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY, favorites);
		editor.commit();
	}
}
