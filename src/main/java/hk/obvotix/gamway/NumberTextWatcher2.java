/*
 * Reformats the field through its DecimalFormat after each edit, reusing NumberTextWatcher's
 * rewrite step.
 */
package hk.obvotix.gamway;

import android.widget.EditText;

import java.text.DecimalFormat;

/** Keeps a number field in a DecimalFormat pattern, such as "#,##0" with grouping commas. */
public class NumberTextWatcher2 extends NumberTextWatcher {

	private final DecimalFormat format;

	public NumberTextWatcher2(EditText editText, String pattern) {
		super(editText);
		this.format = new DecimalFormat(pattern);
	}

	@Override
	String format(String text) {
		// Grouping commas already shown are removed before parsing, so "1234567" and "1,234,567"
		// both come back as "1,234,567".
		String plain = text.replaceAll(",", "");
		if (plain.length() == 0)
			return text;
		// A whole-number pattern drops the decimals. The point stays, so that digits typed after
		// it are dropped too instead of joining the whole part.
		int dot = plain.indexOf('.');
		String point = "";
		// With "#,##0", "1234.5" is cut to "1234" and comes back as "1,234.".
		if (dot >= 0 && format.getMaximumFractionDigits() == 0) {
			plain = plain.substring(0, dot);
			point = ".";
		}
		try {
			return format.format(Double.parseDouble(plain)) + point;
		} catch (NumberFormatException e) {
			// Text that still does not parse, such as a lone point, empties the field.
			return "";
		}
	}
}
