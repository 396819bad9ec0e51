/*
 * Plays one synthesized utterance, raw 16-bit mono PCM at 16 kHz, on its own thread through a
 * streaming AudioTrack. run() writes all the bytes, then reports the utterance type to
 * SoundManager unless stop() asked otherwise, then clears AITalker's speaking flag. stop() is
 * called from the caller's thread to cut playback short.
 */
package net.f425.android.partner.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AITalkerChild implements Runnable{
    // Debug
    private final String TAG = "AITalkerChild";
    // InstanceS
    private static SoundManager SM;
    private static AITalker AIT;
    // Flag
    private boolean stop_flag = false;
    private boolean isSpeaking = false;
    // AudioTrack
    private byte[] speech_byte;
    private AudioTrack mAT;
    // Value
    private String speech_type;



    AITalkerChild(byte[] result, String type){
        speech_byte = result;
        speech_type = type;
        SM = SoundManager.getInstance();
        AIT = AITalker.getInstance();
    }


    public void stop(boolean doAfterUtterance){
        // Does nothing until run() has called play() and set isSpeaking.
        if(mAT != null && isSpeaking == true) {
            // stop_flag is the inverse of doAfterUtterance. stop(false) makes run() skip
            // AIUtteranceCompleted, while stop(true) still lets the follow-up action run.
            stop_flag = !doAfterUtterance;
            if (mAT.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAT.stop();
            }
            mAT.release();
        }
        return;
    }


    @Override
    public void run(){
        int min_buf_size = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAT = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min_buf_size, AudioTrack.MODE_STREAM);
        mAT.setPlaybackPositionUpdateListener(
            new AudioTrack.OnPlaybackPositionUpdateListener() {
                public void onPeriodicNotification(AudioTrack track) {
                    Log.d(TAG, "onPeriod" + track.getPlayState());
                }

                // The marker sits at the last frame, so the track stops and releases itself when
                // the data runs out.
                public void onMarkerReached(AudioTrack track) {
                    if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        track.stop();
                        track.release();
                        Log.d(TAG, "onMarkerReached");
                    }
                }
            });
        mAT.play();
        isSpeaking = true;
        // For example, 32000 bytes are 16000 frames, which is one second at 16 kHz.
        mAT.setNotificationMarkerPosition(speech_byte.length / 2);  //16 bit pcm (1 sample = 2 bytes)
        // In streaming mode write blocks until every byte has been handed to the track, so the
        // completion report below comes only after that.
        mAT.write(speech_byte, 0, speech_byte.length);
        Log.d(TAG, speech_type);
        Log.d(TAG, String.valueOf(stop_flag));
        if(!stop_flag) {
            SM.AIUtteranceCompleted(speech_type);
        }
        AIT.setSpeaking(false);
    }
}
