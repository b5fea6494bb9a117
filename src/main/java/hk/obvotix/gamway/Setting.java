/*
 * Lets the user pick English, Simplified Chinese or Traditional Chinese. The current locale
 * decides which radio button starts checked. Each button's click passes its locale to changeLang,
 * which stores it through Language and relabels two texts.
 */
package hk.obvotix.gamway;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

public class Setting extends ABActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.setting);
		TopBar.add(this, "Setting", getResources().getString(R.string.Setting));

		final RadioButton radioTW = findViewById(R.id.radioZh_TW);
		final RadioButton radioCN = findViewById(R.id.radioZh_CN);
		final RadioButton radioEN = findViewById(R.id.radioEn);

		// Locale.equals compares language and country exactly, so an en_US locale does not equal
		// ENGLISH and falls through to the Traditional Chinese button.
		if (Language.getLocale(this).equals(Locale.ENGLISH)) {
			radioEN.setChecked(true);
		} else if (Language.getLocale(this).equals(Locale.CHINA)) {
			radioCN.setChecked(true);
		} else
			radioTW.setChecked(true);

		radioEN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 切換語言為英文
				changeLang(Locale.ENGLISH);
			}
		});

		radioTW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 切換語言為繁體
				changeLang(Locale.TAIWAN);
			}
		});

		radioCN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 切換語言為簡體
				changeLang(Locale.CHINA);
			}
		});

	}

	/**
	 * After the change, only the toolbar title and the language label are refreshed from
	 * resources; other text on this screen is left as it was.
	 */
	public void changeLang(Locale lang) {
		Language.setLocale(this, lang);
		TextView title = findViewById(R.id.toolbar_title);
		title.setText(getResources().getString(R.string.Setting));
		TextView language = findViewById(R.id.textLanguage);
		language.setText(getResources().getString(R.string.Language));
	}

}
