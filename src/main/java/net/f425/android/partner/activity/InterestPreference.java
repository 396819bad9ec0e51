/*
 * Settings screen for three interest words, each an editable text preference whose summary shows
 * its saved value. onCreate inflates the preference XML, looks up the three preferences by key,
 * fills their summaries, makes the back item close the screen, and registers a listener. That
 * listener refreshes a summary whenever its stored value changes. findPreferences must run before
 * the other setup steps, because they use the fields it sets.
 */
package net.f425.android.partner.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.f425.android.partner.R;

/** 興味のあるワード設定画面
 *
 */
public class InterestPreference extends PreferenceActivity {

	private EditTextPreference interest1;
	private EditTextPreference interest2;
	private EditTextPreference interest3;
	// SharedPreferences holds its listeners only weakly, so this field keeps the summary listener alive.
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference_interest);

		findPreferences();
		// Summaries start from the saved text, so values written elsewhere, such as by
		// MainActivity.startSetting, show on entry.
		setSummary();
		setBackLine();
		setChangeListener();

	}

	private void findPreferences(){
		interest1 = (EditTextPreference)getPreferenceScreen().findPreference("interest1");
		interest2 = (EditTextPreference)getPreferenceScreen().findPreference("interest2");
		interest3 = (EditTextPreference)getPreferenceScreen().findPreference("interest3");
	}

	private void setSummary(){
		interest1.setSummary(interest1.getText());
		interest2.setSummary(interest2.getText());
		interest3.setSummary(interest3.getText());
	}

	private void setBackLine(){
		findPreference("interest_back_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Closing needs no save step; each EditTextPreference writes its own value when
				// its dialog is confirmed.
				finish();
				return true;
			}
		});
	}

	private void setChangeListener(){
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
						// Only the three interest keys refresh a summary; any other key changed in
						// the same preferences falls through with no effect.
						switch(s){
							case "interest1":
								interest1.setSummary(interest1.getText());
								break;
							case "interest2":
								interest2.setSummary(interest2.getText());
								break;
							case "interest3":
								interest3.setSummary(interest3.getText());
								break;
						}
					}
				});
	}
}
