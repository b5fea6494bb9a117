/*
 * Collects property search criteria and hands them to PropList as intent extras. The form is built
 * in onChangeLocale: three spinners are filled from string-array resources and may be preselected
 * from incoming extras, and a checkbox listener copies the box's state into an int flag.
 * onSubmitSearch reads every field at the moment of the tap and starts PropList with a bundle of
 * spinner positions, raw text values and that flag. onReset returns the form to each spinner's
 * first item and empty text.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

public class PropSearcher extends ABActivity {
	public Activity activity;
	/**
	 * Positions read from the launching intent. They stay 0 when the intent carries no extras, and
	 * become -1 when extras exist but lack the key.
	 */
	int searchInfoDistrict;
	int searchInfoLstype;
	int searchInfoUsage;
	CheckBox gf_box;
	Spinner spinnerDistrict;
	Spinner spinnerLstype;
	Spinner spinnerUsage;

	/**
	 * Checkbox state is kept as 1 or 0 because it goes to PropList through putInt, not as a
	 * boolean.
	 */
	int isGfChecked = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
	}

	/**
	 * Every view lookup happens here, so the spinner and checkbox fields stay null until this
	 * override has run. onReset and onSubmitSearch depend on that.
	 */
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.propsearcher);
		TopBar.add(this, "SearchActivity", getResources().getString(R.string.Property_Search));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		spinnerDistrict = findViewById(R.id.spinnerDistrict);
		spinnerLstype = findViewById(R.id.spinnerLstype);
		spinnerUsage = findViewById(R.id.spinnerUsage);

		// Each spinner shows one string-array entry per row, so a selected position is an index
		// into that array. The index is what gets passed on, not the text.
		String[] districtName = getResources().getStringArray(R.array.prop_district_list);
		ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, districtName);
		districtAdapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerDistrict.setAdapter(districtAdapter);

		String[] lstypeName = getResources().getStringArray(R.array.prop_lstype_list);
		ArrayAdapter<String> lstypeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, lstypeName);
		lstypeAdapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerLstype.setAdapter(lstypeAdapter);

		String[] usageName = getResources().getStringArray(R.array.prop_usage_list);
		ArrayAdapter<String> usageAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, usageName);
		usageAdapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerUsage.setAdapter(usageAdapter);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The -1 default marks a missing key, and only 0 or above moves a spinner. For
			// example, district 2 selects the third array entry, while a missing lstype leaves the
			// adapter's first item shown.
			searchInfoDistrict = extras.getInt("district", -1);
			if (searchInfoDistrict > -1)
				spinnerDistrict.setSelection(searchInfoDistrict);
			searchInfoLstype = extras.getInt("lstype", -1);
			if (searchInfoLstype > -1)
				spinnerLstype.setSelection(searchInfoLstype);
			searchInfoUsage = extras.getInt("usage", -1);
			if (searchInfoUsage > -1)
				spinnerUsage.setSelection(searchInfoUsage);

		}

		gf_box = findViewById(R.id.gf_box);
		gf_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Every change of the box passes through here, including setChecked(false) from
				// onReset, which keeps isGfChecked in step.
				if (isChecked) {
					isGfChecked = 1;
				} else {
					isGfChecked = 0;
				}
			}
		});
	}

	public void onReset(View v) {
		EditText editTextBuilding = findViewById(R.id.editTextBuilding);
		EditText editTextGross1 = findViewById(R.id.editTextGross1);
		EditText editTextGross2 = findViewById(R.id.editTextGross2);
		EditText editTextGdn1 = findViewById(R.id.editTextGdn1);
		EditText editTextGdn2 = findViewById(R.id.editTextGdn2);
		EditText editTextPrice1 = findViewById(R.id.editTextPrice1);
		EditText editTextPrice2 = findViewById(R.id.editTextPrice2);
		EditText editTextRent1 = findViewById(R.id.editTextRent1);
		EditText editTextRent2 = findViewById(R.id.editTextRent2);
		// Position 0 is the first entry of each string array, the same item a fresh adapter shows.
		spinnerDistrict.setSelection(0);
		spinnerLstype.setSelection(0);
		spinnerUsage.setSelection(0);
		editTextBuilding.setText("");
		editTextGross1.setText("");
		editTextGross2.setText("");
		editTextGdn1.setText("");
		editTextGdn2.setText("");
		editTextPrice1.setText("");
		editTextPrice2.setText("");
		editTextRent1.setText("");
		editTextRent2.setText("");
		gf_box.setChecked(false);
	}

	public void onSubmitSearch(View v) {

		EditText editTextBuilding = findViewById(R.id.editTextBuilding);
		EditText editTextGross1 = findViewById(R.id.editTextGross1);
		EditText editTextGross2 = findViewById(R.id.editTextGross2);
		EditText editTextGdn1 = findViewById(R.id.editTextGdn1);
		EditText editTextGdn2 = findViewById(R.id.editTextGdn2);
		EditText editTextPrice1 = findViewById(R.id.editTextPrice1);
		EditText editTextPrice2 = findViewById(R.id.editTextPrice2);
		EditText editTextRent1 = findViewById(R.id.editTextRent1);
		EditText editTextRent2 = findViewById(R.id.editTextRent2);
		// Every field is sent even when empty, so PropList gets blank strings rather than missing
		// keys. No number parsing, and no check that a min box is below its max box, happens here.
		Intent intent = new Intent(this, PropList.class);
		Bundle b = new Bundle();

		b.putInt("district", spinnerDistrict.getSelectedItemPosition());
		b.putInt("lstype", spinnerLstype.getSelectedItemPosition());
		b.putInt("usage", spinnerUsage.getSelectedItemPosition());
		b.putString("building", editTextBuilding.getText().toString());
		b.putString("gross1", editTextGross1.getText().toString());
		b.putString("gross2", editTextGross2.getText().toString());
		b.putString("gdn1", editTextGdn1.getText().toString());
		b.putString("gdn2", editTextGdn2.getText().toString());
		b.putString("price1", editTextPrice1.getText().toString());
		b.putString("price2", editTextPrice2.getText().toString());
		b.putString("rent1", editTextRent1.getText().toString());
		b.putString("rent2", editTextRent2.getText().toString());
		b.putInt("isGfChecked", isGfChecked);

		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Opens the map-based search screen without passing any of the form's criteria.
	 */
	public void shareOnClick(View view) {
		Intent in = new Intent(this, MapSearchV2.class);
		startActivity(in);
	}
}
