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
		String plain = text.replaceAll(",", "");
		if (plain.length() == 0)
			return text;
		try {
			return format.format(Double.parseDouble(plain));
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
