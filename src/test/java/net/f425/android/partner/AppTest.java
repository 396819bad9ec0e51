/*
 * Base class for the app's Robolectric tests. Before each test it nulls a fixed list of static
 * fields, clears the opening flag and resets SayaServer's record. It then starts both stub servers
 * on free ports and points saya_host, saya_test_host and aitalk_url at them. After each test it
 * tears down the activity if one was started, then stops both servers. Subclasses call start() to
 * launch MainActivity and waitFor to poll until a condition holds.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.f425.android.partner.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.SayaServer;
import stubs.SpeechServer;

/**
 * Starts the stand-ins on free ports of 127.0.0.1, points the app's settings at them and clears the
 * app's singletons, which Robolectric keeps between tests of one JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Each row is a class name relative to net.f425.android.partner plus a static field that is
     * set to null before every test. A singleton missing from this list keeps its state from one
     * test to the next.
     */
    private static final String[][] SINGLETONS = {
        {"activity.MainActivity", "instance"}, {"activity.MainPreference", "instance"},
        {"sound.SoundManager", "instance"}, {"sound.AITalker", "instance"},
        {"sound.SpeechQueue", "instance"}, {"saya.DatabaseServerInterface", "instance"},
        {"saya.CommandQueue", "instance"}, {"saya.Async4Database", "dialog"},
        {"local_memory.RobotState", "instance"}, {"local_memory.DatabaseManager", "instance"},
        {"fragment.HitomiFragment", "instance"}, {"fragment.NewsListFragment", "instance"},
        {"fragment.DebugFragment", "instance"}};

    protected HttpServer saya;
    protected HttpServer speech;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startStandIns() throws Exception {
        // Runs before the servers start and before any activity exists, so the first access in a
        // test builds fresh instances.
        resetSingletons();
        SayaServer.reset();
        saya = SayaServer.start(0);
        speech = SpeechServer.start(0);
        System.setProperty("saya_host", "http://127.0.0.1:" + saya.getAddress().getPort());
        System.setProperty("saya_test_host", "http://127.0.0.1:" + saya.getAddress().getPort());
        // Same path as AiTalkTextToSpeech's default URL with only the host and port replaced, so
        // speech requests reach SpeechServer.
        System.setProperty("aitalk_url", "http://127.0.0.1:" + speech.getAddress().getPort() + "/aiTalk/v1/textToSpeech");
    }

    /** As in a new process: the app's static fields are empty again. */
    protected void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName("net.f425.android.partner." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // The fields are static, so Field.set ignores the null receiver. A listed class or
            // field that no longer exists throws here and fails every test.
            field.set(null, null);
        }
        Field running = Class.forName("net.f425.android.partner.fragment.OpeningFragment").getDeclaredField("opening_running");
        running.setAccessible(true);
        // opening_running is a primitive boolean, so it is set to false; setting it to null would
        // throw.
        running.set(null, false);
    }

    @After
    public void stopStandIns() {
        if (controller != null) {
            try {
                // Runs the rest of the lifecycle so the activity's own teardown happens while the
                // stub servers are still up.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused or destroyed by the test
            }
        }
        saya.stop(0);
        speech.stop(0);
    }

    /** Starts MainActivity as the launcher does. */
    protected MainActivity start() {
        // Robolectric's setup() runs create, start, postCreate, resume and visible in turn.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds; the app's threads and the stand-ins are real. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // A 15 000 ms deadline on the wall clock, since the work being awaited runs on real
        // threads.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs queued UI work, such as results posted back from the
            // app's threads, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline; if it fails, the message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
