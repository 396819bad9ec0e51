/*
 * Drives MainActivity's main page against the stubs. It checks the level request, sent with the
 * stored id on each resume, and the update prompt shown when a newer version is reported. It also
 * checks the opening story and how a tap ends it, and the share chooser opened by the star button.
 * talks() returns the requests recorded at SAYA_JSON2.php, whose command field names the step
 * asked for.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.f425.android.partner.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SayaServer;

/** Level, version check, opening story and share, on Hitomi's page. */
public class HitomiPageTest extends AppTest {

    private List<Map<String, String>> talks() {
        return SayaServer.received("SAYA_JSON2.php");
    }

    private void waitForStory(MainActivity main) {
        TextView opening = main.findViewById(R.id.opening);
        // Non-empty story text is taken as the sign that startup has reached the opening.
        waitFor("the opening story", () -> opening.getText().length() > 0);
    }

    @Test
    public void eachResumeAsksTheLevelAndShowsIt() {
        MainActivity main = start();
        waitForStory(main);
        TextView level = main.findViewById(R.id.level);
        waitFor("the level", () -> level.getText().toString().equals("♥1"));
        String id = main.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE).getString("id", null);
        // The level request must carry the same id that the app stored in the hitomi_info
        // preferences.
        assertEquals(id, SayaServer.received("UserLevel.php").get(0).get("id"));

        // Pausing and resuming must trigger a second UserLevel request with the same id.
        controller.pause().resume();
        waitFor("the level asked again", () -> SayaServer.received("UserLevel.php").size() == 2);
        assertEquals(id, SayaServer.received("UserLevel.php").get(1).get("id"));
    }

    @Test
    public void newVersionOffersTheStoreAndCloseGoesOn() {
        // Sets saya_newest_version to 9.0.0, above the 2.0.0 the app reports, so the prompt must
        // appear. The property is cleared in finally so no other test sees a newer version.
        System.setProperty("saya_newest_version", "9.0.0");
        try {
            MainActivity main = start();
            // ProgressDialog is a subclass of AlertDialog, so a loading dialog is excluded to be
            // sure this is the update prompt.
            waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            assertEquals("2.0.0", SayaServer.received("version.php").get(0).get("version"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

            // The positive button must open the market: link, and talks() must stay empty, meaning
            // no conversation started.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals("market://details?id=net.f425.android.partner", store.getDataString());
            assertTrue(talks().isEmpty());

            // Back without updating: the next check shows the dialog again.
            controller.pause().resume();
            // Compared with the first dialog so the wait only ends on a newly shown prompt.
            waitFor("the update dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            // The negative button dismisses the prompt, and startup must go on to the story, whose
            // first talk request has command STORY.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitForStory(main);
            assertEquals("STORY", talks().get(0).get("command"));
        } finally {
            System.clearProperty("saya_newest_version");
        }
    }

    @Test
    public void openingStoryShowsAndATapEndsIt() {
        MainActivity main = start();
        waitForStory(main);
        assertEquals("STORY", talks().get(0).get("command"));
        TextView opening = main.findViewById(R.id.opening);
        String text = opening.getText().toString();
        // Only the start and end of the story are checked, so the wording in between can vary.
        assertTrue(text, text.startsWith("ここはネットの海の奥深く。\n\nわたしは") && text.endsWith("教えてね。\n\n"));

        opening.performClick();
        // A tap must send a second talk request and remove the opening view entirely, so
        // findViewById returns null.
        waitFor("SS and the layer gone", () -> talks().size() == 2 && main.findViewById(R.id.opening) == null);
        assertEquals("SS", talks().get(1).get("command"));
    }

    @Test
    public void starSharesBothStoreLinks() {
        MainActivity main = start();
        main.findViewById(R.id.fav).performClick();
        // The share goes through a chooser, and the ACTION_SEND intent it wraps is read back from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=net.f425.android.partner")
                && text.contains("https://itunes.apple.com/jp/app/"));
    }
}
