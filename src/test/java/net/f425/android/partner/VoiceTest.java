/*
 * Checks her speech output and listening through the UI. Before each test a local HttpServer relay
 * takes over the aitalk_url system property: it records each request body in ssml, may hold the
 * request on the gate latch, forwards it to the address the property held before, records the
 * returned bytes in pcm and sends them back unchanged. Each AudioTrack write lands in played, so a
 * test can compare what was asked for, what came back and what was played.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.fragment.HitomiFragment;
import net.f425.android.partner.sound.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import stubs.SayaServer;

/** Hitomi's voice and listening; her requests to the speech stand-in pass a relay that records them. */
public class VoiceTest extends AppTest {
    /**
     * Synchronized because the relay handler fills these on HttpServer threads while the test
     * thread reads them; index 0 is the first request or write.
     */
    private final List<String> ssml = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> pcm = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
    /** Holds her requests at the relay while closed. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer relay;

    @Before
    public void startRelay() throws IOException {
        // Read before the property is replaced at the end of this method, so the relay forwards to
        // the address set for the run.
        String target = System.getProperty("aitalk_url");
        // Port 0 lets the system pick a free port, read back through getAddress below; backlog 0
        // leaves the queue length to the system default.
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            ssml.add(new String(in, StandardCharsets.UTF_8));
            // While a test has set gate to a latch of count 1, each request waits here until it
            // counts down; the default count 0 passes at once. The body is recorded first, so
            // ssml.size() shows a held request has arrived.
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // setDoOutput makes this a POST carrying the same raw query and body, and the response
            // is relayed byte for byte.
            HttpURLConnection c = (HttpURLConnection) new URL(target + "?" + ex.getRequestURI().getRawQuery()).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(in);
            byte[] out = c.getInputStream().readAllBytes();
            pcm.add(out);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        relay.start();
        // From here on, requests made to aitalk_url reach the relay on its assigned port.
        System.setProperty("aitalk_url", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
    }

    @After
    public void stopRelay() {
        // Opening the gate first lets a handler still blocked in await finish; stop(0) then closes
        // the server without waiting.
        gate.countDown();
        relay.stop(0);
    }

    /** Starts the app and taps the opening story, so she greets (SS). */
    private MainActivity open() {
        MainActivity activity = start();
        TextView opening = activity.findViewById(R.id.opening);
        waitFor("the opening story", () -> opening.getText().length() > 0);
        opening.performClick();
        return activity;
    }

    private void waitForSendField(MainActivity activity) {
        waitFor("the send field", () -> activity.findViewById(R.id.send_items).getVisibility() == View.VISIBLE);
    }

    private void say(MainActivity activity, String line) {
        ((EditText) activity.findViewById(R.id.edit_text)).setText(line);
        activity.findViewById(R.id.send_button).performClick();
    }

    private void waitForReply(MainActivity activity, String part) {
        TextView saya = activity.findViewById(R.id.saya_utterance);
        waitFor("the reply " + part, () -> saya.getText().toString().contains(part));
    }

    /** Pauses and runs what onPause posted, as the device does before any resume. */
    private void pause() {
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest SAYA_JSON2.php form; it fails with an index error when none has arrived.
     */
    private Map<String, String> lastTalk() {
        List<Map<String, String>> talks = SayaServer.received("SAYA_JSON2.php");
        return talks.get(talks.size() - 1);
    }

    /** Pitch and volume of an SSML request's prosody. */
    private float[] prosody(String request) {
        // The greedy .* makes volume the last volume attribute, and only digits and dots match.
        // For pitch="1.05" range="1.0" rate="1.0" volume="1.02" it returns {1.05, 1.02}.
        Matcher m = Pattern.compile("pitch=\"([\\d.]+)\".*volume=\"([\\d.]+)\"").matcher(request);
        assertTrue(request, m.find());
        return new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))};
    }

    @Test
    public void tapStartsListeningAndTheResultIsAnswered() {
        MainActivity activity = open();
        waitForSendField(activity);
        activity.findViewById(R.id.input_switch).performClick(); // microphone mode, she stands by
        View hitomi = activity.findViewById(R.id.main_hitomi);
        hitomi.performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);

        // Closed before the result is delivered, so the synthesis request for her reply waits at
        // the relay and the tap below lands while she is speaking.
        gate = new CountDownLatch(1);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("こんにちは")));
        shadowOf(recognizer).triggerOnResults(results);
        waitForReply(activity, "「こんにちは」なんだね");
        assertEquals("こんにちは", lastTalk().get("input"));
        assertEquals("Sound", lastTalk().get("mode"));

        // A tap while she speaks stops her: the reply is never played and she listens again.
        waitFor("her reply at the speech server", () -> ssml.size() == 2);
        // The tap comes before the gate opens, so the reply's audio returns only after she was
        // stopped; it is logged as "not play" and never written.
        hitomi.performClick();
        gate.countDown();
        waitFor("listening again", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != recognizer);
        waitFor("the reply dropped", () -> ShadowLog.getLogsForTag("AsyncSpeech").stream().anyMatch(l -> l.msg.equals("not play")));
        assertEquals(1, played.size());

        // No match listens again, a speech timeout stands by, a network error shows the error dialog.
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(listening).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Checked without waiting: a no-match error starts a new recognizer at once.
        assertNotEquals(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        SpeechRecognizer timedOut = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(timedOut).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        WebView face = activity.findViewById(R.id.mainView);
        waitFor("stand-by", () -> shadowOf(face).getLastLoadedUrl().endsWith("Neutral.html"));
        hitomi.performClick();
        assertTrue(shadowOf(timedOut).isDestroyed()); // the next listen releases the one before
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ネットワークエラー", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void utteranceIsSynthesizedSwappedAndPlayed() {
        MainActivity activity = open();
        waitForSendField(activity);
        assertTrue(ssml.get(0), ssml.get(0).contains("今日はどんな一日だった"));
        byte[] bigEndian = pcm.get(0);
        byte[] written = played.get(0);
        // The written bytes must be the returned ones with each pair swapped: written[i] equals
        // bigEndian[i ^ 1], so written[0] is bigEndian[1], written[1] is bigEndian[0] and
        // written[2] is bigEndian[3]. Equal lengths show no byte was added or dropped.
        assertEquals(bigEndian.length, written.length);
        for (int i = 0; i < written.length; i++) {
            assertEquals(bigEndian[i ^ 1], written[i]);
        }
        // The greeting ends with ！, which raises pitch and volume (each 1.00-1.10 and 0.95-1.05 otherwise).
        float[] raised = prosody(ssml.get(0));
        // 1.049 is 1.05 less 0.001, so a parsed value lying on the bound still passes.
        assertTrue(raised[0] >= 1.049f && raised[1] >= 1.049f);

        say(activity, "止まって");
        waitFor("the Stop reply played", () -> played.size() == 2);
        float[] plain = prosody(ssml.get(1));
        // 1.101 and 1.051 are the plain ranges' upper ends with the same 0.001 margin.
        assertTrue(ssml.get(1).contains("うん、ここで止まるね。") && plain[0] <= 1.101f && plain[1] <= 1.051f);
        // Stop stands by: no listening afterwards.
        WebView face = activity.findViewById(R.id.mainView);
        waitFor("stand-by", () -> shadowOf(face).getLastLoadedUrl().endsWith("Neutral.html"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.send_items).getVisibility());
    }

    @Test
    public void silentAndInputModesAreKeptOverPause() {
        MainActivity activity = open();
        waitForSendField(activity);
        View sendItems = activity.findViewById(R.id.send_items);
        View inputSwitch = activity.findViewById(R.id.input_switch);
        inputSwitch.performClick();
        waitFor("microphone mode", () -> sendItems.getVisibility() != View.VISIBLE);
        activity.findViewById(R.id.silent_switch).performClick();
        waitFor("silent mode", () -> inputSwitch.getVisibility() == View.GONE && sendItems.getVisibility() == View.VISIBLE);

        say(activity, "こんにちは");
        waitForReply(activity, "「こんにちは」なんだね");
        // Timed from when the reply shows: in silent mode the send field returns only after more
        // than 2500 ms.
        long shown = System.currentTimeMillis();
        waitForSendField(activity);
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertEquals("Silent", lastTalk().get("mode"));
        // One SSML body and one write are the greeting alone, so the silent reply was never
        // synthesized.
        assertEquals(1, ssml.size());
        assertEquals(1, played.size());

        // Both defaults are chosen to fail if a key is missing: silent_mode must read true and
        // text_mode false, since microphone mode was picked before silent mode.
        pause();
        SharedPreferences saved = activity.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("silent_mode", false));
        assertFalse(saved.getBoolean("text_mode", true));
        controller.resume();
        waitFor("silent mode again", () -> inputSwitch.getVisibility() == View.GONE);
        activity.findViewById(R.id.silent_switch).performClick();
        View hitomi = activity.findViewById(R.id.main_hitomi);
        // The tap is repeated until it yields a recognizer, so a tap made before the mode change
        // took effect does not fail the test.
        waitFor("microphone mode again", () -> {
            hitomi.performClick();
            return ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null;
        });
    }

    @Test
    public void anUtteranceIsRatedOnce() {
        MainActivity activity = open();
        waitForSendField(activity);
        View saya = activity.findViewById(R.id.saya_utterance);
        View good = activity.findViewById(R.id.good_button);
        saya.performClick();
        assertEquals(View.VISIBLE, good.getVisibility());
        good.performClick();
        // After one rating, a tap on the same utterance no longer shows the buttons.
        saya.performClick();
        assertNotEquals(View.VISIBLE, good.getVisibility());

        say(activity, "こんにちは");
        waitForReply(activity, "「こんにちは」なんだね");
        saya.performClick();
        activity.findViewById(R.id.bad_button).performClick();
        waitFor("both ratings", () -> SayaServer.received("UtteranceEvaluation.php").size() == 2);
        List<Map<String, String>> ratings = SayaServer.received("UtteranceEvaluation.php");
        assertEquals("1", ratings.get(0).get("evaluation"));
        assertEquals("-1", ratings.get(1).get("evaluation"));
    }

    @Test
    public void comingBackGoesOnOrGreets() throws Exception {
        // Closed before opening, so the greeting's synthesis waits at the relay and the pause
        // below comes before any audio.
        gate = new CountDownLatch(1);
        MainActivity activity = open();
        waitFor("her greeting at the speech server", () -> ssml.size() == 1);
        pause();
        assertFalse(SoundManager.getInstance().isSpeaking());
        // Released only after the pause; the greeting it lets through must still never be played.
        gate.countDown();

        // Back within 30 s: taps work at once and she does not greet again.
        controller.resume();
        View hitomi = activity.findViewById(R.id.main_hitomi);
        waitFor("taps accepted", () -> {
            hitomi.performClick();
            return activity.findViewById(R.id.send_items).getVisibility() == View.VISIBLE;
        });
        assertEquals(1, SayaServer.received("SAYA_JSON2.php").stream().filter(f -> "SS".equals(f.get("command"))).count());

        // Back after more than 30 s: she greets.
        pause();
        // pause_time is private, so reflection moves the singleton's value 31000 back, past the 30
        // s limit, before resuming.
        java.lang.reflect.Field pauseTime = HitomiFragment.class.getDeclaredField("pause_time");
        pauseTime.setAccessible(true);
        pauseTime.setLong(HitomiFragment.getInstance(), pauseTime.getLong(HitomiFragment.getInstance()) - 31000);
        controller.resume();
        waitFor("her greeting played", () -> played.size() > 0);
        waitForSendField(activity);
        assertEquals(2, SayaServer.received("SAYA_JSON2.php").stream().filter(f -> "SS".equals(f.get("command"))).count());
        // Still one write: the first greeting, paused while held, was never played.
        assertEquals(1, played.size());
    }
}
