/*
 * Opens each settings screen the way the app does: from the main screen's setting button or
 * options menu, then from entries in the preference lists. It checks what each screen stores,
 * sends to the stub server and shows. Screens the app starts are caught as intents and built with
 * Robolectric, so tests take them in the order started() consumes them. tap, type and press drive
 * the lists and dialogs, idling the main looper after each. The alarm tests fire alarms through
 * the shadow AlarmManager and compare trigger times with nextTime.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import net.f425.android.partner.activity.AlarmSetting;
import net.f425.android.partner.activity.Information;
import net.f425.android.partner.activity.Inquiry;
import net.f425.android.partner.activity.InterestPreference;
import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.activity.MainPreference;
import net.f425.android.partner.activity.SettingPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SayaServer;

/** The settings screens, each reached the way the app opens it. */
public class SettingsTest extends AppTest {
    /**
     * One ACTION_DOWN Back event is reused for every screen; no up event is sent.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every task already queued on the main looper, so work posted by a click has run before
     * the next assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen the app starts, checks it is cls and builds it from that intent. */
    private <T extends Activity> T started(Class<T> cls) {
        // peek leaves the intent queued while polling. getNext then removes it, so the next
        // started() sees the following screen.
        waitFor(cls.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the app
        // sent.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps the entry with this key as the preference list does. */
    private void tap(PreferenceActivity screen, String key) {
        // Matches by key over the root adapter and clicks by index as the list would. The loop
        // does not stop at a match, so every entry with that key is clicked.
        ListAdapter list = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItem(i)).getKey())) {
                screen.getPreferenceScreen().onItemClick(screen.getListView(), null, i, i);
            }
        }
        // Idling lets the click handling, and any dialog or activity start it posts, take effect
        // before the caller looks.
        idle();
    }

    /** Taps an entry whose intent opens another screen. */
    private <T extends Activity> T open(PreferenceActivity screen, String key, Class<T> cls) {
        tap(screen, key);
        return started(cls);
    }

    /** Types into an EditTextPreference's dialog and presses OK, after a collection (one may come at any time). */
    private void type(PreferenceActivity screen, String key, String text) {
        System.gc();
        tap(screen, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        // The tap opened the preference's dialog, which is the latest dialog shown, so OK is
        // pressed there.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Starts the app, lets the start-up finish and opens MainPreference from the options menu. */
    private MainPreference menu() {
        MainActivity main = start();
        TextView opening = main.findViewById(R.id.opening);
        waitFor("the start-up", () -> opening.getText().length() > 0);
        // clickMenuItem returns false when the item is not handled, so the assert checks that the
        // settings item exists and acts.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        return started(MainPreference.class);
    }

    private String id() {
        // Reads the id the app stored in hitomi_info, from whichever activity the controller now
        // holds.
        return controller.get().getSharedPreferences("hitomi_info", Context.MODE_PRIVATE).getString("id", null);
    }

    @Test
    public void settingsLoadSaveAndGreet() {
        MainActivity main = start();
        TextView opening = main.findViewById(R.id.opening);
        waitFor("the start-up", () -> opening.getText().length() > 0);
        main.findViewById(R.id.setting).performClick();
        MainPreference menu = started(MainPreference.class);
        // Opening the settings asks the server for the user's info and sends the stored id with
        // it.
        assertEquals(id(), SayaServer.received("GetUserInfo.php").get(0).get("id"));
        // Main is paused while the settings screens are in front and resumed once they close.
        controller.pause();

        // Interests are written straight to the preferences before the screen opens, so the
        // summary is built from stored values.
        prefs().edit().putString("interest1", "猫").putString("interest2", "音楽").putString("interest3", "旅").commit();
        SettingPreference setting = open(menu, "setting", SettingPreference.class);
        assertEquals("猫, 音楽, 旅", setting.findPreference("interest").getSummary());
        type(setting, "name", "太郎");
        assertEquals("太郎", setting.findPreference("name").getSummary());
        tap(setting, "news_check");
        tap(setting, "setting_save_key");
        assertTrue(setting.isFinishing() && menu.isFinishing());

        controller.resume();
        TextView saya = main.findViewById(R.id.saya_utterance);
        waitFor("the greeting", () -> saya.getText().toString().equals("あなたのこと覚えなおしたよ、太郎さん！"));
        // A save sets update to true (see backAsksToSaveOrDiscard). Here it is false again once
        // main has resumed and the update was received.
        assertFalse(prefs().getBoolean("update", true));
        // Map.of equality demands exactly these fields. The interests go as word1..word3, and news
        // is 0 because news_check was switched off.
        assertEquals(Map.of("id", id(), "name", "太郎", "word1", "猫", "word2", "音楽", "word3", "旅", "news", "0"),
                SayaServer.received("UpdateUserInfo.php").get(0));

        // The server's copy comes back into the preferences the next time.
        prefs().edit().remove("name").remove("interest1").remove("interest2").remove("interest3").commit();
        // With name and interests removed locally, opening the settings fetches GetUserInfo.php
        // again, and its answer fills them back in.
        main.findViewById(R.id.setting).performClick();
        started(MainPreference.class);
        SharedPreferences p = prefs();
        assertEquals("太郎 猫 音楽 旅", p.getString("name", "") + " " + p.getString("interest1", "") + " "
                + p.getString("interest2", "") + " " + p.getString("interest3", ""));
    }

    @Test
    public void backAsksToSaveOrDiscard() {
        MainPreference menu = menu();
        SettingPreference setting = open(menu, "setting", SettingPreference.class);
        tap(setting, "news_check");
        // news_check starts on, so one tap turns it off and writes false at once.
        assertFalse(prefs().getBoolean("news_check", true));
        setting.dispatchKeyEvent(BACK);
        // The negative answer discards: the preference goes back to true, only the settings screen
        // closes, and no update is flagged.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(setting.isFinishing());
        assertFalse(menu.isFinishing());
        assertTrue(prefs().getBoolean("news_check", false));
        assertFalse(prefs().getBoolean("update", true));

        setting = open(menu, "setting", SettingPreference.class);
        tap(setting, "news_check");
        setting.dispatchKeyEvent(BACK);
        // The positive answer saves: both screens close, update is flagged, and a single
        // UpdateUserInfo.php carries news 0.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(setting.isFinishing() && menu.isFinishing());
        assertTrue(prefs().getBoolean("update", false));
        waitFor("the update", () -> !SayaServer.received("UpdateUserInfo.php").isEmpty());
        assertEquals(1, SayaServer.received("UpdateUserInfo.php").size());
        assertEquals("0", SayaServer.received("UpdateUserInfo.php").get(0).get("news"));
    }

    @Test
    public void interestSummariesFollowEachEdit() {
        SettingPreference setting = open(menu(), "setting", SettingPreference.class);
        InterestPreference interest = open(setting, "interest", InterestPreference.class);
        String[] words = {"猫", "音楽", "旅"};
        for (int i = 1; i <= 3; i++) {
            // Each word goes through its own dialog. Its summary and stored value must both follow
            // before the next edit.
            type(interest, "interest" + i, words[i - 1]);
            assertEquals(words[i - 1], interest.findPreference("interest" + i).getSummary());
            assertEquals(words[i - 1], prefs().getString("interest" + i, null));
        }
        tap(interest, "interest_back_key");
        assertTrue(interest.isFinishing());
    }

    @Test
    public void inquirySendsOnlyWithBothFields() {
        MainPreference menu = menu();
        // Main is paused while the inquiry screen is used; the request is looked for only after
        // resume.
        controller.pause();
        Inquiry inquiry = open(menu, "inquiry", Inquiry.class);
        ((EditText) inquiry.findViewById(R.id.inquiry_name)).setText("太郎");
        // With the content empty, the send is refused with a toast and the screen stays open.
        inquiry.findViewById(R.id.inquiry_button).performClick();
        assertEquals("入力内容に誤りがあります。", ShadowToast.getTextOfLatestToast());
        assertFalse(inquiry.isFinishing());

        ((EditText) inquiry.findViewById(R.id.inquiry_content)).setText("声が出ません");
        inquiry.findViewById(R.id.inquiry_button).performClick();
        assertEquals("お問い合わせは正常に送信されました。", ShadowToast.getTextOfLatestToast());
        assertTrue(inquiry.isFinishing() && menu.isFinishing());
        controller.resume();
        waitFor("the inquiry", () -> !SayaServer.received("Inquiry.php").isEmpty());
        // The form holds exactly id, os, name and content, with os fixed to Android.
        assertEquals(Map.of("id", id(), "os", "Android", "name", "太郎", "content", "声が出ません"),
                SayaServer.received("Inquiry.php").get(0));
    }

    /** The next time of day at hour:minute, today or tomorrow. */
    private long nextTime(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time not after now moves to the next day, so the result is in the future. At 08:00,
        // nextTime(7, 30) is tomorrow 07:30, and nextTime(0, 0) is always tomorrow's midnight.
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return time.getTimeInMillis();
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Information info = open(menu(), "information", Information.class);
        String text = ((TextView) info.findViewById(R.id.info_content)).getText().toString();
        // Passing text as the message shows the whole screen text if the name and version line is
        // missing.
        assertTrue(text, text.contains(info.getString(R.string.app_name) + " Version 2.0.0"));
        info.findViewById(R.id.info_close_button).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void alarmSwitchTimeAndReceiver() {
        AlarmSetting alarm = open(menu(), "alarm", AlarmSetting.class);
        Preference onOff = alarm.findPreference("alarm_switch");
        // The switch starts off; each tap flips the stored value and its summary.
        assertEquals("目覚ましオフ", onOff.getSummary());
        tap(alarm, "alarm_switch");
        assertEquals("目覚ましオン", onOff.getSummary());
        tap(alarm, "alarm_switch");
        assertEquals("目覚ましオフ", onOff.getSummary());

        tap(alarm, "alarm_time");
        press(DialogInterface.BUTTON_POSITIVE); // the picker's 00:00
        ShadowAlarmManager alarms = shadowOf(alarm.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // Today's 00:00 has always passed, so the alarm is set for the coming midnight.
        assertEquals(nextTime(0, 0), next.triggerAtTime);
        // Firing delivers the alarm's intent; idling lets the receiver run, which toasts its type
        // and starts MainActivity.
        alarms.fireAlarm(next);
        idle();
        assertEquals("onReceive! alarm", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        alarm.dispatchKeyEvent(BACK);
        // Back does not close AlarmSetting; only the setting_back_key entry does.
        assertFalse(alarm.isFinishing());
        tap(alarm, "setting_back_key");
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void notificationAlarmPostsTheNotification() {
        MainActivity main = start();
        main.setAlarm("alarm", 7, 0);
        main.setAlarm("notification", 7, 30); // the same PendingIntent, now with this type
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        // Only the later setAlarm counts: the next alarm is at 07:30, not 07:00.
        assertEquals(nextTime(7, 30), alarms.peekNextScheduledAlarm().triggerAtTime);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals("onReceive! notification", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The notification is posted with id 1 and carries this content text.
        assertEquals("おはよう！今日もお話ししようね。",
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
    }
}
