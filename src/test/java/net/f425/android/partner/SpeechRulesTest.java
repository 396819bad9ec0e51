package net.f425.android.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.jalraro.smt.dev.common.http.AuthApiKey;

import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.local_memory.RobotState;
import net.f425.android.partner.saya.DatabaseServerInterface;
import net.f425.android.partner.sound.AITalker;
import net.f425.android.partner.sound.SoundManager;
import net.f425.android.partner.sound.SpeechQueue;
import net.f425.android.partner.sound.UtteranceTypeList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SayaServer;

/**
 * The rules her talk rests on: how replies are split and typed (makeAnswer), how the speech queue
 * takes them (addSpeech), what follows an utterance by type, and a refused voice request.
 */
public class SpeechRulesTest extends AppTest {

    /** Takes every queued utterance as "text/type". The main looper is not run meanwhile, so nothing is spoken. */
    private List<String> drain() {
        SpeechQueue queue = SpeechQueue.getInstance();
        List<String> out = new ArrayList<>();
        while (!queue.isEmpty()) {
            out.add(queue.getContent() + "/" + queue.getType());
            queue.delete();
        }
        return out;
    }

    private void answer(String speech, String type) {
        DatabaseServerInterface.getInstance().makeAnswer("{\"speech\":\"" + speech + "\",\"type\":\"" + type + "\"}");
    }

    @Test
    public void makeAnswerSplitsLongSpeech() {
        start();
        // Over 30 characters: split at 。; a part over 30 again at 、, where a fragment under 10
        // goes with the next one; only the last piece keeps the reply's type.
        answer("今日は朝から雨が降っていたね。でもね、午後からは晴れてきて気持ちよかったよ、また散歩に行きたいな", "andListen");
        assertEquals(List.of("今日は朝から雨が降っていたね/Simple", "でもね、午後からは晴れてきて気持ちよかったよ/Simple",
                "また散歩に行きたいな/andListen"), drain());
        answer("うん。そうだね。", "Stop");
        assertEquals(List.of("うん。そうだね。/Stop"), drain());
        // A reply that is not JSON has no type: it is split at 。 and ends the talk.
        DatabaseServerInterface.getInstance().makeAnswer("おやすみなさいまた明日ね。またね");
        assertEquals(List.of("おやすみなさいまた明日ね/Simple", "またね/End"), drain());
    }

    @Test
    public void makeAnswerTypes() {
        MainActivity activity = start();
        answer("新しい駅ができる;http://127.0.0.1/news/1", "News");
        assertEquals(List.of("新しい駅ができる、というニュースがあります/News"), drain());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_news).getVisibility());
        answer("00000000000042", "ID");
        assertEquals("00000000000042", DatabaseServerInterface.getInstance().getID());
        assertEquals("00000000000042", activity.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE).getString("id", null));
        answer("むかしむかし。おしまい。", "Story");
        assertEquals("むかしむかし。\n\nおしまい。\n\n", ((TextView) activity.findViewById(R.id.opening)).getText().toString());
        answer("いまはメンテナンス中だよ", "Maintenance");
        assertEquals(List.of("いまはメンテナンス中だよ/Sleep"), drain());
    }

    @Test
    public void addSpeechQueueRules() {
        start();
        SoundManager sm = SoundManager.getInstance();
        sm.addSpeech("a", UtteranceTypeList.ANDLISTEN);
        sm.addSpeech("b", UtteranceTypeList.SIMPLE); // replaces the pending andListen head
        sm.addSpeech("c", UtteranceTypeList.STOP); // a Simple head stays
        sm.addSpeech("d", UtteranceTypeList.FILLER); // not queued
        assertEquals(List.of("b/Simple", "c/Stop"), drain());
        sm.addSpeech("e", UtteranceTypeList.STOP);
        sm.addSpeech("f", UtteranceTypeList.ERROR); // not queued, yet replaces the Stop head
        assertEquals(List.of(), drain());
    }

    @Test
    public void whatFollowsAnUtteranceByType() {
        MainActivity activity = start();
        SoundManager sm = SoundManager.getInstance();
        RobotState rs = RobotState.getInstance();
        TextView saya = activity.findViewById(R.id.saya_utterance);
        sm.analyzeUtterance("眠い");
        waitFor("Sleep", () -> saya.getText().toString().equals("わかった、少し休むね。") && rs.getState() == RobotState.SLEEPING);
        sm.analyzeUtterance("止まって");
        waitFor("Stop", () -> saya.getText().toString().equals("うん、ここで止まるね。") && rs.getState() == RobotState.STAND_BY);
        sm.analyzeUtterance("質問して");
        waitFor("Request sends QQ", () -> SayaServer.received("SAYA_JSON2.php").stream().anyMatch(f -> "QQ".equals(f.get("command"))));
        sm.analyzeUtterance("さようなら");
        waitFor("End", () -> shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void refusedVoiceRequestPlaysNothing() {
        start();
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the request runs at once
        AITalker talker = AITalker.getInstance();

        AuthApiKey.initializeAuth(null);
        talker.speak("こんにちは", UtteranceTypeList.STOP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02/Unable to perform ApiKey based Authentication", ShadowLog.getLogsForTag("SERVER_ERROR").get(0).msg);

        assertFalse(talker.isSpeaking());
        AuthApiKey.initializeAuth("key");
        speech.stop(0);
        talker.speak("こんにちは", UtteranceTypeList.STOP);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("SDK_ERROR").get(0).msg.startsWith("04/ConnectException"));
        assertTrue(played.isEmpty());
    }
}
