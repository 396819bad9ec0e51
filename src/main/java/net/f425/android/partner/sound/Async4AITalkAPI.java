package net.f425.android.partner.sound;

import android.os.AsyncTask;
import android.util.Log;

import jp.ne.jalraro.smt.dev.aitalk.AiTalkTextToSpeech;
import jp.ne.jalraro.smt.dev.aitalk.data.AiTalkSsml;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.exception.ServerException;

//Paramは文字列、Progress無し、出力は音データ
public class Async4AITalkAPI extends AsyncTask<String, Void, byte[]> {
    // Debug
    private final String TAG = "AsyncSpeech";
    // Instances
    private SoundManager SM;
    private AITalker AI;
    // Flags
    private boolean stop_flag = false;
    /**
     * Set in onPreExecute, before the worker thread starts, and cleared on failure or in
     * onPostExecute. AITalker.stop() cancels only while this is true.
     */
    private boolean isRunning = false;
    // AITalk params
    private String mSpeaker;
    private float pitch;
    private float range;
    private float rate;
    private float volume;
    // Value
    private String speech_type;


    /**
     * speech_type stays "" until doInBackground reads it from the second parameter.
     */
    Async4AITalkAPI(String speaker, float pitch, float range,  float rate, float volume){
        AI = AITalker.getInstance();
        SM = SoundManager.getInstance();
        this.mSpeaker = speaker;
        speech_type = "";

        // setting the speaker's voice
        this.pitch = pitch;
        this.range = range;
        this.rate = rate;
        this.volume = volume;
    }

    public void setSpeaker(String aitalk_speaker){
        this.mSpeaker = aitalk_speaker;
    }

    /**
     * Only marks the task. The request still finishes, and onPostExecute then drops the audio.
     */
    public void stopSpeak(boolean stop){
        stop_flag = stop;
    }

    public boolean isRunning(){
        return isRunning;
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
    }

    /**
     * Expects params {text, type}. Index 1 is read first, so a single parameter throws before the
     * try block.
     */
    @Override
    protected byte[] doInBackground(String... params) {
        speech_type = params[1];
        try{
            //Make an ssml data for AITalk
            AiTalkSsml ssml = new AiTalkSsml();
            ssml.startVoice(mSpeaker);
            ssml.startProsody(pitch, range, rate, volume);
            ssml.addText(params[0]);
            ssml.endProsody();
            ssml.endVoice();

            //Request to AITalk API
            AiTalkTextToSpeech task = new AiTalkTextToSpeech();
            //Convert the ssml data to audio data
            byte[] result = task.requestAiTalkSsmlToSound(ssml.makeSsml());
            // Byte order is converted before the data reaches AudioTrack as 16-bit PCM.
            task.convertByteOrder16(result);
            return result;
        }catch(SdkException e){
            //SDKからのエラー
            Log.d("SDK_ERROR",e.getErrorCode()+"/"+e.getMessage());
        }catch(ServerException e){
            //サーバからのエラー
            Log.d("SERVER_ERROR",e.getErrorCode()+"/"+e.getMessage());
        }catch(Exception e){
            e.printStackTrace();
        }
        // Any failure ends with null, and nothing is played.
        isRunning = false;
        return null;
    }

    /**
     * Runs on the UI thread after the request. A stop requested during the request is honoured
     * here.
     */
    @Override
    protected void onPostExecute(byte[] result){
        isRunning = false;
        if (stop_flag) {
            Log.d(TAG, "not play");
        }else {
            if (result != null) {
                AI.playVoice(result, speech_type);
            } else {
                // Nothing to play: the flag is cleared and the utterance counts as said, as in
                // AITalker.stop(), so the queue moves on.
                AI.setSpeaking(false);
                SM.AIUtteranceCompleted(speech_type);
            }
        }

    }


}
