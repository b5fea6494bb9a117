/*
 * Filters every edit of the field down to digits and the first decimal point. Subclasses change
 * the rule by overriding format.
 */
package hk.obvotix.gamway;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Keeps a field a plain number: digits and at most one decimal point. */
public class NumberTextWatcher implements TextWatcher {

	private final EditText editText;

	public NumberTextWatcher(EditText editText) {
		this.editText = editText;
	}

	/** The text as the field keeps it. */
	String format(String text) {
		// Keeps digits and only the first point, so "12.3.4a" becomes "12.34".
		StringBuilder number = new StringBuilder();
		boolean point = false;
		for (char c : text.toCharArray()) {
			if (Character.isDigit(c) || (c == '.' && !point)) {
				point |= c == '.';
				number.append(c);
			}
		}
		return number.toString();
	}

	@Override
	public void afterTextChanged(Editable s) {
		String formatted = format(s.toString());
		if (!formatted.equals(s.toString())) {
			// The watcher is detached while it rewrites the text, so that replace does not call
			// afterTextChanged again from inside itself.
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
