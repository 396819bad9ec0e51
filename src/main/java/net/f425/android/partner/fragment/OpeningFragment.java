/*
 * Shows an opening story over the screen until the user taps it. startStory sets the static
 * running flag, adds a blank line after each "。", shows the text with an animation and installs a
 * tap handler. The first tap hides the story, clears the flag, queues the "SS" command and calls
 * MainActivity.endOpening. getRunning lets other code check whether the story is still showing.
 */
package net.f425.android.partner.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.f425.android.partner.R;
import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.saya.DatabaseServerInterface;
import net.f425.android.partner.ui.Animation;

// GUIの初めにあらすじを出すFragment
public class OpeningFragment extends Fragment {
    private View rootView;
    private TextView opening;
    private FrameLayout opening_items;
    /**
     * Ensures the tap handler's work runs at most once for each fragment instance.
     */
    private boolean opening_clicked = false;

    /**
     * Static, so getRunning can report it without a reference to the fragment; it is shared by all
     * instances.
     */
    private static boolean opening_running = false;

    public static OpeningFragment newInstance() {
        Log.d("opening F", "new instance");
        OpeningFragment fragment = new OpeningFragment();
        return fragment;
    }

    // ライフサイクルの1番目
    @Override
    public View onCreateView
    (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreate", "opening");

        rootView = inflater.inflate(R.layout.opening_fragment, container, false);

        findViews();

        return rootView;
    }

    // ライフサイクルの2番目
    @Override
    public void onResume() {
        super.onResume();
    }

    // GUIパーツの準備
    private void findViews() {
        opening = (TextView) rootView.findViewById(R.id.opening);
        TextView opening_bg = (TextView) rootView.findViewById(R.id.opening_bg);
        // Attaching a listener makes the background clickable, so taps on it are consumed even
        // though the handler does nothing.
        opening_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        opening_items = (FrameLayout) rootView.findViewById(R.id.opening_items);

    }

    // あらすじを表示
    public void startStory(String text) {
        opening_running = true;

        // Example: "A。B" becomes "A。\n\nB", leaving a blank line between sentences.
        setStory(text.replace("。", "。\n\n"));

        opening.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later taps fall through here and do nothing, so the command is never queued
                // twice.
                if(!opening_clicked) {
                    opening_clicked = true;
                    Animation.AnimationNewsVanish(opening_items);
                    opening_items.setVisibility(View.INVISIBLE);

                    opening_running = false;

                    // SSコマンドを送信
                    DatabaseServerInterface.getInstance().addCommand("SS", "command");

                    // メイン画面を表示
                    MainActivity activity = MainActivity.getInstance();
                    activity.endOpening();

                }
            }
        });
    }

    private void setStory(String text) {
        opening.setText(text);
        // The text is set before the animation starts on the same view.
        Animation.AnimationSAYA(opening);
    }

    // 始まりのあらすじを表示している場合はtrue
    public static boolean getRunning() {
        return opening_running;
    }
}
