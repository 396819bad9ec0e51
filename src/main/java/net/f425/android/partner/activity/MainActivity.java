/*
 * Main screen that hosts a two-page pager, an ad banner, and overlays added to one container: an
 * opening sequence, a dialogue log, a news page and a debug panel. onCreate loads the layout,
 * loads the ad, registers the API key, opens a private preferences file, adds the opening overlay,
 * builds the pager, and fetches the sound-manager and database-server singletons. Other code
 * reaches the activity through its static instance to store an id, apply settings, feed dialogue
 * lines and news, and open or close overlays. active_fragment records which overlay is open, so
 * the Back key can ask that overlay to close.
 */
package net.f425.android.partner.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

import jp.ne.jalraro.smt.dev.common.http.AuthApiKey;

import net.f425.android.partner.R;
import net.f425.android.partner.fragment.DebugFragment;
import net.f425.android.partner.fragment.HitomiFragment;
import net.f425.android.partner.fragment.LogFragment;
import net.f425.android.partner.fragment.NewsFragment;
import net.f425.android.partner.fragment.NewsListFragment;
import net.f425.android.partner.fragment.OpeningFragment;
import net.f425.android.partner.saya.DatabaseServerInterface;
import net.f425.android.partner.sound.SoundManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	// 唯一のインスタンス
	private static MainActivity        instance;

	/**
	 * Assigned at the end of onCreate; the pager listener uses it to request the news list.
	 */
	private DatabaseServerInterface DSI;

	/**
	 * Assigned at the end of onCreate; overlays and page changes toggle its setDestroy flag.
	 */
	private SoundManager               SM;

	/**
	 * Private "hitomi_info" file that holds the id from writeID; it is separate from the default
	 * preferences that startSetting writes.
	 */
	private SharedPreferences          preference;

	// 各Fragment
	private DebugFragment debugFragment;

	private NewsFragment newsFragment;
	private LogFragment logFragment;
	private OpeningFragment openingFragment;
	private NewsListFragment newsListFragment;

	// デバッグ時の関数表記を使う
	private final String TAG           = getClass().getSimpleName();

	/**
	 * Built on the thread that constructs the activity, so posted Runnables run on the UI thread;
	 * setDebugMode posts through it so callers on other threads can use it.
	 */
	private  Handler handler  = new Handler();             // UI変更を行う場合はこのハンドラーを使う


	// DOCOMOのAPIキー
	private final static String api_key = "YOUR_DOCOMO_API_KEY";


	//-------------------------------------------------
	//  Override Functions
	//-------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("onCreate", "hoge");

		setContentView(R.layout.activity_main);

		// インスタンス作成
		instance        = this;

		// 広告の設定
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// DOCOMOのAPIキーのセット
		AuthApiKey.initializeAuth(api_key);

		// SharedPreferenceの設定
		String preference_name = "hitomi_info";
		// MODE_PRIVATE keeps the file readable only by this app.
		preference = getSharedPreferences(preference_name, Context.MODE_PRIVATE);

		// Openingの設定
		setOpening();

		// ViewPagerの設定
		setPagerAdapter();

		// サービスの役場取得
		SM  = SoundManager.getInstance(); // サウンドマネージャー
		// Both are set after setPagerAdapter; the pager listener reads them only later, when a
		// scroll settles.
		DSI             = DatabaseServerInterface.getInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d("onStart", "hoge");

	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("onResume", "hoge");

		// Page 1 is the news list. Marking it active on resume means the next settle onto page 1
		// queues no further news_list request.
		if(getCurrentPage() == 1){
			newsListFragment.setFirstActive(true);
		}

	}

	public int getCurrentPage(){
		// Looks the pager up on each call; 0 is the first page and 1 is the news list.
		ViewPager mViewPager = (ViewPager) findViewById(R.id.main_pager);
		return mViewPager.getCurrentItem();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean return_value;

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item opens MainPreference; every other item goes to the default
			// handling.
			Intent intent = new Intent(this, MainPreference.class);
			startActivity(intent);

			return_value = true;
		} else {
			return_value = super.onOptionsItemSelected(item);
		}

		return return_value;
	}



	@Override
	protected void onPause() {
		super.onPause();

		Log.d("onPause", "hoge");

	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d("onStop", "hoge");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d("onDestroy", "hoge");

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A Back key-down never reaches the superclass. hideFragment closes the open overlay, and
		// when active_fragment is -1 nothing happens, so Back does not leave this activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
                    hideFragment(active_fragment);
					return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	//-------------------------------------------------
	//  Setter/Getter
	//-------------------------------------------------

	/** インスタンスのゲッター
	 *
	 * @return インスタンス
	 */
	public synchronized static MainActivity getInstance(){
		if (instance == null){
			instance = new MainActivity();
		}

		return instance;
	}

	public void setDebugMode(boolean on){
		// The view is looked up on the caller's thread; visibility and fragment changes are posted
		// to the UI handler.
		final FrameLayout debug_window = (FrameLayout) findViewById(R.id.debug_window);

		if(on){
			handler.post(new Runnable() {
				public void run() {
					debug_window.setVisibility(View.VISIBLE);

					// DebugFragmentを作成
                    debugFragment = DebugFragment.newInstance();

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

					fragmentTransaction.add(R.id.debug_window, debugFragment);

					fragmentTransaction.commit();
				}
			});

		} else {
			handler.post(new Runnable() {
				public void run() {
					debug_window.setVisibility(View.GONE);

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

					fragmentTransaction.remove(debugFragment);

					fragmentTransaction.commit();

					// DebugFragmentを破棄
					debugFragment = null;
				}
			});
		}
	}

	/*-------------------------------------
	 * Business logic
	 -------------------------------------*/

	//-------------------------------------------------
	//  各種ロジック
	//-------------------------------------------------

	public void setAlarm(String alarm_type, int hour, int minute){
		// The Calendar only logs the current time and then holds the computed alarm time.
		Calendar c = Calendar.getInstance();

		Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		intent.putExtra("alarm", alarm_type);
		// FLAG_UPDATE_CURRENT: an earlier PendingIntent to AlarmReceiver takes this alarm type
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		c.setTimeInMillis(System.currentTimeMillis()); // 現在の日時をセット
		Log.d("alarm time", c.toString());
		// The value from nextTime is used as epoch milliseconds.
		c.setTimeInMillis(AlarmSetting.nextTime(hour, minute)); // 次に来る指定の時刻
		Log.d("alarm time", c.toString());

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// AlarmManager replaces any alarm set with an equal PendingIntent, and equality ignores
		// extras. So each call replaces the previous alarm, whatever its alarm_type. RTC_WAKEUP
		// fires at wall-clock time and wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);

		Log.d("set alarm", "set");
	}

	//-------------------------------------------------
	//  外部提供情報
	//-------------------------------------------------

	/** WebサーバよりIDを受け取る
	 *
	 * @param id 受け取ったID
	 */
	public void writeID(String id){
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("id", id);
		// apply writes to disk asynchronously, but later reads in this process see the new id at
		// once.
		editor.apply();

		Log.d("id_write", id);
	}

	public void startSetting(String info){
		try {
			// 諸情報を抜き出す
			JSONObject json = new JSONObject(info);
			String name = json.getString("name");
			String word1 = json.getString("word1");
			String word2 = json.getString("word2");
			String word3 = json.getString("word3");

			Log.d("name", name);
			Log.d("word1", word1);
			Log.d("word2", word2);
			Log.d("word3", word3);

			// 情報を書き込む
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// Logs the name stored before it is overwritten below.
			Log.d("name pref : ", pref.getString("name", "no name"));

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("name", name);
			editor.putString("interest1", word1);
			editor.putString("interest2", word2);
			editor.putString("interest3", word3);
			editor.apply();

			Intent intent = new Intent(this, MainPreference.class);
			// apply updates the in-memory preferences at once, so MainPreference, opened right
			// after, sees the new values.
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*-------------------------------------
	 * Business logic for fragment
	 -------------------------------------*/

	//-------------------------------------------------
	//  FragmentのGetter/Setter
	//-------------------------------------------------

	// オープニング

	private void setOpening(){
		// Added at startup; startOpening requires it and endOpening removes it and nulls it, so
		// startOpening must come before endOpening.
		openingFragment = OpeningFragment.newInstance();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.add(R.id.container, openingFragment);

		fragmentTransaction.commit();
	}

	public void startOpening(String text) {
		openingFragment.startStory(text);
	}

	public void endOpening(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.remove(openingFragment);

		fragmentTransaction.commit();
		openingFragment = null;
	}

	// ログ

	public void showDialogue() {

		// LogFragmentを作成
        logFragment = LogFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(R.id.container, logFragment);

        fragmentTransaction.commit();
		// Lets the Back key route to logFragment.close() while the log is shown.
		active_fragment = LOG_FRAGMENT;

		// Set to true while the log is shown; closeDialogue resets it to false.
		SM.setDestroy(true);
	}

	public void add2Dialogue(String user, String text){
		// Requires showDialogue first, because logFragment is null before that and after
		// closeDialogue.
		logFragment.add2Dialogue(user, text);
	}

	public void closeDialogue(){
		SM.setDestroy(false);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.remove(logFragment);

		fragmentTransaction.commit();
		// -1 means no overlay is open, and Back then does nothing.
		active_fragment = -1;
        logFragment = null;
	}

	// ニュース

	public void showNews(String url, String news_id){
		newsFragment = NewsFragment.newInstance(url, news_id);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.add(R.id.container, newsFragment);

		fragmentTransaction.commit();
		// Lets the Back key route to newsFragment.close() while the news page is shown.
		active_fragment = NEWS_FRAGMENT;
	}

	public void closeNews(){
		SM.setDestroy(false);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.remove(newsFragment);

		fragmentTransaction.commit();
		active_fragment = -1;
        newsFragment = null;
	}

	public void setNewsList(String list){
		// newsListFragment is set once the pager adapter has built or restored page 1.
		newsListFragment.setNewsItems(list);
	}

	//-------------------------------------------------
	//  Fragment処理
	//-------------------------------------------------

	private final int NEWS_FRAGMENT = 0;
    private final int LOG_FRAGMENT = 1;
    /**
     * Values other than NEWS_FRAGMENT and LOG_FRAGMENT, including -1, make hideFragment do
     * nothing.
     */
    private int active_fragment = -1;

	public void hideFragment(int which){
		// Asks the overlay to close itself through its own close method instead of removing it
		// here.
		switch (which){
			case NEWS_FRAGMENT:
				newsFragment.close();
				break;
			case LOG_FRAGMENT:
				logFragment.close();
				break;
		}
	}


	//-------------------------------------------------
	//  MainPager関係の設定
	//-------------------------------------------------

	// ViewPagerを準備する

	private void setPagerAdapter(){

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		MainPagerAdapter mSectionsPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		final ViewPager mViewPager = (ViewPager) findViewById(R.id.main_pager);
		// Setting the adapter first lets the scan below find pages that the FragmentManager
		// restored.
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// A recreated activity gets its pages back from the FragmentManager, without getItem.
		for (Fragment restored : getSupportFragmentManager().getFragments()) {
			// instanceof also skips any null entries in the returned list.
			if (restored instanceof NewsListFragment) {
				newsListFragment = (NewsListFragment) restored;
			}
		}

		// Set up the page change listener.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// スクロールされている時の処理
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// 状態の変化があった場合の処理
				if(state == ViewPager.SCROLL_STATE_SETTLING){
					// スクロール実行時の処理
					int page = mViewPager.getCurrentItem();

					// 音声処理
					switch (page){
						case 0:
							SM.setDestroy(false);
							break;
						case 1:
							SM.setDestroy(true);
							// The first settle onto page 1 sets the flag and queues one news_list
							// command with an empty payload. Later settles see the flag as true
							// and queue nothing.
							if(!newsListFragment.isFirstActive()){
								newsListFragment.setFirstActive(true);

								// ニュース取得
								DSI.addCommand("", "news_list");
							}
							break;
					}
				}
			}

		});
	}

	/**
	 * FragmentPagerAdapter calls getItem only when the FragmentManager does not already hold that
	 * page's fragment. newsListFragment is therefore assigned when page 1 is first built, or taken
	 * from the restored fragments in setPagerAdapter.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			Fragment fragment;

			switch (position){
				case 0:
					// Page 0 gets a new HitomiFragment each time the adapter has to build it.
					fragment = HitomiFragment.newInstance();
					break;
				case 1:
					// The reference is kept so setNewsList and the page listener can reach the
					// news list.
					newsListFragment = NewsListFragment.newInstance();
					fragment = newsListFragment;
					break;
				default:
					fragment = HitomiFragment.getInstance();
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles exist only for positions 0 and 1; any other position gets null.
			switch (position) {
				case 0:
					return "SECTION 1";
				case 1:
					return "SECTION 2";
			}
			return null;
		}
	}

}
