package hk.obvotix.gamway;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;

/** Keeps a number field in a DecimalFormat pattern, such as "#,##0" with grouping commas. */
public class NumberTextWatcher2 implements TextWatcher {

	private final EditText editText;
	private final DecimalFormat format;

	public NumberTextWatcher2(EditText editText, String pattern) {
		this.editText = editText;
		this.format = new DecimalFormat(pattern);
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		String plain = text.replaceAll(",", "");
		if (plain.length() == 0)
			return;
		String formatted;
		try {
			formatted = format.format(Double.parseDouble(plain));
		} catch (NumberFormatException e) {
			formatted = "";
		}
		if (!formatted.equals(text)) {
			editText.removeTextChangedListener(this);
			s.replace(0, s.length(), formatted);
			editText.addTextChangedListener(this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
