/*
 * Robolectric checks of the rules behind the screens, calling the code directly rather than
 * through taps. Most tests run on a created but unstarted Activity from context, which supplies
 * resources, locale and default preferences. The query tests build the screen with its intent,
 * call createQueryString and read the private queryString through field.
 */
package hk.obvotix.gamway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the screens rest on, each with the cases that take another path. */
@RunWith(AppTestRunner.class)
public class RulesTest {

	static Activity context() {
		return Robolectric.buildActivity(Activity.class).create().get();
	}

	/**
	 * getDeclaredField sees only fields declared on the runtime class, not inherited ones, and the
	 * cast needs a String value.
	 */
	static String field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(o);
	}

	@Test
	public void favouritesToggleOneRefAndKeepTheOthers() {
		Activity c = context();
		// With nothing stored, the list is one empty string, yet the total is 0.
		assertArrayEquals(new String[] { "" }, myFavUtility.getFavoriteList(c));
		assertEquals(0, myFavUtility.getTotalFav(c));
		assertEquals(false, myFavUtility.addFavoriteItem(c, "P1"));
		assertEquals(false, myFavUtility.addFavoriteItem(c, "P2"));
		assertEquals(false, myFavUtility.addFavoriteItem(c, "P3"));
		// addFavoriteItem toggles: it returns false when it adds the ref and true when the ref was
		// there and is removed. Here that leaves P1,P3 in their order.
		assertEquals(true, myFavUtility.addFavoriteItem(c, "P2"));
		assertEquals("P1,P3", myFavUtility.getStringFromPreferences(c, "", "favorites"));
		assertEquals(2, myFavUtility.getTotalFav(c));
		myFavUtility.clearAllStringInPreferences(c);
		assertEquals(0, myFavUtility.getTotalFav(c));
	}

	@Test
	public void languageFollowsTheDeviceUntilChosenAndKeepsTheChoice() {
		Activity c = context();
		assertEquals(Locale.ENGLISH, Language.getLocale(c));
		assertEquals("en", Language.getLang(c));
		Language.setLocale(c, Locale.CHINA);
		assertEquals(Locale.CHINA, Language.getLocale(c));
		assertEquals("sc", Language.getLang(c));
		assertEquals("设定", c.getString(R.string.Setting));
	}

	@Test
	@Config(qualifiers = "zh-rHK")
	public void aChineseDeviceDefaultsToTraditionalChinese() {
		assertEquals(Locale.TAIWAN, Language.getLocale(context()));
	}

	@Test
	public void listPricesAreFormattedPerLanguageAndMissingFieldsShowDashes() {
		Activity c = context();
		// Prices are in ten thousands: 520 shows as $5.200M in English and as $520萬 in Chinese,
		// and 360 shows as $3.600M. A missing gross area shows as --, while the second object's
		// rent and getGreenform, left null, give empty strings.
		PropListData english = new PropListData("P1", null, "A", null, "500", "520", null, "18000", null, null, "Y", "360", null, null, c);
		assertEquals("Green Form $5.200M", english.getPrice());
		assertEquals("HOS Price $3.600M", english.getHosprice());
		assertEquals("Rent : $18,000", english.getRent());
		assertEquals("GFA : --", english.getGross());
		assertEquals("SA : 500 sq.ft.", english.getSaleable());
		Language.setLocale(c, Locale.TAIWAN);
		PropListData chinese = new PropListData("P1", null, "A", "650", null, "520", null, null, null, null, null, null, null, null, c);
		assertEquals("售價 : $520萬", chinese.getPrice());
		assertEquals("", chinese.getRent());
		assertEquals("", chinese.getGreenform());
	}

	@Test
	public void propertyQueryMapsTheFormAndScalesPricesPerLanguage() throws Exception {
		// district 8 gives KWT, usage 6 gives P and lstype 2 gives rent1=1. gdn2 500 becomes
		// saleable1=1&saleable2=500, the unset lower price becomes price1=1.0, and the space in
		// the building name becomes +.
		Intent criteria = new Intent(RuntimeEnvironment.getApplication(), PropList.class).putExtra("district", 8).putExtra("usage", 6)
				.putExtra("lstype", 2).putExtra("building", "Sun Court").putExtra("price2", "600").putExtra("gdn2", "500").putExtra("isGfChecked", 1);
		PropList list = Robolectric.buildActivity(PropList.class, criteria).setup().get();
		list.createQueryString();
		assertEquals("&district=KWT&rent1=1&usage=P&bldg=Sun+Court&saleable1=1&saleable2=500&price1=1.0&price2=600.0&greenform=1", field(list, "queryString"));
		// In traditional Chinese, prices are divided by 100: price1 1.0 becomes 0.01 and price2
		// 600 becomes 6.0.
		Language.setLocale(list, Locale.TAIWAN);
		list.createQueryString();
		assertTrue(field(list, "queryString").contains("&price1=0.01&price2=6.0"));
	}

	@Test
	public void transactionQueryMapsDistrictUsageYearAndArea() throws Exception {
		Intent criteria = new Intent(RuntimeEnvironment.getApplication(), TranList.class).putExtra("district", 3).putExtra("usage", 1)
				.putExtra("year", 2).putExtra("month", 5).putExtra("area", 6).putExtra("building", "");
		TranList list = Robolectric.buildActivity(TranList.class, criteria).setup().get();
		list.createQueryString();
		// year 2 means two years before the current year, so the expected string is rebuilt from
		// the clock. area 6 gives area1=1500, and the empty building adds no term.
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2;
		assertEquals("&district=KSP&usage=P&yr=" + year + "&mth=5&area1=1500", field(list, "queryString"));
	}

	@Test
	public void aFailedListImageShowsThePlaceholderAndIsTriedAgain() {
		Activity c = context();
		android.widget.ImageView view = new android.widget.ImageView(c);
		c.setContentView(view);
		String missing = "http://app.listings.example/agent/no-such-image.png";
		view.setTag(missing);
		PropListImageLoader loader = new PropListImageLoader(c);
		loader.DisplayImage(missing, c, view);
		// Clearing the drawable after the call means the drawable awaited below comes from the
		// failed download, not from the call itself. The second call must then show the
		// placeholder bitmap.
		view.setImageDrawable(null);
		assertTrue("the failed download is shown", Screens.waitFor(() -> view.getDrawable() != null));
		loader.DisplayImage(missing, c, view);
		assertTrue("the placeholder, not an empty image", ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap() != null);
		loader.stopThread();
	}

	@Test
	public void amountsInWords() {
		assertEquals("Zero", NumberToEngWord.convert(0));
		assertEquals("One Million Two Hundred Thirty Four Thousand Five Hundred Sixty Seven", NumberToEngWord.convert(1234567));
		assertEquals("零", NumberToChiWord.convert(0, false));
		assertEquals("壹萬零伍", NumberToChiWord.convert(10005, false));
		assertEquals("伍佰貳拾萬", NumberToChiWord.convert(5200000, false));
		assertEquals("伍佰贰拾万", NumberToChiWord.convert(5200000, true));
		// A run of zeros inside the number reads as one 零, as in 10005 and 100300000.
		assertEquals("壹億零參拾萬", NumberToChiWord.convert(100300000, false));
		assertEquals("zeros ending the ten thousands are not read", "陸佰捌拾萬伍仟", NumberToChiWord.convert(6805000, false));
	}

	@Test
	public void numberWatchersKeepTheirFormat() {
		EditText grouped = new EditText(context());
		grouped.addTextChangedListener(new NumberTextWatcher2(grouped, "#,##0"));
		grouped.setText("1234567");
		assertEquals("1,234,567", grouped.getText().toString());
		grouped.setText("");
		assertEquals("", grouped.getText().toString());
		for (char key : "12345678.9".toCharArray())
			grouped.append(String.valueOf(key));
		assertEquals("a decimal point never multiplies the amount", "12,345,678.", grouped.getText().toString());
		EditText plain = new EditText(context());
		plain.addTextChangedListener(new NumberTextWatcher(plain));
		// Only digits and the first point survive, so 2.5.0x becomes 2.50.
		plain.setText("2.5.0x");
		assertEquals("2.50", plain.getText().toString());
	}

	@Test
	public void mortgageTermsAndDuties() {
		MortCalEx calc = Robolectric.buildActivity(MortCalEx.class).get();
		// At 2.375% a year over 25 years, the factor turns a 3,000,000 loan into a monthly payment
		// of 13,270, and getYears turns 13,271 back into 25.
		double monthlyRate = 0.02375 / 12;
		double factor = calc.getInterestFactor(25, monthlyRate);
		assertEquals(13270, Math.round(3000000 / factor));
		assertEquals(25, calc.getYears(3000000 / 13271.0, monthlyRate));
		// A payment of 5,000 is below the first month's interest of 3,000,000 × 0.02375 / 12 =
		// 5,937.5, so the balance never falls.
		assertEquals("a payment below the interest never repays", -1, calc.getYears(3000000 / 5000.0, monthlyRate));

		MortCalExDetail detail = Robolectric.buildActivity(MortCalExDetail.class).get();
		// Duty is a flat 100 on 2,000,000, 1.5% on 3,000,000 and 3.75% on 10,000,000, and
		// 4,100,000 falls in a marginal band. The SSD6, SSD12 and SSD36 duties on 6,000,000 are
		// 20%, 15% and 10%.
		assertEquals(100, detail.getStampDuty(2000000), 0);
		assertEquals(45000, detail.getStampDuty(3000000), 0);
		assertEquals("marginal band", 100000, detail.getStampDuty(4100000), 0);
		assertEquals(375000, detail.getStampDuty(10000000), 0);
		assertEquals(1200000, detail.getStampDutySSD6(6000000), 0);
		assertEquals(900000, detail.getStampDutySSD12(6000000), 0);
		assertEquals(600000, detail.getStampDutySSD36(6000000), 0);
		// A 60% loan, 3,600,000 on 6,000,000, carries no mortgage insurance, but a 90% loan does.
		assertEquals(0, detail.getMortgageInsurance(6000000, 3600000, 25), 0);
		assertNotEquals(0, detail.getMortgageInsurance(6000000, 5400000, 25), 0);
	}

	@Test
	public void viewedEstatesAreKeptNewestFirstWithoutRepeatsUpToTen() {
		PropDetail detail = Robolectric.buildActivity(PropDetail.class).create().get();
		for (int i = 0; i < 12; i++)
			detail.savePropHis("Estate " + i);
		detail.savePropHis("Estate 5");
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(detail);
		assertEquals("Estate 5", prefs.getString("prophis_record0", ""));
		assertEquals("Estate 11", prefs.getString("prophis_record1", ""));
		assertEquals("Estate 6", prefs.getString("prophis_record6", ""));
		assertEquals("Estate 4", prefs.getString("prophis_record7", ""));
		assertEquals("", prefs.getString("prophis_record10", ""));
	}
}
