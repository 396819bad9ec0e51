/*
 * Settings screen for the user's name, a news toggle and a summary of interest words. On leaving,
 * it either sends all values to the database server or restores the news toggle. onCreate inflates
 * the XML, records the news_check value present at entry, sets up the back and save items, and
 * registers a name-summary listener; onResume refreshes the summaries. The Back key and the back
 * item both ask through a dialog whether to save, while the save item saves directly. Every path
 * ends in goBack, which calls setUpdate before anything else.
 */
package net.f425.android.partner.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import net.f425.android.partner.R;
import net.f425.android.partner.saya.DatabaseServerInterface;

/** 設定画面
 *
 */
public class SettingPreference extends PreferenceActivity {

	private EditTextPreference name;

	private CheckBoxPreference news_check;

	/**
	 * The news_check value at entry, defaulting to true. Leaving without saving writes it back,
	 * undoing toggles; edits to the name and interests stay stored either way.
	 */
	private boolean previous_news;
	// SharedPreferences holds its listeners only weakly, so this field keeps the summary listener alive.
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.setting);

		findPreferences();
		setBackLine();
		setChangeListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so interest words changed in InterestPreference show on return.
		setSummary();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-down opens the save dialog instead of closing the screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					makeGoBackAlert();
					return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	private void findPreferences(){
		name = (EditTextPreference)getPreferenceScreen().findPreference("name");
		previous_news = getPreferenceScreen().getSharedPreferences().getBoolean("news_check", true);
	}

	private void setSummary(){
		name.setSummary(name.getText());
		setInterest();
	}

	private void setInterest(){
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();

		String interest1_str = pref.getString("interest1", "");
		String interest2_str = pref.getString("interest2", "");
		String interest3_str = pref.getString("interest3", "");

		// For example, "a", "" and "c" give "a, , c"; a missing key counts as empty.
		String info = interest1_str + ", " + interest2_str + ", " + interest3_str;

		getPreferenceScreen().findPreference("interest").setSummary(info);
	}

	/**
	 * Stores the "update" flag in the default preferences, and when it is false also restores
	 * news_check to its value at entry.
	 */
	private void setUpdate(boolean update){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("update", update);
		if(!update){
			editor.putBoolean("news_check", previous_news);
		}
		editor.apply();
	}

	private void setBackLine(){
		findPreference("setting_back_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				makeGoBackAlert();
				return true;
			}
		});

		findPreference("setting_save_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				goBack(true);
				return true;
			}
		});
	}

	private void makeGoBackAlert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("終了確認");
		alertDialog.setMessage("設定画面を終了します。\n設定を保存しますか？");

		alertDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goBack(true);
			}
		});

		alertDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goBack(false);
			}
		});

		// 表示
		alertDialog.create();
		alertDialog.show();
	}

	private void goBack(boolean update){
		// setUpdate runs first, so on the "no" path news_check is already restored when the screen
		// finishes.
		setUpdate(update);

		if(update){
			SharedPreferences pref = getPreferenceScreen().getSharedPreferences();

			String name = pref.getString("name", "");
			String interest1 = pref.getString("interest1", "");
			String interest2 = pref.getString("interest2", "");
			String interest3 = pref.getString("interest3", "");
			boolean news_bool = pref.getBoolean("news_check", true);
			String news_str;
			// The news toggle is sent as "1" or "0".
			if(news_bool){
				news_str = "1";
			} else {
				news_str = "0";
			}

			// Comma-joined fields in a fixed order, for example "n,a,b,c,1", queued below under
			// the "update_info" command type.
			String info = name + "," + interest1 + "," + interest2 + "," + interest3 + "," + news_str;
			Log.d("setting save", info);

			// DBサーバーに出力
			DatabaseServerInterface.getInstance().addCommand(info, "update_info");

			// 設定画面を終わらせる
			MainPreference main = MainPreference.getInstance();
			// Closes the main settings screen as well, so both screens close together after a
			// save.
			main.finish();
		}
		// Runs on both paths, so this screen always closes after the dialog or the save item.
		finish();
	}

	private void setChangeListener(){
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
						// Only the name summary updates live; the interest summary is rebuilt in
						// onResume.
						switch(s){
							case "name":
								name.setSummary(name.getText());
								break;
						}
					}
				});
	}

	/**
	 * Takes the text between the first "[" and the next "]" and splits it on ", ", so "x[a, b]"
	 * gives [a, b]. Input with no "[" throws ArrayIndexOutOfBoundsException. Arrays.asList returns
	 * a fixed-size list.
	 */
	private List<String> string2List(String list_string){
		String spl[] = list_string.split("\\[");
		String src = spl[1];

		spl = src.split("]");
		String extracted = spl[0];

		String temp[] = extracted.split(", ");

		return Arrays.asList(temp);
	}
}
