/*
 * Runs the conversation loop: queued utterances are spoken one at a time, and the type of each
 * decides what follows, often listening again. runSM starts a 500 ms tick that posts
 * generateSpeech to the handler. generateSpeech passes the queue head to speak(), which sends it
 * to AITalker or, in silent mode, to a WaitThread. Both report back through AIUtteranceCompleted.
 * Recognized speech arrives in onResults and goes to analyzeUtterance, which either opens the news
 * or forwards the text as a speak command.
 */
package net.f425.android.partner.sound;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.fragment.HitomiFragment;
import net.f425.android.partner.local_memory.DatabaseManager;
import net.f425.android.partner.local_memory.RobotState;
import net.f425.android.partner.saya.Async4Database;
import net.f425.android.partner.saya.DatabaseServerInterface;

public class SoundManager implements RecognitionListener {
    // Debug
    private final String TAG = "SoundManager";
    // Instances
    private DatabaseManager DM;
    private AITalker AIT;
    private MainActivity activity;
    private DatabaseServerInterface DSI;
    private RobotState RS;
    private SpeechQueue SQ;
    private HitomiFragment hitomiFragment;
    private ScheduledExecutorService service;
    /**
     * Created with this object, so it posts to the Looper of the thread that built it.
     * generateSpeech and the listen-again step run there.
     */
    private Handler handler = new Handler();
    private SpeechRecognizer mSR;
    private static SoundManager instance;

    /**
     * Type of the utterance most recently taken by generateSpeech; analyzeUtterance checks it for
     * News.
     */
    private String last_type = "";
    private boolean silent_mode_flag = false;
    private boolean text_mode_flag = false;
    private boolean destroy_flag = false;
    /**
     * -1 means the news button is not being counted. setNewsUrl sets it to 0, and each accepted
     * speak() raises it until the button is hidden.
     */
    private int news_turn_count = -1;
    private boolean isListening;
    /**
     * Set by setSilence so that the next NO_MATCH error ends listening instead of restarting it.
     * That error or a SPEECH_TIMEOUT clears it.
     */
    private boolean silence_flag;
    private String news_url;
    private String news_id;



    SoundManager(){
        activity = MainActivity.getInstance();
        SQ = new SpeechQueue();
        isListening = false;
        silence_flag = false;
        // Assigned before AITalker is created: its constructor calls getInstance(), which then
        // returns this object instead of building a second SoundManager.
        instance = this;
        AIT = new AITalker();
    }


    public static synchronized SoundManager getInstance(){
        if(instance == null){
            instance = new SoundManager();
        }
        return instance;
    }


    /**
     * Kept apart from the constructor. It must be called before startRecognition, addSpeech, speak
     * or the recognizer callbacks, which use these fields and would find them null.
     */
    public void setInstance(){
        RS = RobotState.getInstance();
        DM = DatabaseManager.getInstance();
        DSI = DatabaseServerInterface.getInstance();
        hitomiFragment = HitomiFragment.getInstance();
    }


    public void runSM(){
        this.destroy_flag = false;
        clearQueue();
        service = Executors.newSingleThreadScheduledExecutor();
        // The tick runs on the executor thread and only checks the queue. It runs at once, then
        // every 500 ms, and a tick that finds AITalker busy does nothing, so the next one retries.
        service.scheduleAtFixedRate(
            new Runnable() {
                @Override
                public void run() {
                    if (!SQ.isEmpty()) {
                        handler.post(new Runnable() {
                            public void run() {
                                generateSpeech();
                            }
                        });
                    }
                }
            }, 0, 500, TimeUnit.MILLISECONDS);
    }


    public void stopSM(){
        // Requires an earlier runSM, since service is created there.
        service.shutdown();
        service = null;
        // Set before stopping, so any completion that still arrives makes startRecognition and
        // speak only reset to STAND_BY.
        this.destroy_flag = true;
        if(isSpeaking()) {
            stopSpeaking(false);
        }else if(isListening() == true){
            // Silenced first, so a NO_MATCH error after stopping does not start listening again.
            setSilence();
            stopRecognition();
        }
        clearQueue();
    }


    public void setSilentMode(boolean on){
        silent_mode_flag = on;
    }


    public void setTextMode(boolean on){
        text_mode_flag = on;
    }


    public void setDestroy(boolean destroy){
        this.destroy_flag = destroy;
    }


    /**
     * When destroyed, it only resets the state. In silent or text mode it shows the text prompt
     * instead of listening. It does not listen while AITalker is speaking. A new recognizer is
     * created on each call, and the one before it is destroyed.
     */
    public void startRecognition(){
        Log.d(TAG, "start recognition");
        if(destroy_flag == true){
            RS.setState(RobotState.STAND_BY);
        }else {
            RS.setState(RobotState.LISTENING);
            if (silent_mode_flag == true || text_mode_flag == true) {
                hitomiFragment.showSilentText(true);
            } else {
                if(AIT.isSpeaking() == false) {
                    isListening = true;
                    if (mSR != null) {
                        mSR.destroy();
                    }
                    mSR = SpeechRecognizer.createSpeechRecognizer(activity);
                    mSR.setRecognitionListener(this);
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
                    // Locale.JAPAN gives "ja_JP", asking the recognizer for Japanese.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.JAPAN.toString());
                    mSR.startListening(intent);
                }
            }
        }
    }


    public void stopRecognition(){
        // Expects mSR to exist from an earlier startRecognition.
        mSR.stopListening();
        isListening = false;
    }


    public boolean isListening(){
        return isListening;
    }


    public void setSilence(){
        silence_flag = true;
        RS.setState(RobotState.STAND_BY);
    }


    @Override
    public void onReadyForSpeech(Bundle params) {}


    @Override
    public void onBeginningOfSpeech() {}


    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.v(TAG, "onBufferReceived");
    }


    @Override
    public void onRmsChanged(float rmsdB) {

    }


    @Override
    public void onEndOfSpeech() {}


    @Override
    public void onError(int error) {
        isListening = false;
        if(this.destroy_flag == true){
            RS.setState(RobotState.STAND_BY);
        }else {
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    // ネットワークタイムアウト
                    Log.e(TAG, "network timeout");
                    hitomiFragment.makeErrorAlert();
                    RS.setState(RobotState.STAND_BY);
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    // ネットワーク接続エラー
                    Log.e(TAG, "network error");
                    hitomiFragment.makeErrorAlert();
                    RS.setState(RobotState.STAND_BY);
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    // タイムアウトエラー
                    Log.d(TAG, "time out");
                    // With or without the flag, a timeout ends listening in STAND_BY; it only
                    // clears the flag.
                    if (silence_flag) {
                        silence_flag = false;
                    }
                    RS.setState(RobotState.STAND_BY);
                    break;
                // Unless silenced, it waits 300 ms on the callback thread, then starts over with a
                // fresh recognizer.
                case SpeechRecognizer.ERROR_NO_MATCH:
                    // マッチするものなし
                    Log.d(TAG, "error");
                    if (silence_flag) {
                        silence_flag = false;
                    } else {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mSR.destroy();
                        this.startRecognition();
                    }
                default:
                    break;
            }
        }
    }


    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.v(TAG,"onEvent");
    }


    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.v(TAG,"onPartialResults");
    }


    @Override
    public void onResults(Bundle results) {
        isListening = false;
        if(destroy_flag == true){
            RS.setState(RobotState.STAND_BY);
        }else {
            ArrayList<String> recData = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (recData != null) {
                // Only the first entry is used; the second and third are just logged.
                String speech_text = recData.get(0);
                Log.d(TAG, "first:" + recData.get(0));
                if (recData.size() > 1) {
                    Log.d(TAG, "second:" + recData.get(1));
                }
                if (recData.size() > 2) {
                    Log.d(TAG, "third:" + recData.get(2));
                }
                mSR.destroy();
                analyzeUtterance(speech_text);
            }else{
                // RS is left as it was, and listening is not restarted.
                Log.e(TAG, "recognition result is null");
            }
        }
    }


    public void analyzeUtterance(String text){
        // The user's words are shown and logged before any branch, so debug phrases and news
        // follow-ups also appear in the log.
        hitomiFragment.setDialogueText("mine", text);
        DM.insert("log", "mine", text);
        String debug_command = "sayausers taro;";
        if(text.equals(debug_command)){
            // The type Debug makes AIUtteranceCompleted switch the activity into debug mode once
            // this reply is spoken.
            addSpeech("あれ、たろうさん、どうしたの？", "Debug");
        }else{
            // Open the news on a follow-up question, otherwise pass the utterance on
            if(last_type.equals("News") == true) {
                // For example, right after a News utterance, a reply containing "詳しく" opens the
                // article; any other reply goes on as a speak command.
                String[] news_commands = {"何それ", "なにそれ", "どういうこと", "詳しく", "くわしく"};
                boolean news = false;
                for(String com : news_commands){
                    if(text.contains(com)){
                        news = true;
                        break;
                    }
                }
                if(news == true) {
                    // Counting stops and the button hides, because the article is opened right
                    // away.
                    news_turn_count = -1;
                    hitomiFragment.showNewsButton(false);
                    // Stand by, so that a tap listens again once the article is closed
                    RS.setState(RobotState.STAND_BY);
                    activity.showNews(news_url, news_id);
                    return;
                }
            }
            DSI.addCommand(text, "speak");
        }
    }


    public void analyzeCommand(String text){
        // Command starts with "say"
        if(text.startsWith("say")){
            // "say hello" splits into two parts and speaks "hello", while "say hello there" has
            // three parts and gets the unknown-command reply. The type "taro" matches no case in
            // AIUtteranceCompleted, so listening resumes after it.
            String[] sp = text.split(" ");
            if(sp.length == 2){
                String utter = sp[1];
                addSpeech(utter, "taro");
            }else{
                addSpeech("そのコマンドはわからないよ", UtteranceTypeList.STOP);
            }
        }else{
            // The other commands must match exactly. Their replies use STOP, so the robot goes to
            // STAND_BY after speaking.
            switch(text){
                case "get id":
                    String id = DSI.getID();
                    addSpeech("今のIDは" + id + "だよ", UtteranceTypeList.STOP);
                    break;
                case "reset id":
                    DSI.addCommand("", "id");
                    break;
                case "taro":
                    // デバッグ用ユーザーID
                    String debug_user_id = "00000000000000";
                    DSI.setID(debug_user_id);
                    addSpeech("この端末のユーザをたろうさんに設定したよ", UtteranceTypeList.STOP);
                    break;
                case "end":
                    // 終了コマンド
                    addSpeech("じゃあね、たろうさん", UtteranceTypeList.STOP);
                    // Debug mode is switched off at once, while the goodbye is still queued.
                    activity.setDebugMode(false);
                    break;
                default:
                    // それ以外命令
                    addSpeech("そのコマンドはわからないよ", UtteranceTypeList.STOP);
                    break;
            }
        }
    }


    public void addSpeech(String text, String type){
        // Empty text means nothing to say: nothing is queued, and startRecognition moves the state
        // on from SPEAKING to LISTENING or STAND_BY.
        if(text.length() == 0){
            RS.setState(RobotState.SPEAKING);
            this.startRecognition();
        }else{
            // Dismiss progress dialog
            Async4Database.dismissProgressDialog();

            if(!SQ.isEmpty()){
                // This local shadows the field of the same name, which is not changed here.
                String last_type = SQ.getType();
                // A new utterance replaces a queued head that is neither SIMPLE nor FILLER, and
                // the dropped text is still logged. For example, [Request A, Simple C] plus B
                // becomes [C, B], while [Simple A] plus B becomes [A, B].
                if(!(last_type.equals(UtteranceTypeList.SIMPLE) || last_type.equals(UtteranceTypeList.FILLER))){
                    String last_content = SQ.getContent();
                    SQ.delete();
                    Log.d("delete speech", last_content);
                    DM.insert("log", "SAYA", last_content);
                }
            }
            // FILLER and ERROR types are neither logged nor queued here.
            if(!(type.equals(UtteranceTypeList.FILLER) || type.equals(UtteranceTypeList.ERROR))){
                DM.insert("log", "SAYA", text);
                SQ.add(text, type);
            }
        }
    }


    public boolean SQisEmpty(){
        return SQ.isEmpty();
    }


    public String getLastType(){
        // Type of the newest queued item, or null when the queue is empty.
        return SQ.getLastType();
    }


    public void setNewsUrl(String url, String id){
        news_url = url;
        news_id = id;
        hitomiFragment.showNewsButton(true);
        // Starts the count that speak() uses to hide the button after a few utterances.
        news_turn_count = 0;
    }


    public String getNewsUrl(){
        // Reading the URL or the ID stops the count, so speak() no longer hides the button by
        // itself.
        news_turn_count = -1;
        return news_url;
    }


    public String getNewsId(){
        news_turn_count = -1;
        return news_id;
    }


    private void clearQueue() {
        SQ.clear();
    }


    /**
     * Queues one of four random apologies unless the newest queued item already has type "error",
     * so repeated failures do not stack apologies. With an empty queue it always adds one.
     */
    private void makeErrorSpeech(){
        String[] errors = {"ちょっと聞き取れなかったよ", "ごめん、なんて？", "え、なんて？", "もう一回言って"};
        //エラーメッセージの数
        int f_num = errors.length;
        //エラーメッセージのランダム化
        Random rnd = new Random();
        int ran = rnd.nextInt(f_num);
        //現在のタイプ
        if(getLastType() == null){
            addSpeech(errors[ran], "error");
        }else if(!getLastType().equals("error")){
            addSpeech(errors[ran], "error");
        }
    }


    /**
     * Waits 200–499 ms, then with a chance of 3 in 4 queues a hesitation and waits another 200–499
     * ms. For example, nextInt(300)=150 gives 350 ms. Index 0 is empty and means no filler. The
     * waits block whichever thread called AIUtteranceCompleted.
     */
    private void makeFiller(){
        String[] fillers = {"", "えっとー", "んーーと", "えーーーと"};
        //フィラーの数
        int f_num = fillers.length;
        //フィラーのランダム化
        Random rnd = new Random();
        int ran = rnd.nextInt(f_num);
        //前後の待ち時間
        Random rnd1 = new Random();
        int before = rnd1.nextInt(300) + 200;
        Random rnd2 = new Random();
        int after = rnd2.nextInt(300)+ 200;
        try {
            Thread.sleep(before);
        } catch (InterruptedException e) {
        }
        if (!(ran == 0)) {
            addSpeech(fillers[ran], "filler");
            try {
                Thread.sleep(after);
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     * Expects a non-empty queue, since runSM posts it only after seeing one. The head is removed
     * only if speak() accepted it. Fillers set THINKING and are not shown in the dialogue.
     */
    private void generateSpeech(){
        // While AITalker is busy or the recognizer is listening, nothing happens and the next tick
        // retries.
        if(!AIT.isSpeaking() && !isListening) {
            last_type = SQ.getType();
            if (last_type.equals(UtteranceTypeList.FILLER)){
                if(speak(SQ.getContent(), last_type)) {
                    RS.setState(RobotState.THINKING);
                    SQ.delete();
                }
            }else{
                if (speak(SQ.getContent(), last_type)) {
                    // Read before delete(), so it shows the utterance that was just accepted.
                    hitomiFragment.setDialogueText("saya", SQ.getContent());
                    SQ.delete();
                }
            }
        }
    }


    private boolean speak(String text, String type){
        boolean result = false;
        if(destroy_flag == true){
            // Returns false, so generateSpeech leaves the head in the queue.
            RS.setState(RobotState.STAND_BY);
        }else {
            if (AIT.isSpeaking() == false) {
                RS.setState(RobotState.SPEAKING);

                // Silent mode
                if(silent_mode_flag){
                    // No audio: WaitThread holds the speaking flag for 3000 ms, then takes the
                    // same completion path.
                    WaitThread wait = new WaitThread(3000, type);
                    Thread thread = new Thread(wait);
                    thread.start();
                }else {
                    AIT.speak(text, type);
                }
                result = true;

                Log.d("news_turn", String.valueOf(news_turn_count));
                // After setNewsUrl the count is 0. The next four utterances raise it to 4, and the
                // fifth hides the button and resets the count to -1.
                if(news_turn_count > 3){
                    hitomiFragment.showNewsButton(false);
                    news_turn_count = -1;
                }else if(news_turn_count != -1){
                    news_turn_count += 1;
                }
            }

        }
        return result;
    }


    /**
     * Reached after an utterance ends or is cut off, on whichever thread reports it: the playback
     * thread, WaitThread, the task's onPostExecute or the caller of AITalker.stop. The type picks
     * the next step.
     */
    public void AIUtteranceCompleted(String utteranceId){
        switch(utteranceId){
            case UtteranceTypeList.REQUEST:
                // The filler is queued and its waits are taken before the QQ command is sent, both
                // on the reporting thread.
                makeFiller();
                DSI.addCommand("QQ", "command");
                break;
            case UtteranceTypeList.SIMPLE:
                break;
            case UtteranceTypeList.END:
                RS.setState(RobotState.STAND_BY);
                activity.moveTaskToBack(true);
                break;
            case UtteranceTypeList.SLEEP:
                RS.setState(RobotState.SLEEPING);
                break;
            case UtteranceTypeList.STOP:
                RS.setState(RobotState.STAND_BY);
                break;
            case UtteranceTypeList.FILLER:
                break;
            case UtteranceTypeList.DEBUG:
                RS.setState(RobotState.STAND_BY);
                activity.setDebugMode(true);
                break;
            default: //andListen
                // Posted to the handler because this may run on a worker thread, and
                // startRecognition creates the SpeechRecognizer.
                handler.post(new Runnable() {
                    public void run() {
                        startRecognition();
                    }
                });
                break;
        }
    }


    public boolean isSpeaking(){
        return AIT.isSpeaking();
    }


    // Stop both the AITalk request and AITalkerChild
    public void stopSpeaking(boolean doAfterUtterance){
        // With false, a playing child skips its completion call. A request that is still pending
        // is reported complete inside AITalker.stop either way.
        if(AIT.isSpeaking() == true){
            AIT.stop(doAfterUtterance);
        }
    }


    public void playSound(){

    }
}
