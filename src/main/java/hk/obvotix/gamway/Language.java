/*
 * Resolves the user's language from the default preferences, maps it to the feeds' lang code and
 * pushes it into resource configurations. Setting stores a choice through setLocale; ABActivity
 * calls apply before each build and compares getLocale to decide when to rebuild.
 */
package hk.obvotix.gamway;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The language the user chose in Setting: English, Traditional Chinese (Locale.TAIWAN) or
 * Simplified Chinese (Locale.CHINA). Until a choice is made the device's language decides.
 */
public class Language {

	static final String PREF_LANGUAGE = "language";

	public static Locale getLocale(Context context) {
		// Stored tags are Locale.toString forms, namely en, zh_CN and zh_TW; an empty tag means no
		// choice has been made yet, and an unknown tag ends up as Traditional.
		String tag = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, "");
		if (tag.length() == 0) {
			Locale device = Locale.getDefault();
			if (!device.getLanguage().equals("zh"))
				return Locale.ENGLISH;
			// Any Chinese device outside CN, such as zh_HK, gets Traditional. Nothing is stored
			// here, so a later change of the device language is still followed.
			tag = device.getCountry().equals("CN") ? Locale.CHINA.toString() : Locale.TAIWAN.toString();
		}
		if (tag.equals(Locale.ENGLISH.toString()))
			return Locale.ENGLISH;
		if (tag.equals(Locale.CHINA.toString()))
			return Locale.CHINA;
		return Locale.TAIWAN;
	}

	/** The lang parameter the feeds and pages take: "en", "tc" or "sc". */
	public static String getLang(Context context) {
		Locale locale = getLocale(context);
		if (locale.equals(Locale.ENGLISH))
			return "en";
		return locale.equals(Locale.CHINA) ? "sc" : "tc";
	}

	/** Keeps the choice and applies it to this context's resources at once. */
	public static void setLocale(Context context, Locale locale) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(PREF_LANGUAGE, locale.toString());
		// commit writes synchronously, so the apply below already reads the new choice.
		editor.commit();
		apply(context);
	}

	/** Sets the chosen locale on the resources of the context and of its application. */
	static void apply(Context context) {
		Locale locale = getLocale(context);
		update(context.getResources(), locale);
		// Both resources are updated so that strings fetched through the application context match
		// the screen's.
		update(context.getApplicationContext().getResources(), locale);
	}

	private static void update(Resources res, Locale locale) {
		// A copy is changed and passed to updateConfiguration instead of editing the live
		// configuration object.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static String MyLocalizedString(Context context, int resId) {
		return context.getResources().getString(resId);
	}
}
