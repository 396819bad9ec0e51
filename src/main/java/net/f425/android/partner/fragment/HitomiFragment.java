/*
 * Runs the main character screen. It inflates the layout, sends taps and typed text to
 * SoundManager (SM) and DatabaseServerInterface (DSI), and shows RobotState changes by loading a
 * different local HTML page into a WebView. onResume restores the silent and text modes from the
 * "hitomi_info" preferences, starts the DSI and SM workers and the level animation, then queues
 * id, level and version commands. onPause stops all of that and saves the modes. Other code
 * reports back through public methods such as setState, setDialogueText, setLevel and
 * makeVersionAlert, and makeVersionAlert leads to firstProcess. active_flag gates tap handling and
 * the send field.
 */
package net.f425.android.partner.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.f425.android.partner.R;
import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.local_memory.RobotState;
import net.f425.android.partner.saya.Async4Database;
import net.f425.android.partner.saya.DatabaseServerInterface;
import net.f425.android.partner.sound.SoundManager;
import net.f425.android.partner.ui.Animation;

public class HitomiFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set by each newInstance call, so getInstance returns the last fragment made that way, not
     * one made by calling the constructor directly.
     */
    private static HitomiFragment instance;

    public MainActivity activity;
    private View rootView;
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the fragment, and every Runnable posted in this class runs there.
     */
    private Handler handler = new Handler();

    /**
     * Set in onPause and never cleared in this class. firstProcess reads it with pause_time to
     * tell a return from a first start.
     */
    private boolean pause_flag = false;
    /**
     * Copies of the two input modes, written by setSilentMode and setTextMode and saved to
     * preferences in onPause.
     */
    private boolean silent_mode = false;
    private boolean text_mode = false;
    private boolean isDialogShowing = false;
    /**
     * Gates taps on the character and showing the send field. It is set true by
     * setState(SPEAKING) and firstProcess, and false in onPause.
     */
    private boolean active_flag = false;
    /**
     * True once the current reply has been rated. A tap on the reply then cannot reopen the rating
     * buttons until setDialogueText shows a new reply and clears it.
     */
    private boolean evaluate_flag = false;
    /**
     * Makes firstProcess send the STORY command at most once per fragment instance, on the first
     * call where the opening is not running.
     */
    private boolean opening_start_flag = false;

    private TextView my_utter;
    private TextView saya_utter;
    private LinearLayout send_items;
    private EditText utter_edit;
    private Button send_button;
    private WebView mainView;
    private ImageView input_switch;
    private ImageView silent_switch;
    private Button more_news;
    private Button good_button;
    private Button bad_button;

    private SharedPreferences preference;
    private RobotState RS;
    private SoundManager SM;
    private DatabaseServerInterface DSI;
    private ScheduledExecutorService service;

    /**
     * Wall-clock milliseconds taken at the last onPause, compared with a 30000 ms limit in
     * firstProcess.
     */
    private long pause_time;

    /**
     * Each call replaces the static instance.
     */
    public static HitomiFragment newInstance() {
        HitomiFragment fragment = new HitomiFragment();
        instance = fragment;
        return fragment;
    }

    public HitomiFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: findViews must run first because the other steps use its fields.
        // setClickListener can run before getInstances because its listeners only read SM and DSI
        // when clicked. setInstances needs the fields that getInstances fills.
        rootView = inflater.inflate(R.layout.hitomi_main, container, false);
        // The activity comes from MainActivity.getInstance rather than getActivity, and every
        // listener and dialog in this class uses it.
        activity = MainActivity.getInstance();
        findViews();
        initResources();
        setClickListener();
        getInstances();
        setInstances();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("onStart","hitomi");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("onResume","hitomi");

        // preference is first assigned here, so checkID, makeAlert and onPause depend on onResume
        // having run at least once.
        preference = activity.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE);

        boolean silent = preference.getBoolean("silent_mode", false);
        // On first launch, with nothing stored, text mode defaults to true and silent mode to
        // false.
        boolean chat = preference.getBoolean("text_mode", true);

        // Text mode is applied before silent mode. Each call passes both current flags to DSI, so
        // the second call sends the final pair. Example: stored silent=true, text=false gives (old
        // silent, false) and then (true, false).
        setTextMode(chat);
        setSilentMode(silent);

        // The workers start before any command below is queued.
        DSI.runDSI();
        SM.runSM();

        startAnimation();
        checkID();

        // addCommand takes the payload first and the command name second, so this is a "level"
        // command with an empty payload.
        DSI.addCommand("","level");

        //起動時にバージョン確認
        confirmVersion();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The character returns to STAND_BY before the DSI and SM workers stop.
        RS.setState(RobotState.STAND_BY);
        DSI.stopDSI();
        SM.stopSM();

        stopAnimation();

        // The modes are saved before setSilentMode(false), so a silent choice survives the pause
        // and onResume restores it, even though silence is switched off while the fragment is
        // away.
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("silent_mode", silent_mode);
        editor.putBoolean("text_mode", text_mode);
        editor.apply();
        setSilentMode(false);

        // These two values feed firstProcess on return: more than 30 s away sends SS, less simply
        // reactivates the screen.
        pause_flag = true;
        // Taps and the send field are ignored from here until firstProcess or setState(SPEAKING)
        // sets this again.
        active_flag = false;

        pause_time = System.currentTimeMillis();

        Log.d("onPause","hitomi");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("onStop","hitomi");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy","hitomi");
    }

    /**
     * Falls back to newInstance when no fragment exists yet. It is synchronized, so two threads
     * calling it at once cannot each create one.
     */
    public static synchronized HitomiFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    /**
     * RS, SM and DSI stay null until this runs, so nothing earlier in onCreateView may use them.
     */
    private void getInstances() {
        RS = RobotState.getInstance();
        SM  = SoundManager.getInstance();
        DSI = DatabaseServerInterface.getInstance();
    }

    /**
     * Must follow getInstances because it calls methods on SM and DSI.
     */
    private void setInstances() {
        SM.setInstance();
        DSI.setInstance();
    }

    private void findViews() {
        my_utter = (TextView) rootView.findViewById(R.id.my_utterance);
        saya_utter = (TextView) rootView.findViewById(R.id.saya_utterance);
        send_items = (LinearLayout) rootView.findViewById(R.id.send_items);
        utter_edit = (EditText) rootView.findViewById(R.id.edit_text);
        send_button = (Button) rootView.findViewById(R.id.send_button);
        mainView = (WebView) rootView.findViewById(R.id.mainView);
        // The screen starts on the same neutral page that setState loads for STAND_BY and
        // SLEEPING.
        mainView.loadUrl("file:///android_asset/Neutral.html");
        silent_switch = (ImageView) rootView.findViewById(R.id.silent_switch);
        input_switch = (ImageView) rootView.findViewById(R.id.input_switch);
        more_news = (Button) rootView.findViewById(R.id.more_news);
        good_button = (Button) rootView.findViewById(R.id.good_button);
        bad_button = (Button) rootView.findViewById(R.id.bad_button);
    }

    /**
     * Decodes five bitmaps from resources on the calling thread each time onCreateView runs.
     */
    private void initResources() {
        ImageView hitomi = (ImageView) rootView.findViewById(R.id.hitomi_image);
        hitomi.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.girl));

        ImageView log = (ImageView) rootView.findViewById(R.id.log_switch);
        log.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.log));

        ImageView info = (ImageView) rootView.findViewById(R.id.info);
        info.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.info));

        ImageView fav = (ImageView) rootView.findViewById(R.id.fav);
        fav.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.star));

        ImageView set = (ImageView) rootView.findViewById(R.id.setting);
        set.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.setting));
    }

    /**
     * Stores the flag and tells DSI first, then posts the view changes to the handler, then tells
     * SM. SM.setSilentMode therefore runs before the posted block has necessarily run.
     */
    public void setSilentMode(boolean on) {
        silent_mode = on;
        // Both current flags are passed, so DSI always receives the full pair, not only the one
        // that changed.
        DSI.setInputMode(silent_mode,  text_mode);

        // LISTENING is the state that setState shows as Recognition.html. It is dropped to
        // STAND_BY before the mode changes.
        if (RS.getState() == RobotState.LISTENING) RS.setState(RobotState.STAND_BY);

        if (on) {
            // Turning silent on hides the input switch and the shadow, swaps the icon, cuts off
            // any speech or recognition that is running, and offers the send field.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    input_switch.setVisibility(View.GONE);

                    rootView.findViewById(R.id.shadow).setVisibility(View.INVISIBLE);
                    silent_switch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sound_silent));
                    //発話中なら発話を止め、認識中なら認識を止める
                    if (SM.isSpeaking()) {
                        // The silent path passes false to stopSpeaking, while a tap on the
                        // character passes true. The state is then reset to STAND_BY explicitly.
                        SM.stopSpeaking(false);
                        RS.setState(RobotState.STAND_BY);
                    } else if (SM.isListening()) {
                        // Each place that cancels listening calls setSilence before
                        // stopRecognition.
                        SM.setSilence();
                        SM.stopRecognition();
                    }
                    // showSilentText(true) only shows the field if its own checks pass, including
                    // active_flag.
                    showSilentText(true);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    input_switch.setVisibility(View.VISIBLE);

                    rootView.findViewById(R.id.shadow).setVisibility(View.GONE);
                    showSilentText(false);
                    silent_switch.setImageBitmap(BitmapFactory.decodeResource(silent_switch.getResources(), R.drawable.sound));
                }
            });

        }
        Log.d("silent mode", String.valueOf(on));
        SM.setSilentMode(on);
    }

    /**
     * Works like setSilentMode but for the text/voice choice. Text mode swaps in the message icon,
     * cancels listening and offers the send field. Voice mode hides the field and shows the mic
     * icon.
     */
    public void setTextMode(boolean on) {
        text_mode = on;
        DSI.setInputMode(silent_mode,  text_mode);

        if (RS.getState() == RobotState.LISTENING) RS.setState(RobotState.STAND_BY);

        if (on) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    input_switch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.message));

                    if (SM.isListening()) {
                        SM.setSilence();
                        SM.stopRecognition();
                    }
                    // While SM is speaking the field stays hidden, so text mode does not open it
                    // over speech.
                    if (!SM.isSpeaking()) showSilentText(true);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSilentText(false);
                    input_switch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mic));
                }
            });
        }
        Log.d("text mode", String.valueOf(on));
        SM.setTextMode(on);
    }

    private void setClickListener() {

        // Every handler in this method that hides the soft keyboard does so first, using the
        // tapped view's window token. Tapping the reply closes the rating buttons if they are
        // open. Otherwise it opens them, but only for a non-empty reply that is not yet rated.
        saya_utter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                //すでに表示されている場合、タップして消去
                if(good_button.getVisibility() == View.VISIBLE) showEvaluateButton(false);
                else if(!evaluate_flag && !saya_utter.getText().toString().equals("")) {
                    showEvaluateButton(true);
                }
            }
        });

        //評価ボタン
        good_button.setOnClickListener(new View.OnClickListener(){
           @Override
            public void onClick(View v){
               // The reply is marked rated before the command is sent, so a later tap cannot
               // reopen the buttons. Good sends "1" and bad sends "-1" as the evaluation payload.
               evaluate_flag = true;
               DSI.addCommand("1", "evaluation");
               showEvaluateButton(false);
                // showEvaluateButton has already made both buttons INVISIBLE, and these calls add
                // the vanish animation on top.
                Animation.AnimationNewsButtonVanish(good_button);
                Animation.AnimationNewsButtonVanish(bad_button);
           }
        });
        bad_button.setOnClickListener(new View.OnClickListener(){
           @Override
            public void onClick(View v){
               evaluate_flag = true;
               DSI.addCommand("-1", "evaluation");
                showEvaluateButton(false);
               Animation.AnimationNewsButtonVanish(good_button);
               Animation.AnimationNewsButtonVanish(bad_button);
            }
        });

        // The typed text goes to SM.analyzeUtterance as it stands, then the field is cleared and
        // the send row hidden. The editor action listener below repeats the same steps.
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String utterance = utter_edit.getText().toString();
                SM.analyzeUtterance(utterance);
                utter_edit.setText("");
                showSilentText(false);
            }
        });

        // Any tap on the character closes the rating buttons. With active_flag set, it then starts
        // listening in STAND_BY, otherwise interrupts speech, otherwise cancels listening, checked
        // in that order.
        rootView.findViewById(R.id.main_hitomi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEvaluateButton(false);

                Log.d("state",  RobotState.stateName[RS.getState()]);

                //非アクティブ中はタップを無視する
                if (active_flag) {
                    //待機状態の時
                    if (RS.getState() == RobotState.STAND_BY) {
                        SM.startRecognition();
                    } else if (SM.isSpeaking())
                        SM.stopSpeaking(true);
                    else if (SM.isListening()) {
                        SM.setSilence();
                        SM.stopRecognition();
                    }
                }
            }
        });

        // There are two submit paths. An IME action with no KeyEvent submits only for
        // IME_ACTION_DONE. A key event submits on ACTION_DOWN of any key. Example: pressing Enter
        // submits on the down event, and the matching up event returns false.
        utter_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (null == event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        String utterance = utter_edit.getText().toString();
                        SM.analyzeUtterance(utterance);
                        utter_edit.setText("");
                        showSilentText(false);
                        return true;
                    }
                }else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    String utterance = utter_edit.getText().toString();
                    SM.analyzeUtterance(utterance);
                    utter_edit.setText("");
                    showSilentText(false);
                    return true;
                }
                return false;
            }
        });

        silent_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the current mode through the same setter that onResume uses.
                setSilentMode(!silent_mode);
            }
        });

        input_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextMode(!text_mode);
            }
        });

        more_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Opens the news item whose url and id SM currently holds, then hides the button.
                activity.showNews(SM.getNewsUrl(), SM.getNewsId());
                showNewsButton(false);
            }
        });

        rootView.findViewById(R.id.log_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                activity.showDialogue();
            }
        });

        rootView.findViewById(R.id.fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Shares two plain-text lines through the system chooser, so the user picks the
                // target app.
                String url = "https://play.google.com/store/apps/details?id=net.f425.android.partner&hl=ja\nhttps://itunes.apple.com/jp/app/ai-shao-nu-hitomi/id1095910525?l=ja&ls=1&mt=8";
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(intent, "ひとみを共有"));
            }
        });

        rootView.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The setting icon only queues an "info" command with an empty payload.
                DSI.addCommand("", "info");
            }
        });
    }

    /**
     * With no stored id, it sets news_check in the default preferences and asks the server for a
     * new id. Otherwise it hands the stored id to DSI. preference must already be set, so this can
     * only run after onResume.
     */
    public void checkID() {
        String id = preference.getString("id", null);
        if (id == null) {
            Log.d("first", "exception");
            //アップデート情報とニュースを新しく
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("news_check", true);
            editor.apply();

            DSI.addCommand("","id");
        } else {
            DSI.setID(id);
            Log.d("id_check", id);
        }
    }

    /**
     * OK clears the stored id, reruns checkID so that a new id is requested, and shows a toast. NG
     * only logs.
     */
    private void makeAlert(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("AlertDialog", "Positive which :" + which);
                SharedPreferences.Editor editor = preference.edit();
                // Putting null is treated as removing the key, so checkID's getString returns null
                // and takes the new-id branch.
                editor.putString("id", null);
                editor.apply();

                checkID();

                Toast.makeText(activity, "ID has been changed", Toast.LENGTH_SHORT).show();
            }
        });
        alertDialog.setNegativeButton("NG", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("AlertDialog", "Negative which :" + which);
            }
        });
        alertDialog.create();
        alertDialog.show();
    }


    /**
     * user picks the target view. "mine" fills the user's line. "saya" hides any open rating
     * buttons, fills the reply and clears evaluate_flag so the new reply can be rated. Any other
     * value only logs. user must be non-null because equals is called on it.
     */
    public void setDialogueText(String user, final String utter) {
        Log.d("setDialogue", user + ": " + utter);
        if (user.equals("mine")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    my_utter.setText(utter);
                    Animation.AnimationMine(my_utter);
                }
            });
        } else if (user.equals("saya")) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showEvaluateButton(false);
                    saya_utter.setText(utter);
                    Animation.AnimationSAYA(saya_utter);
                    evaluate_flag = false;
                }
            });
        }
    }

    /**
     * Unlike the methods that post to the handler, this shows the dialog on the calling thread, so
     * callers must be on the main thread.
     */
    public void makeErrorAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("ネットワークエラー");
        alertDialog.setMessage("ひとみとのリンクに失敗しました");
        // Not cancelable, so one button must be chosen. Retry only clears the asking flag; back
        // also clears the queue and resets state to STAND_BY.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DSI.setAsking(false);
            }
        });
        alertDialog.setNegativeButton("戻る", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DSI.clearCQ();
                DSI.setAsking(false);
                RS.setState(RobotState.STAND_BY);
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * STAND_BY and SLEEPING both load Neutral.html. Other values are ignored. Only SPEAKING sets
     * active_flag, and it is set at once rather than posted.
     */
    public void setState(int state) {
        // Only the page load is posted. The switch itself, and the active_flag write for SPEAKING,
        // run on the caller's thread.
        switch (state) {
            case RobotState.STAND_BY:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainView.loadUrl("file:///android_asset/Neutral.html");
                    }
                });
                break;
            case RobotState.SPEAKING:
                //発話を始めたらタップを受け付けるようにする
                active_flag = true;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainView.loadUrl("file:///android_asset/Speaking.html");
                    }
                });
                break;
            case RobotState.SLEEPING:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainView.loadUrl("file:///android_asset/Neutral.html");
                    }
                });
                break;
            case RobotState.LISTENING:
                Log.d("listen", "active true");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainView.loadUrl("file:///android_asset/Recognition.html");
                    }
                });
                break;
            // THINKING also stops showSilentText from opening the send field.
            case RobotState.THINKING:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainView.loadUrl("file:///android_asset/Thinking.html");
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Looks the view up on the calling thread and posts only the text change. The text is a heart
     * followed by level_str exactly as given.
     */
    public void setLevel(final String level_str) {

        final TextView level = (TextView)rootView.findViewById(R.id.level);

        handler.post(new Runnable() {
            @Override
            public void run() {
                level.setText("♥" + level_str);
            }
        });
    }

    /**
     * Creates a new single-thread scheduler on each call. It fires at once and then every 3000 ms,
     * and each tick posts fuwafuwa on the level view to the handler because the scheduler thread
     * must not touch views.
     */
    private void startAnimation() {
        service = Executors.newSingleThreadScheduledExecutor();
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Animation.fuwafuwa(rootView.findViewById(R.id.level));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 0, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown stops further periodic ticks, but a tick already posted to the handler may still
     * run. The next onResume builds a fresh executor.
     */
    private void stopAnimation() {
        service.shutdown();
        service = null;
    }

    /**
     * Acts only on a real change. Showing needs INVISIBLE and hiding needs VISIBLE, so repeated
     * calls do not replay the animations, and a GONE button is never shown here.
     */
    public void showNewsButton(boolean visible) {
        if (visible && more_news.getVisibility() == View.INVISIBLE) {
            more_news.setVisibility(View.VISIBLE);
            Animation.AnimationNewsButton(more_news);
        } else if (!visible && more_news.getVisibility() == View.VISIBLE) {
            more_news.setVisibility(View.INVISIBLE);
            Animation.AnimationNewsButtonVanish(more_news);
        }

    }

    /**
     * good_button's visibility stands for both buttons. Showing dims the reply to alpha 0.3 and
     * hiding restores 1.0. There is no animation here; the rating click handlers add their own.
     */
    public void showEvaluateButton(boolean visible) {
        if(visible && good_button.getVisibility() == View.INVISIBLE) {
            saya_utter.setAlpha(0.3f);
            good_button.setVisibility(View.VISIBLE);
            bad_button.setVisibility(View.VISIBLE);
        } else if(!visible && good_button.getVisibility() == View.VISIBLE) {
            saya_utter.setAlpha(1.0f);
            good_button.setVisibility(View.INVISIBLE);
            bad_button.setVisibility(View.INVISIBLE);
        }
    }

    private void confirmVersion() {
        Log.d("version code",String.valueOf(getVersionCode(activity)));
        Log.d("version name",getVersionName(activity));
        // The server receives the version name, while the version code is only logged.
        DSI.addCommand(getVersionName(activity), "version");
    }

    /**
     * make false goes straight on to firstProcess. make true shows the dialog at most once while
     * isDialogShowing is set. Both buttons clear the flag, so the next version check can show it
     * again; only the negative button calls firstProcess.
     */
    public void makeVersionAlert(boolean make) {

        if(!make) {
            firstProcess();
        } else if(!isDialogShowing){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("バージョン確認");
            alertDialog.setMessage("新しいバージョンのアプリがリリースされています");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("アップデート", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // firstProcess is not called on this path; only the store page opens.
                    goStore(activity, "net.f425.android.partner");
                    isDialogShowing = false;
                }
            });
            alertDialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    firstProcess();
                    isDialogShowing = false;
                }
            });
            alertDialog.create();
            alertDialog.show();

            // Set after show(), so a second call while the dialog is up is skipped by the
            // !isDialogShowing check.
            isDialogShowing = true;
        }

    }

    public void goStore(Context context, String targetPackage){
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" +  targetPackage));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Showing needs all of these: currently INVISIBLE, a state other than THINKING (Thinking.html),
     * SQisEmpty() true, and active_flag. Hiding needs only that it is VISIBLE.
     */
    public void showSilentText(boolean visible) {
        // Showing animates the row in, and hiding animates it out after making it INVISIBLE. A
        // GONE row is never shown by this method.
        if (visible) {
            if (send_items.getVisibility() == View.INVISIBLE && RS.getState() != RobotState.THINKING && SM.SQisEmpty()) {
                Log.d("active", String.valueOf(active_flag));
                if (active_flag) {
                    send_items.setVisibility(View.VISIBLE);
                    Animation.AnimationSendItems(send_items);
                }
            }
        }
        else {
            if (send_items.getVisibility() == View.VISIBLE) {
                send_items.setVisibility(View.INVISIBLE);
                Animation.AnimationSendItemsVanish(send_items);
            }
        }
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();

        int versionCode = 0;

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();

        String versionName = "";

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Decides what follows the version check. On page 1 it activates at once, dismisses the
     * progress dialog and asks for the news list. Otherwise a pending "update" flag wins. After
     * that: if the opening is still running, only the dialog is dismissed; if the opening has not
     * been started, STORY is sent once; later, only after a pause, the time away chooses between
     * SS and reactivating. In the other branches active_flag is left as it is until
     * setState(SPEAKING) sets it.
     */
    private void firstProcess() {
        if(activity.getCurrentPage() == 1) {

            active_flag = true;

            Async4Database.dismissProgressDialog();
            DSI.addCommand("","news_list");
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean update = pref.getBoolean("update", false);
            String name = pref.getString("name", "");
            if (update) {
                // Queues a greeting that includes the stored name, tagged "update_info", and then
                // clears the flag so it is spoken only once.
                SM.addSpeech("あなたのこと覚えなおしたよ、" + name + "さん！", "update_info");
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("update", false);
                editor.apply();
            } else {
                boolean opening_running = OpeningFragment.getRunning();
                Log.d("pause flag", String.valueOf(pause_flag));

                if (opening_running) {
                    Log.d("opening", "on going");
                    Async4Database.dismissProgressDialog();
                } else if (!opening_start_flag) {
                    DSI.addCommand("STORY", "command");
                    opening_start_flag = true;
                } else if(pause_flag){
                    long current = System.currentTimeMillis();

                    Log.d("time", String.valueOf(current - pause_time));

                    // Example: paused at t and back at t+45000 gives 45000 > 30000, so SS is sent.
                    // Back at t+20000, the else branch reactivates the screen without a command.
                    if(current - pause_time > 30000) DSI.addCommand("SS", "command");
                    else {
                        active_flag = true;
                        Async4Database.dismissProgressDialog();
                    }
                }
            }
        }
    }
}
