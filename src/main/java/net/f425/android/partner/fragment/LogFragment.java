/*
 * Shows the conversation history in a list inside a panel. showDialogue empties the shared
 * dataList, calls DatabaseManager.setDialogue, and binds a SimpleAdapter over that same list.
 * add2Dialogue appends one row per utterance to that list. close animates the panel away, hides it
 * and tells MainActivity to close the dialogue.
 */
package net.f425.android.partner.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.f425.android.partner.R;
import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.local_memory.DatabaseManager;
import net.f425.android.partner.ui.Animation;

// GUIからの履歴の閲覧用
public class LogFragment extends Fragment {
    private View rootView;
    private ListView log_list;
    private LinearLayout log_items;
    /**
     * Kept final and only cleared in place, so the adapter built in showDialogue keeps reading the
     * same list object.
     */
    private final List<Map<String, String>> dataList = new ArrayList<>();

    public static LogFragment newInstance() {
        LogFragment fragment = new LogFragment();
        return fragment;
    }

    // ライフサイクルの1番目
    @Override
    public View onCreateView
    (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.log_fragment, container, false);

        findViews();
        setClickListener();
        // Runs during view creation, so the history is loaded and bound as soon as the panel is
        // built.
        showDialogue();

        Log.d("log fragment", "created");
        return rootView;
    }

    // ライフサイクルの2番目
    @Override
    public void onResume() {
        super.onResume();
    }

    // GUIパーツの準備
    private void findViews() {
        log_items = (LinearLayout) rootView.findViewById(R.id.log_items);
        log_list = (ListView) rootView.findViewById(R.id.log_list);
    }

    // クリッカの準備
    private void setClickListener() {
        Button close_button = (Button) rootView.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    // データベースから履歴を持ってきて，ListViewに表示
    public void showDialogue() {
        dataList.clear();
        DatabaseManager DM = DatabaseManager.getInstance();
        DM.setDialogue();

        MainActivity activity = MainActivity.getInstance();
        // Key "mine" is shown in my_log and "SAYA" in saya_log; since each row fills only one of
        // the two keys, the other text view shows an empty string.
        SimpleAdapter adapter = new SimpleAdapter(activity, dataList, R.layout.log_utter, new String[] {"mine", "SAYA"}, new int[] {R.id.my_log, R.id.saya_log});

        log_list.setAdapter(adapter);
        // Items are stacked from the bottom, so the last entries, at the end of dataList, sit at
        // the bottom of the visible list.
        log_list.setStackFromBottom(true);
        log_list.setAlpha(0.8f);

        // アニメーション
        Animation.AnimationDialogue(log_items);
    }

    // DBからのLogを一つずつ入れる
    public void add2Dialogue(String user, String text) {
        // Example: add2Dialogue("mine", "hi") adds {mine: "hi", SAYA: ""}. A user value other than
        // "mine" or "SAYA" adds no row.
        if (user.equals("mine")) {
            Map<String, String> map = new HashMap<>();
            map.put("mine", text);
            map.put("SAYA", "");
            dataList.add(map);
        } else if (user.equals("SAYA")) {
            Map<String, String> map = new HashMap<>();
            map.put("mine", "");
            map.put("SAYA", text);
            dataList.add(map);
        }
    }

    // 会話ログの部分を非表示に
    public void close() {
        // The vanish animation is started on log_items before it is set INVISIBLE, and only then
        // is MainActivity notified.
        Animation.AnimationNewsVanish(log_items);
        log_items.setVisibility(View.INVISIBLE);
        MainActivity activity = MainActivity.getInstance();
        activity.closeDialogue();
    }
}
