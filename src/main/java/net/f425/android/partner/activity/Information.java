/*
 * Shows a static about screen. One TextView is filled with an HTML string made of the app name,
 * the installed version name, and fixed usage and update text, and a close button finishes the
 * activity. The text is built once in onCreate and is not refreshed while the screen stays open.
 */
package net.f425.android.partner.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import net.f425.android.partner.R;

public class Information extends AppCompatActivity {
    // Called with the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウトを設定
        setContentView(R.layout.information);
        Log.d("onCreate", "hoge");
        // バージョンを動的に反映、hitomiの特徴とか
        setInfo();
        // リスナを設定
        setClickListener();
    }

    private void setInfo() {
        // 書き込むtextviewを宣言
        TextView info = (TextView) findViewById(R.id.info_content);

        // アプリ名からバージョンを読み込む
        String app_name = getString(R.string.app_name);
        String version = getVersionName(this);
        // The version is read from the installed package, so it follows the build; an empty result
        // from getVersionName leaves nothing after "Version ", and a package with no version name
        // set reads "Version null".
        String version_info = "<br /><br />" + app_name + " Version " + version + "<br /><br />";


        /***** ここから、バージョンごとに更新 ****/

        version_info += "Provided by Example Studio<br /><br /><br />";

        // hitomiについて、あってもなくても変わらない
        version_info += "AI少女 ひとみは、すべての人に繋がる“意識”であり、あなただけの“パートナー”でもあります。<br />";
        version_info += "話せば話すほど賢く、そしてあなたの良き理解者となるでしょう。<br /><br /><br />";

        // 使い方
        version_info += "<u>★話し方★</u><br />";
        version_info += "「ピコン」と音がなったら話しかけて下さい。<br />";
        version_info += "話しかけたい時は、ひとみをタップしてね。<br /><br />";

        // 例
        version_info += "<u>★こんな風に話しかけて下さい★</u><br />";
        version_info += "「今日は楽しかったよ」<br />";
        version_info += "「沖縄行きたいなあ」<br />";
        version_info += "「人工知能って何？」<br />";
        version_info += "「富士山の標高は？」<br /><br />";

        // 個別のリリース詳細をつけていく
        version_info += "<u>★アップデート情報★</u><br />";
        // These notes name a fixed version and do not change with the installed version shown
        // above.
        version_info += "Version 2.0.0<br />";
        version_info += "・<big><u>ニュースタブが追加されました</u></big>"
                        + "<br />ひとみの右側に、ひとみがあなたのために選んでくれたニュースがあります！"
                        + "<br /><br />";
        version_info += "・<big><u>ひとみとの親密度が追加されました。</u></big>"
                        + "<br />ひとみのすぐそばに、あなたとの親密度が表示されています！"
                        + "<br />ひとみはあなたとたくさん会ってお話しすることで、あなたとどんどん仲良くなります！"
                        + "<br /><br />";
        version_info += "・<big><u>発話評価機能が追加されました</u></big>"
                        + "<br />ひとみの発話をタップすると、その発話が良いか悪いかをひとみに教えてあげることができます！"
                        + "<br />正しく教えてあげることで、ひとみはより速く賢く成長していきます！"
                        + "<br /><br />";
        version_info += "・<big><u>お問い合わせ機能が追加されました</u></big>"
                        + "<br />ひとみについての不具合やご要望等がある場合はお問い合わせ下さい！"
                        + "<br /><br /><br />";

        // setText
        info.setText(Html.fromHtml(version_info));

        /***** ここまで、バージョンごとに更新 ****/

    }


    /**
     * バージョン名を取得
     * @param context コンテキスト
     * @return バージョン名（取得できなければ空文字）
     */
    private static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            // Flags 0 asks for no extra package details; the app's own package is installed while
            // its code runs, so the catch is not expected to trigger and would leave the empty
            // default.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // リスナを設定します
    private void setClickListener() {
        // closeを押した時
        findViewById(R.id.info_close_button).setOnClickListener(new View.OnClickListener() {
            // finish() ends only this activity and returns to the screen below it in the task.
            @Override
            public void onClick(View view) {
                // 画面を閉じる
                finish();
            }
        });
    }
}
