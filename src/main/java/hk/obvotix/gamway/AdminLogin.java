/*
 * Collects a password for the branch named in the intent and finishes with it as the result,
 * leaving the check to the caller. The branch label falls back to empty text when the extra is
 * absent.
 */
package hk.obvotix.gamway;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks the administrator of the listing's branch (the "cbranch" extra) for the password and hands it
 * back to PropDetail as "password" with RESULT_OK; Cancel or back gives RESULT_CANCELED.
 */
public class AdminLogin extends ABActivity {

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.adminlogin);
		TopBar.add(this, "AdminLogin", getResources().getString(R.string.Login));
		String branch = getIntent().getStringExtra("cbranch");
		((TextView) findViewById(R.id.textBranch)).setText(branch == null ? "" : branch);
	}

	public void loginOnClick(View v) {
		Intent data = new Intent();
		// The password leaves exactly as typed; nothing here checks or stores it.
		data.putExtra("password", ((EditText) findViewById(R.id.editTextPassword)).getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

	public void cancelOnClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
