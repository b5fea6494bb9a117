/*
 * Gives every screen one build step, onChangeLocale, which applies the chosen language and records
 * the locale it built with. onPostCreate runs it after onCreate, and onStart runs it again when
 * Language now reports a different locale.
 */
package hk.obvotix.gamway;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of every screen. A screen builds its views in onChangeLocale, which runs once the screen's
 * own onCreate has set its fields, and again whenever the screen is shown after the user chose
 * another language.
 */
public class ABActivity extends AppCompatActivity {

	private Locale shownLocale;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onChangeLocale();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the first start onStart comes before onPostCreate, so shownLocale is still null here
		// and the build is left to onPostCreate instead of running twice.
		if (shownLocale != null && !Language.getLocale(this).equals(shownLocale))
			onChangeLocale();
	}

	/** Applies the chosen language; subclasses call this first, then build their views. */
	public void onChangeLocale() {
		Language.apply(this);
		shownLocale = Language.getLocale(this);
	}
}
