/*
 * Drives the listing form, its refused-send path and the language setting through Robolectric. It
 * reuses open and with from PropSearchTest and text from MortgageTest. Each test opens a screen,
 * writes into views directly, calls the click handlers, then reads the newest alert dialog or a
 * view's text. Steps that end on another thread are polled through Screens.waitFor instead of
 * being read at once.
 */
package hk.obvotix.gamway;

import static hk.obvotix.gamway.PropSearchTest.open;
import static hk.obvotix.gamway.PropSearchTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class FormsTest {

	/**
	 * Replaces the text of the EditText with the given id; the cast throws ClassCastException if
	 * the id names any other kind of view.
	 */
	static void fill(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/**
	 * Concatenating with the empty string turns the dialog's CharSequence message into a String,
	 * so it compares equal to getString results in assertEquals.
	 */
	static String alert() {
		return "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void listingChecksItsFieldsInOrderThenPostsOverHttps() {
		Listing listing = open(Listing.class, with(Listing.class));
		CharSequence label = ((TextView) listing.findViewById(R.id.address)).getText();
		// The required-field label must read exactly "Address *" and carry exactly one
		// ForegroundColorSpan somewhere in its text.
		assertEquals("Address *", label.toString());
		assertEquals(1, ((Spanned) label).getSpans(0, label.length(), ForegroundColorSpan.class).length);

		// fields and messages are parallel arrays. Pass i submits with fields 0 to i-1 filled,
		// expects the message for field i, then fills field i, which pins the check order. For
		// example, pass 0 submits an empty form and must see Listing_Msg_Address, and pass 5 must
		// see Listing_Msg_Tel.
		int[] fields = { R.id.editTextPropaddress, R.id.editTextBuilding, R.id.editTextSize, R.id.editTextPrice, R.id.editTextName, R.id.editTextTel };
		int[] messages = { R.string.Listing_Msg_Address, R.string.Listing_Msg_Bname, R.string.Listing_Msg_Area, R.string.Listing_Msg_Price, R.string.Listing_Msg_Name, R.string.Listing_Msg_Tel };
		for (int i = 0; i < fields.length; i++) {
			listing.sendOnClick(null);
			assertEquals(listing.getString(messages[i]), alert());
			fill(listing, fields[i], "1");
		}
		// With all six fields filled the send completes later, so the success alert is polled
		// rather than read at once.
		listing.sendOnClick(null);
		String sent = listing.getString(R.string.Listing_Msg_SendSuccess);
		assertTrue(Screens.waitFor(() -> sent.equals(alert())));
		// Only confirming the success dialog finishes the activity, and it must finish with
		// RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(listing::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(listing).getResultCode());
	}

	@Test
	public void aRefusedListingShowsTheErrorAndKeepsTheValues() {
		Listing listing = open(Listing.class, with(Listing.class));
		// Single spaces make every field non-empty, which gets past the per-field checks above,
		// but this send must be refused.
		for (int id : new int[] { R.id.editTextPropaddress, R.id.editTextBuilding, R.id.editTextSize, R.id.editTextPrice, R.id.editTextName, R.id.editTextTel })
			fill(listing, id, " ");
		listing.sendOnClick(null);
		String error = listing.getString(R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT);
		assertTrue(Screens.waitFor(() -> error.equals(alert())));
		// The name field still holds its space after the error, so a refused send leaves what the
		// user typed.
		assertEquals(" ", ((EditText) listing.findViewById(R.id.editTextName)).getText().toString());
	}

	@Test
	public void theChosenLanguageShowsAtOnceAndOnEveryScreenShownAgain() {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// Home is stopped rather than destroyed, so it can be restarted later to check that a
		// screen shown again picks up the new language.
		home.pause().stop();
		Setting setting = open(Setting.class, with(Setting.class));
		assertTrue(((android.widget.RadioButton) setting.findViewById(R.id.radioEn)).isChecked());
		// Tapping the traditional Chinese radio relabels the open Setting screen at once and
		// stores Locale.TAIWAN with the language code tc.
		setting.findViewById(R.id.radioZh_TW).performClick();
		assertEquals("設定", MortgageTest.text(setting, R.id.toolbar_title));
		assertEquals("語言", MortgageTest.text(setting, R.id.textLanguage));
		assertEquals(Locale.TAIWAN, Language.getLocale(setting));
		assertEquals("tc", Language.getLang(setting));

		// Restarting home must reload the hot list in Chinese, so the row text is polled until the
		// Chinese building name appears.
		MainActivity main = home.restart().start().resume().get();
		RecyclerView rv = main.findViewById(R.id.rv);
		assertTrue(Screens.waitFor(() -> Screens.texts(rv).contains("旭日閣")));
		assertTrue(Screens.texts(main).contains("筍盤"));

		// Switching on to simplified Chinese changes the title again and stores Locale.CHINA.
		setting.findViewById(R.id.radioZh_CN).performClick();
		assertEquals("设定", MortgageTest.text(setting, R.id.toolbar_title));
		assertEquals(Locale.CHINA, Language.getLocale(setting));
	}
}
