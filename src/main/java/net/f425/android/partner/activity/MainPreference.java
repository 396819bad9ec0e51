/*
 * Top-level settings screen. onCreate inflates the preference XML and stores itself in the static
 * instance, so Inquiry and SettingPreference can close it through getInstance().finish(). It also
 * makes the back item close the screen.
 */
package net.f425.android.partner.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.f425.android.partner.R;

/** メイン設定画面
 *
 */
public class MainPreference extends PreferenceActivity {

	/**
	 * Overwritten by each onCreate, so it refers to the most recently created screen.
	 */
	private static    MainPreference     instance;
	private           boolean            finish_flag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);

		/**
		 * インスタンス作成
		 */
		instance = this;

		setBackLine();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setBackLine(){
		// The XML must define a "back_key" preference; findPreference returns null for a missing
		// key.
		findPreference("back_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				finish();
				return true;
			}
		});
	}

	/*-------------------------------------
	 * Setter / Getter
	 -------------------------------------*/

	//-------------------------------------------------
	//  終了処理
	//-------------------------------------------------

	/** インスタンスのゲッター
	 *
	 * @return インスタンス
	 */
	public synchronized static MainPreference getInstance(){
		if (instance == null){
			instance = new MainPreference();
		}

		return instance;
	}

	/** 終了フラグのセッター
	 *
	 */
	public void setFinish(){
		// Only records the flag; the screen stays open.
		finish_flag = true;
	}
}
