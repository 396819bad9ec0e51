/*
 * Shows the alarm settings screen from the alarm_setting preference XML and schedules a one-shot
 * alarm broadcast to AlarmReceiver. onCreate wires the entries: the alarm switch keeps its summary
 * text in step with its state, and the time entry opens a 24-hour picker whose choice goes to
 * setAlarm. A dedicated preference closes the screen, because the hardware back key is swallowed.
 * setAlarm turns the chosen hour and minute into the next matching moment through nextTime and
 * hands it to AlarmManager.
 */
package net.f425.android.partner.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TimePicker;

import java.util.Calendar;

import net.f425.android.partner.R;

public class AlarmSetting extends PreferenceActivity {
    private Preference alarm_time_pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findPreferences, which looks up keys defined in that XML; without it
        // findPreference would return null.
        addPreferencesFromResource(R.xml.alarm_setting);

        //ボタンの設定
        findPreferences();
        //戻るキーを登録
        setBackLine();
        //変更した時にリスナをセット
        setChangeListener();
    }

    //戻るキーを無効にする
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of BACK is consumed; its key-up and every other key still go to the
        // default dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch(event.getKeyCode()){
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }

        }
        return super.dispatchKeyEvent(event);
    }

    //それぞれの選択項目に対するリスナ
    private void findPreferences() {
        //目覚ましのオンオフを設定
        final SwitchPreference alarm_switch = (SwitchPreference) findPreference("alarm_switch");
        //現在の設定に応じて変更
        if(alarm_switch.isChecked()) {
            // Sets the summary for the stored state when the screen opens; the click listener
            // below repeats this after each toggle.
            alarm_switch.setSummary("目覚ましオン");
        } else {
            alarm_switch.setSummary("目覚ましオフ");
        }
        //クリックされたらサマリーも変更
        alarm_switch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The switch has already toggled by the time this listener runs, so isChecked
                // gives the new state.
                if (alarm_switch.isChecked()) {
                    alarm_switch.setSummary("目覚ましオン");
                } else {
                    alarm_switch.setSummary("目覚ましオフ");
                }
                return true;
            }
        });

        //目覚まし時間を選択
        alarm_time_pref = findPreference("alarm_time");
        alarm_time_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTime();
                return true;
            }
        });


    }

    //時計を表示して設定する
    private void showTime(){
        // The picker opens at 00:00 in 24-hour mode whatever was chosen before; only confirming a
        // time calls setAlarm, with type "alarm", so AlarmReceiver will start MainActivity.
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                setAlarm("alarm", hourOfDay, minute);
            }
        }, 0, 0, true);
        dialog.show();
    }


    private void setTime(){

    }

    //戻るボタンをクリックされたら戻る
    private void setBackLine() {
        // With the back key swallowed by dispatchKeyEvent, this preference's finish() is how the
        // screen closes.
        findPreference("setting_back_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                finish();
                return true;
            }
        });
    }

    //リスナをセットする
    private void setChangeListener() {
        //設定が変更されたら何かする
        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        switch(key){
                            case "alarm_time":

                                break;
                            case "alarm_switch":

                                break;
                        }
                    }
                });
    }

    // 次に来る指定の時刻にアラームをセットする。
    public void setAlarm(String alarm_type, int hour, int minute) {
        Log.d("set alarm", "set");

        // 現在時刻を取得するためのCalendarオブジェクト。
        Calendar calendar = Calendar.getInstance();

        // AlarmReceiver宛てのIntentを作成し、種類をextraで渡す。
        Intent intent = new Intent(this.getApplicationContext(), AlarmReceiver.class);

        // Extras do not count when PendingIntents are compared, so FLAG_UPDATE_CURRENT puts this
        // type into a PendingIntent that MainActivity.setAlarm may have made before.
        intent.putExtra("alarm", alarm_type);

        // 発行された時のIntentを作成する。
        PendingIntent sender = PendingIntent.getBroadcast(
                this.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // アラームをセットするために必要なAlarmManagerを作成し、指定の時刻を設定する。
        // RTC_WAKEUP wakes the device if it is asleep.
        calendar.setTimeInMillis(nextTime(hour, minute));

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // AlarmManager replaces an earlier alarm whose PendingIntent matches, so repeated calls
        // leave one pending alarm for this intent.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }

    /**
     * The next hour:minute to come, in milliseconds. At 07:00, 06:30 gives 06:30 the next day.
     * MainActivity.setAlarm uses it too.
     */
    static long nextTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so the alarm fires at the start of the minute
        // rather than at the current second within it.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // With <=, a time equal to the current millisecond also moves to the next day; adding to
        // DAY_OF_MONTH rolls over months and years, so 23:00 asked at 23:30 on a month's last day
        // gives 23:00 on the next month's first day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
