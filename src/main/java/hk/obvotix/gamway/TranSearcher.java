/*
 * A search form for transactions, with district and usage spinners, a building text field and seek
 * bars for area band, years back and month, each seek bar updating a label. onChangeLocale builds
 * the form and restores values from incoming extras. search() passes the raw positions and
 * progress values to TranList, and reset() returns every control to 0.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

public class TranSearcher extends ABActivity{
	Activity activity;
	EditText textViewBuilding;
	SeekBar seekBarArea;
	SeekBar seekBarYear;
	SeekBar seekBarMonth;
	TextView textViewYearValue;
	int searchInfoDistrict;
	int searchInfoUsage;
	String searchInfoBuilding;
	int searchInfoArea;
	int searchInfoYear;
	int searchInfoMonth;

	Spinner spinnerDistrict;
	Spinner spinnerUsage;
	Button buttonReset;
	Button buttonSearch;

	TextView textViewMonthValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        activity = this;
	}

	@Override
	public void onChangeLocale(){
		super.onChangeLocale();
		setContentView(R.layout.transearcher);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		TopBar.add(this, "TranSearcher",getResources().getString(R.string.Nav_Trans));

		// Defaults so that an intent without extras gives an empty form.
		searchInfoDistrict = 0;
		searchInfoUsage = 0;
		searchInfoBuilding = "";
		searchInfoArea = 0;
		searchInfoYear = 0;
		searchInfoMonth = 0;



		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// getInt without a default returns 0 for a missing key, which is the same as the reset
			// state.
			searchInfoDistrict = extras.getInt("district");
			searchInfoUsage = extras.getInt("usage");
			searchInfoBuilding = extras.getString("building");
			searchInfoArea = extras.getInt("area");
			searchInfoYear = extras.getInt("year");
			searchInfoMonth = extras.getInt("month");
		}
		
		buttonReset = findViewById(R.id.buttonReset);
		buttonSearch = findViewById(R.id.buttonSearch);

		textViewBuilding = findViewById(R.id.editTextBuilding);
		textViewBuilding.setText(searchInfoBuilding);

		seekBarArea = findViewById(R.id.seekBarArea);
		seekBarYear = findViewById(R.id.seekBarYear);
		seekBarMonth = findViewById(R.id.seekBarMonth);


		buttonReset.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                reset();
            }
        });

		buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

		spinnerDistrict = findViewById(R.id.spinnerDistrict);
		spinnerUsage = findViewById(R.id.spinnerUsage);

		String[] districtList = getResources().getStringArray(R.array.tran_district_list);

		ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, districtList);
		districtAdapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerDistrict.setAdapter(districtAdapter);
		// Only positive positions are selected, because 0 is already the spinner's initial item.
		if(searchInfoDistrict > 0){
			spinnerDistrict.setSelection(searchInfoDistrict);
		}

		String[] usageList = getResources().getStringArray(R.array.tran_usage_list);

		ArrayAdapter<String> usageAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, usageList);
		usageAdapter.setDropDownViewResource(R.layout.drop_down_item);
		spinnerUsage.setAdapter(usageAdapter);
		if(searchInfoUsage > 0){
			spinnerUsage.setSelection(searchInfoUsage);
		}



		final TextView textViewAreaValue = findViewById(R.id.textViewAreaValue);

		// The listener is attached before setProgress below so that the restored value updates the
		// label.
		seekBarArea.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(SeekBar seekBar,	int progress, boolean fromUser) {

						CharSequence value = "";

						// Progress 0 to 6 labels the same area bands that TranList sends, from
						// under 500 to over 1500.
						switch(progress) {
						case 0:value = getResources().getString(R.string.Any_Area);break;
						case 1:value = getResources().getString(R.string.Under_500);break;
						case 2:value = getResources().getString(R.string._SS500__HY_600);break;
						case 3:value = getResources().getString(R.string._SS600__HY_800);break;
						case 4:value = getResources().getString(R.string._SS800__HY_1000);break;
						case 5:value = getResources().getString(R.string._SS1000__HY_1500);break;
						case 6:value = getResources().getString(R.string.Over_1500);break;
						}

						textViewAreaValue.setText(value);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
		seekBarArea.setProgress(searchInfoArea);

		textViewYearValue = findViewById(R.id.textViewYearValue);

		seekBarYear.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar,	int progress, boolean fromUser) {
						
						// Progress counts years back, so 0 shows the current-year label and 2
						// shows the current year minus 2. This matches TranList's yr calculation.
						int currentYear = (new Date().getYear()+1900);
						
						String value;
											
						if (progress == 0) {
							value = getResources().getString(R.string.Current_Year);
							}
						else  {
							value = String.valueOf(currentYear - progress);
						}
				
						textViewYearValue.setText(value);
						
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
		seekBarYear.setProgress(searchInfoYear);



		textViewMonthValue = findViewById(R.id.textViewMonthValue);

		seekBarMonth.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar,	int progress, boolean fromUser) {
						String value;

						if (progress == 0) {
							value = getResources().getString(R.string.Any_Month);

							}
						else {
							// Progress 1 to 12 reads month array index progress-1, and 0 means any
							// month.
							value = getResources().getStringArray(R.array.tran_month_list)[progress-1];
						}

						textViewMonthValue.setText(value);
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
		seekBarMonth.setProgress(searchInfoMonth);

	}

	/**
	 * Returns every control to 0; any seek bar whose value changes also updates its label through
	 * its listener.
	 */
	public void reset(){
		spinnerDistrict.setSelection(0);
		spinnerUsage.setSelection(0);
		textViewBuilding.setText("");
		seekBarArea.setProgress(0);
		seekBarYear.setProgress(0);
		seekBarMonth.setProgress(0);
	}

	/**
	 * The keys and value types must match the extras that TranList reads; TranList converts these
	 * raw positions into query parameters.
	 */
	public void search(){
		Intent intent = new Intent(this, TranList.class);

		Bundle bundle = new Bundle();
		bundle.putInt("district",spinnerDistrict.getSelectedItemPosition());
		bundle.putInt("usage",spinnerUsage.getSelectedItemPosition());
		bundle.putString("building",textViewBuilding.getText().toString());
		bundle.putInt("area",seekBarArea.getProgress());
		bundle.putInt("year",seekBarYear.getProgress());
		bundle.putInt("month",seekBarMonth.getProgress());
		intent.putExtras(bundle);
		startActivity(intent);

	}
}
