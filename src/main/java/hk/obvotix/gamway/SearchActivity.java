/*
 * Offers a keyword box plus up to ten saved keywords and sends the chosen keyword one of two ways.
 * onChangeLocale builds the screen, raises the soft keyboard and loads non-empty history values
 * from default shared preferences; typing and list taps both end in searchData. With request code
 * 888 the keyword returns to the caller as the activity result, otherwise PropList opens with it
 * as the building filter, and either way this screen finishes.
 */
package hk.obvotix.gamway;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchActivity extends ABActivity {

	EditText keywordTextView;
	TextView searchSubmit;
	InputMethodManager imm;
	ListView listView;
	/**
	 * Empty unless the launching intent supplies one. Only the value 888 changes what searchData
	 * does.
	 */
	String requestcode;
	ArrayAdapter<String> myAdapter;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	ArrayList<String> mName = new ArrayList<String>();
	final String propSearchHisPrefix = "prophis_record";
	ImageView keyword_icon_delete;
	/**
	 * History keys run from prophis_record0 to prophis_record9.
	 */
	final int recordCount = 10; // start from 0-9
	/**
	 * Counts the non-empty history slots found while loading. Zero switches the screen to the
	 * no-record layout.
	 */
	int lastCount = 0;
	String hisData = "";

	public SearchActivity() {
		requestcode = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			requestcode = extras.getString("requestcode", "");
		}
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.activity_search_results);
		TopBar.add(this, "SearchActivity", "Search");
		keywordTextView = findViewById(R.id.SearchKeyword);
		searchSubmit = findViewById(R.id.SearchSubmit);
		keyword_icon_delete = findViewById(R.id.keyword_delete);

		keywordTextView.requestFocus();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// imm is assigned only here, yet onBackPressed, searchData and returnData all use it to
		// hide the keyboard. They therefore rely on this override having run first.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		keywordTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0)
					keyword_icon_delete.setVisibility(View.VISIBLE);
				else
					keyword_icon_delete.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Empty slots are skipped, so list positions are not key numbers. With text only in slots
		// 0, 3 and 7, mName holds three items and tapping position 1 searches slot 3's text.
		for (int i = 0; i < recordCount; i++) {
			hisData = app_preferences.getString(propSearchHisPrefix + i, "");
			if (hisData.length() > 0) {
				mName.add(hisData);
				lastCount = lastCount + 1;
			}
		}

		listView = findViewById(R.id.listview);
		myAdapter = new ArrayAdapter<String>(this, R.layout.keywordsearchitem, mName);
		listView.setAdapter(myAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long data) {
				searchData(mName.get(position));
			}
		});

		if (lastCount <= 0) {
			findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBackPressed() {
		// Sets the cancel result and hides the keyboard before passing the back press on to the
		// superclass.
		SearchActivity.this.setResult(RESULT_CANCELED);

		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
		super.onBackPressed();
	}

	public void onSubmitSearch(View v) {

		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
		searchData(keywordTextView.getText().toString());

	}

	public void onBackSearch(View v) {
		onBackPressed();
	}

	public void returnData(String keyword) {
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
		Intent intent = new Intent();
		intent.putExtra("keyword", keyword);
		SearchActivity.this.setResult(RESULT_OK, intent);
		finish();
	}

	public void searchData(String keyword) {
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
		// This is a string comparison, so a caller must put the text 888 in the extra. Any other
		// value opens PropList.
		if (requestcode.equals("888")) {
			Intent intent = new Intent();
			intent.putExtra("keyword", keyword);
			SearchActivity.this.setResult(RESULT_OK, intent);
			finish();
		}else{
			Intent intent = new Intent(this, PropList.class);
			Bundle b = new Bundle();
			b.putString("building", keyword);
			intent.putExtras(b);
			startActivity(intent);
			finish();
		}
		

	}
	
	/**
	 * Each existing key is removed and committed one at a time. The in-memory list and adapter are
	 * left as they are; the list is only hidden.
	 */
	public void clearHistory(View v){
		for (int i = 0; i < recordCount; i++) {
			if(app_preferences.contains(propSearchHisPrefix + i)){
				editor = app_preferences.edit();
				editor.remove(propSearchHisPrefix + i);
				editor.commit();
			}
		}
		listView.setVisibility(View.GONE);
		findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);

	}
	
	public void shareOnClick(View view) {
		startActivity(new Intent(this, MapSearchV2.class));
	}

	/**
	 * Clears the box and hides the delete icon directly. The text watcher would also hide it once
	 * the text is empty.
	 */
	public void keywordDelete(View v){
		keywordTextView.setText("");
		keyword_icon_delete.setVisibility(View.GONE);
		
	}
	
	
}
