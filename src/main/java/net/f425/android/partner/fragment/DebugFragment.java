/*
 * Provides a debug screen whose buttons and text field send requests to the app's shared objects.
 * onCreateView inflates the layout and then calls findViews, setClickListener and getInstances in
 * that order. Typed text goes unchanged to SoundManager.analyzeCommand, either from the send
 * button or from the keyboard's action, and two buttons call DatabaseServerInterface. The
 * listeners read the activity, DSI and SM fields only when they fire, so those fields can be
 * filled after the listeners are attached.
 */
package net.f425.android.partner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.f425.android.partner.R;
import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.saya.DatabaseServerInterface;
import net.f425.android.partner.sound.SoundManager;

//デバッグ用
public class DebugFragment extends Fragment {
    private View rootView;
    private Button debug_button1, debug_button2, debug_button3, debug_button4, send_button;
    private EditText command_text;
    private DatabaseServerInterface DSI;
    private MainActivity activity;
    private SoundManager SM;

    /**
     * Holds the most recently created fragment, and each call to newInstance overwrites it.
     */
    private static DebugFragment instance;
    public static DebugFragment newInstance() {
        DebugFragment fragment = new DebugFragment();
        instance = fragment;
        return fragment;
    }

    // ライフサイクルの1番目
    @Override
    public View onCreateView
    (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.debug_fragment, container, false);

        // findViews must run before setClickListener, because the listeners are attached to the
        // button and text fields it fills; in the other order those fields would still be null.
        findViews();
        setClickListener();
        // This runs after the listeners are set, which works because the listeners read these
        // fields only when a click or editor action arrives.
        getInstances();

        Log.d("debug fragment", "created");
        return rootView;
    }

    // クリッカの準備
    private void setClickListener() {
        debug_button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues an empty first argument with "news_list" as the second, which is the same
                // call the news list's update button makes.
                DSI.addCommand("", "news_list");
            }
        });

        debug_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DSI.debug2Database();
            }
        });

        debug_button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        debug_button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ソフトキーボードを隠す
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden using the window token of the view that was tapped,
                // before the text is read.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String command = command_text.getText().toString();

                // The raw text is passed as is, so an empty field sends an empty string.
                SM.analyzeCommand(command);

            }
        });

        command_text.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            // ハードウェアキーの押下、またはイベントがnullでIME_ACTION_DONEの場合にコマンドを送る
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // A null event comes from the soft keyboard, and only IME_ACTION_DONE sends there;
                // other actions such as next fall through to return false, so default handling
                // still applies.
                if(event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // ソフトキーボードを隠す
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        String command = command_text.getText().toString();

                        SM.analyzeCommand(command);

                        return true;
                    }
                }else if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // ソフトキーボードを隠す
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A hardware key press sends once, on ACTION_DOWN; the matching ACTION_UP
                    // reaches the final return false, so one key press does not send the command
                    // twice.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    String command = command_text.getText().toString();

                    SM.analyzeCommand(command);

                    return true;
                }
                // Returning false leaves the event unconsumed, so the text view's normal handling
                // continues.
                return false;
            }
        });
    }

    // 各クラスの作成
    private void getInstances() {
        // All three are shared singletons, fetched again each time the view is created.
        activity = MainActivity.getInstance();
        DSI = DatabaseServerInterface.getInstance();
        SM = SoundManager.getInstance();
    }

    // ライフサイクルの2番目
    @Override
    public void onResume() {
        super.onResume();
    }

    // GUIパーツの準備
    private void findViews() {
        debug_button1 = (Button) rootView.findViewById(R.id.debug_button1);
        debug_button2 = (Button) rootView.findViewById(R.id.debug_button2);
        debug_button3 = (Button) rootView.findViewById(R.id.debug_button3);
        debug_button4 = (Button) rootView.findViewById(R.id.debug_button4);
        send_button = (Button) rootView.findViewById(R.id.send_button);
        command_text = (EditText) rootView.findViewById(R.id.edit_text);
    }
}
