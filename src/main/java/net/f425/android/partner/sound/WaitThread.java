/*
 * Replaces audio in silent mode. It holds AITalker's speaking flag for wait_time milliseconds on
 * its own thread, then clears the flag and reports the type complete, so the queue and follow-up
 * actions proceed as after real speech.
 */
package net.f425.android.partner.sound;

public class WaitThread implements Runnable{
    private SoundManager SM;
    private AITalker AIT;
    private long wait_time = 0;
    private String speech_type;

    WaitThread(long wait_time, String speech_type){
        SM = SoundManager.getInstance();
        AIT = AITalker.getInstance();
        this.wait_time = wait_time;
        this.speech_type = speech_type;
    }

    @Override
    public void run(){
        AIT.setSpeaking(true);
        try{
            Thread.sleep(wait_time);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        AIT.setSpeaking(false);
        SM.AIUtteranceCompleted(speech_type);
    }
}
