/*
 * Covers the mortgage calculator and the screens it starts: payment, price and years modes, the
 * second-mortgage and more-options screens, and the cost summary. calculator() opens MortCalEx
 * with a price of 6,000,000, and every expected figure below derives from that price. Sub-screen
 * results come back only when receiveResult is called with the very Intent the calculator started.
 * text is the shared view reader, also used by FormsTest and PagesTest.
 */
package hk.obvotix.gamway;

import static hk.obvotix.gamway.PropSearchTest.open;
import static hk.obvotix.gamway.PropSearchTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class MortgageTest {

	/**
	 * Casting to TextView also covers EditText fields, since EditText extends TextView.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Setting the price text alone is enough to recompute the other fields, which the first test
	 * checks right after.
	 */
	static MortCalEx calculator() {
		MortCalEx calc = open(MortCalEx.class, with(MortCalEx.class));
		((EditText) calc.findViewById(R.id.editTextPrice)).setText("6000000");
		return calc;
	}

	@Test
	public void paymentModeKeepsFieldsAndBarsInStepAndOpensTheSummary() {
		MortCalEx calc = calculator();
		// The price is shown with digit grouping, and priceBar runs in steps of 10,000, so
		// 6,000,000 gives progress 600. The default 60% loan gives 6,000,000 × 0.6 = 3,600,000,
		// repaid at HK$ 15,925 a month.
		assertEquals("6,000,000", text(calc, R.id.editTextPrice));
		assertEquals(600, ((SeekBar) calc.findViewById(R.id.priceBar)).getProgress());
		assertEquals("3,600,000", text(calc, R.id.editTextLoanAmount));
		assertEquals("HK$ 15,925", text(calc, R.id.textViewMonthlyPayment));
		((SeekBar) calc.findViewById(R.id.loanBar)).setProgress(70);
		assertEquals("70", text(calc, R.id.editTextLoan));
		assertEquals("4,200,000", text(calc, R.id.editTextLoanAmount));

		assertEquals("Six Million", text(calc, R.id.textWordAmount));
		android.util.DisplayMetrics display = calc.getResources().getDisplayMetrics();
		View calculatorLayout = (View) calc.findViewById(R.id.layoutMain).getParent();
		// The layout is measured 300 dp shorter than the display, which stands for the on-screen
		// keyboard. The word-amount row must still get a non-zero height in that space.
		calculatorLayout.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(display.heightPixels - (int) (300 * display.density), View.MeasureSpec.EXACTLY));
		assertTrue("the word amount shows above the keyboard", calc.findViewById(R.id.layoutWordAmount).getMeasuredHeight() > 0);
		// Tapping the word-amount row switches the amount from English words to Chinese numerals.
		calc.findViewById(R.id.layoutWordAmount).performClick();
		assertEquals("陸佰萬", text(calc, R.id.textWordAmount));

		// The summary receives the unformatted price, the loan percentage and the default term of
		// 25 years as strings.
		calc.cal(null);
		Intent summary = shadowOf(calc).getNextStartedActivity();
		assertEquals(MortCalExDetail.class.getName(), summary.getComponent().getClassName());
		assertEquals("6000000", summary.getStringExtra("price"));
		assertEquals("70", summary.getStringExtra("loan"));
		assertEquals("25", summary.getStringExtra("years"));

		// Reset returns the loan percentage to its default of 60.
		calc.reset(null);
		assertEquals("60", text(calc, R.id.editTextLoan));
	}

	@Test
	public void priceAndYearsModesWorkAndAnImpossibleTermIsReported() {
		MortCalEx calc = calculator();
		calc.findViewById(R.id.btnPrice).performClick();
		Screens.waitFor(() -> calc.findViewById(R.id.layoutPrice).getVisibility() == View.VISIBLE);
		((EditText) calc.findViewById(R.id.editTextMonthlyPayment2)).setText("15925");
		assertEquals("HK$ 6,000,000", text(calc, R.id.textViewPrice2).replaceAll("\\d{3}$", "000"));
		calc.findViewById(R.id.btnYears).performClick();
		Screens.waitFor(() -> calc.findViewById(R.id.layoutYears).getVisibility() == View.VISIBLE);
		assertTrue(text(calc, R.id.textViewYears3).length() > 0);
		((EditText) calc.findViewById(R.id.editTextMonthlyPayment3)).setText("100");
		calc.cal(null);
		assertEquals(calc.getString(R.string.Please_input_the_year), "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void secondMortgageComesBackToTheCalculator() {
		MortCalEx calc = calculator();
		calc.secondMortOnClick(null);
		// The second-mortgage screen is started for a result. Its request Intent is taken from the
		// shadow and opened directly, then reused with receiveResult.
		Intent request = shadowOf(calc).getNextStartedActivityForResult().intent;
		MortCalExSecondMort second = open(MortCalExSecondMort.class, request);
		assertEquals("6,000,000", text(second, R.id.editTextPrice));
		((SeekBar) second.findViewById(R.id.loanBar)).setProgress(10);
		assertEquals("600,000", text(second, R.id.editTextLoanAmount));
		second.cal(null);
		shadowOf(calc).receiveResult(request, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
		// Once the result is applied, the calculator shows the second-mortgage line and relabels
		// its total as the combined monthly payment.
		assertEquals(View.VISIBLE, calc.findViewById(R.id.viewSecondMortOn).getVisibility());
		assertTrue(text(calc, R.id.textViewSecondMortDesc).startsWith("Loan Amount: 10% (HK$ 600,000)"));
		assertEquals(calc.getString(R.string.Total_Monthly_Payment_S2), text(calc, R.id.textViewTotalPaymentLabel));

		// Leaving payment mode clears the second mortgage and announces this in a dialog.
		calc.findViewById(R.id.btnPrice).performClick();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(calc.getString(R.string.Notes__CO_Second_Mortgage_has_been_cleared_DT), "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void moreOptionsTurnOnTheYuanLineAndOpenTheLoanToValuePage() {
		MortCalEx calc = calculator();
		assertTrue("rate arrives", Screens.waitFor(() -> {
			calc.moreOnClick(null);
			return shadowOf(calc).getNextStartedActivityForResult().intent.getStringExtra("updateTimeCNY").length() > 0;
		}));
		calc.moreOnClick(null);
		Intent request = shadowOf(calc).getNextStartedActivityForResult().intent;
		MortCalExMore more = open(MortCalExMore.class, request);
		assertTrue(Screens.texts(more).contains("HK$ 1 = \u00A5 0.9150 (2026-12-15 16:00)"));
		ListView rows = more.findViewById(android.R.id.list);
		// Row 0 turns on the yuan line, and the back button returns the result. The yuan payment
		// is about 15,925 × 0.9150 = 14,571.375, shown as 14,571.
		shadowOf(rows).performItemClick(0);
		more.findViewById(R.id.toolbar_backbtn).performClick();
		shadowOf(calc).receiveResult(request, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		assertEquals("(HK$1 = \u00A50.9150) CNY\u00A5 14,571", text(calc, R.id.textViewMonthlyPaymentEx));

		// Row 1 opens the loan-to-value page in WebViewer, which titles it and loads the same
		// link.
		shadowOf(rows).performItemClick(1);
		Intent page = shadowOf(more).getNextStartedActivity();
		assertEquals("http://app.listings.example/others/ltvr_eng.php", page.getStringExtra("link"));
		WebViewer viewer = open(WebViewer.class, page);
		assertEquals(viewer.getString(R.string.Loan_To_Value_Ratio), text(viewer, R.id.toolbar_title));
		assertEquals(page.getStringExtra("link"), shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void summaryListsTheCostsAndItsTabsWork() {
		MortCalEx calc = calculator();
		assertTrue("rate arrives", Screens.waitFor(() -> {
			calc.cal(null);
			return shadowOf(calc).peekNextStartedActivity().getStringExtra("updateTimeCNY").length() > 0;
		}));
		calc.cal(null);
		MortCalExDetail summary = open(MortCalExDetail.class, shadowOf(calc).getNextStartedActivity());
		assertTrue(Screens.waitFor(() -> summary.findViewById(R.id.layoutInfoMain).getVisibility() == View.VISIBLE));
		ListView list = summary.findViewById(R.id.list);
		// Over 20 rows means the summary lists a full set of costs, not just a header.
		assertTrue(list.getAdapter().getCount() > 20);
		String total = text(summary, R.id.initial_Expenses);
		// Checking off the first visible expense must change the initial-expenses total, and a
		// second click on the same position must restore it exactly.
		View row = CheckedRow.first(list);
		shadowOf(list).performItemClick(list.getPositionForView(row));
		assertTrue("an expense checked off changes the total", !total.equals(text(summary, R.id.initial_Expenses)));
		shadowOf(list).performItemClick(list.getPositionForView(row));
		assertEquals(total, text(summary, R.id.initial_Expenses));
		// The stress-test row sits near the end of the list. Each poll scrolls to the last visible
		// position until a row matches the percentage pattern.
		assertTrue("the stress test line reads apart", Screens.waitFor(() -> {
			list.setSelection(list.getLastVisiblePosition());
			return Screens.texts(list).stream().anyMatch(t -> t.matches("Monthly payment can not exceed income \\d+%"));
		}));

		summary.moreOnClick(null);
		// Menu item 0 shares the summary. The chooser wraps the real Intent in EXTRA_INTENT, which
		// is unpacked here.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent share = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String shared = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared.contains("6,000,000"));
		int monthly = shared.indexOf(summary.getString(R.string.Total_Monthly_Payment) + " : ");
		// The total monthly payment must appear inside the opening summary, before the first
		// blank-line bracketed section.
		assertTrue("the total monthly payment is shared in the summary", monthly > 0 && monthly < shared.indexOf("\n\n["));
		summary.moreOnClick(null);
		// Menu item 2 switches the costs to yuan, so the total begins with the fullwidth yen sign.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(text(summary, R.id.initial_Expenses).startsWith("\uffe5"));

		summary.findViewById(R.id.btnDetail).performClick();
		String url = shadowOf((WebView) summary.findViewById(R.id.layoutDetailWebview)).getLastLoadedUrl();
		// The detail tab loads a URL carrying the price and a cid parameter.
		assertTrue(url.contains("&p=6000000") && url.contains("&cid="));
	}

	/** The summary's rows with a check box. */
	static class CheckedRow {
		/**
		 * Only rows laid out on screen are searched. isShown also requires every ancestor of the
		 * check box to be visible.
		 */
		static View first(ListView list) {
			for (int i = 0; i < list.getChildCount(); i++)
				if (list.getChildAt(i).findViewById(R.id.checkboxSelected).isShown())
					return list.getChildAt(i);
			throw new AssertionError("no expense to check on screen");
		}
	}
}
