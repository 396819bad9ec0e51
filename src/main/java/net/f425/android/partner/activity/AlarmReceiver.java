/*
 * Handles the broadcast an alarm sends. It always shows a toast naming the received type, then
 * posts a notification for "notification" or starts MainActivity for "alarm"; any other type, or
 * none, does nothing more.
 */
package net.f425.android.partner.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import net.f425.android.partner.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("alarm", "received");

        // getExtras needs the intent to carry an extras bundle; a missing "alarm" extra gives
        // null, and the toast then reads "onReceive! null".
        String type = intent.getExtras().getString("alarm");
        // {@link Toast} を用いて、動作を確認するメッセージを表示する。
        Toast.makeText(context, "onReceive! " + type,
                Toast.LENGTH_LONG).show();

        if (type != null) {
            if (type.equals("notification")) {
                // 通知する
                postNotification(context);
            } else if (type.equals("alarm")) {
                // アラームが発生した時に起動したい内容を書く。
                Intent main = new Intent(context, MainActivity.class);
                // NEW_TASK is required because a receiver's context is not an activity.
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(main);
            }
        }
    }

    private void postNotification(Context context) {
        // タップした時に起動するアプリ（MainActivity）
        Intent intent = new Intent(context,MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, 0);

        // The id passed to notify is fixed, so a later alarm replaces the previous notification
        // instead of adding a second one.
        Notification n = new Notification.Builder(context)
                // 一行目の太字文字
                .setContentTitle("Partner")
                // ２行目以降の文字
                .setContentText("おはよう！今日もお話ししようね。")
                // 選択時の処理
                .setContentIntent(pendingIntent)
                // ステータスバーのアイコン
                .setSmallIcon(R.drawable.girl)
                // 選択で消すか
                .setAutoCancel(true)
                // デフォルトの設定を追加（ここでは、音とバイブレーション）
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                // ステータスバーに一瞬だけ映る
                .setTicker("hello")
                .build();

        //通知マネージャを取得
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 一つの通知を出す
        nm.notify(1, n);
    }
}
