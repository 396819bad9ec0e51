/*
 * Speaks one utterance at a time from text. speak() refuses while the speaking flag is set;
 * otherwise it sets the flag, picks random prosody and starts an Async4AITalkAPI request. That
 * task's onPostExecute hands the audio to playVoice, which plays it on an AITalkerChild thread.
 * The child, the task (when synthesis fails), stop() or WaitThread clears the flag again.
 */
package net.f425.android.partner.sound;

import android.util.Log;

import java.util.Random;

public class AITalker{
    // Debug
    private final String TAG = "AITalker";
    // Class
    private AITalkerChild AI_child;
    private Async4AITalkAPI AI_task;
    private SoundManager SM;
    private Thread thread;
    // Instance
    private static AITalker instance;
    // Flag
    private boolean speaking_flag;
    // Value
    private String current_type;


    /**
     * Package-private: SoundManager builds one directly, and the constructor also makes it the
     * shared instance.
     */
    AITalker(){
        instance = this;
        speaking_flag = false;
        SM = SoundManager.getInstance();
    }

    public static synchronized AITalker getInstance(){
        if (instance == null){
            instance = new AITalker();
        }
        return instance;
    }


    public boolean isSpeaking(){
        return speaking_flag;
    }


    public boolean speak(String speech, String type){
        if (isSpeaking()) {
            return false;
        }else {
            // Set thread flag
            speaking_flag = true;
            // pitch = 1.00 - 1.10
            float pitch = (float) ((new Random().nextInt(11) + 100) / 100.0);
            // Each value is a random whole percentage. For example, nextInt(21)=7 gives a rate of
            // 1.27. Range spans 1.00–1.20, rate 1.20–1.40 and volume 0.95–1.05.
            float range = (float) ((new Random().nextInt(21) + 100) / 100.0);
            float rate = (float) ((new Random().nextInt(21) + 120) / 100.0);
            float volume = (float) ((new Random().nextInt(11) + 95) / 100.0);
            Log.d("pitch", String.valueOf(pitch));
            Log.d("range", String.valueOf(range));
            Log.d("rate", String.valueOf(rate));
            Log.d("volume", String.valueOf(volume));
            // An ASCII or full-width exclamation mark raises all three, so a rate of 1.27 becomes
            // 1.37.
            if(speech.contains("!") || speech.contains("！")) {
                pitch += 0.05;
                rate += 0.1;
                volume += 0.1;
                Log.d("AITalker", "!!!!!!!!!");
            }
            //使い方：新しくインスタンス生成してexecuteで呼び出し
            AI_task = new Async4AITalkAPI("anzu", pitch, range, rate, volume);
            // Kept so that stop() can report this type complete when the request is cancelled
            // before any audio exists.
            current_type = type;
            AI_task.execute(speech, type);
            return true;
        }
    }

    /**
     * AI_child is replaced each time, so stop() reaches the newest playback.
     */
    public void playVoice(byte[] result, String type){
        AI_child = new AITalkerChild(result, type);
        thread = new Thread(AI_child);
        thread.start();
    }

    public void stop(boolean doAfterUtterance){
        // Cancel the pending AITalk request
        if(AI_task != null && AI_task.isRunning()) {
            // The task still finishes, but its onPostExecute sees the flag and plays nothing.
            AI_task.stopSpeak(true);
            if(current_type != null)
                SM.AIUtteranceCompleted(current_type);
            setSpeaking(false);
        }
        // Stop speaking on AudioTrack
        if(AI_child != null){
            AI_child.stop(doAfterUtterance);
        }
    }

    public void setSpeaking(boolean isSpeaking){
        speaking_flag = isSpeaking;
    }
}
