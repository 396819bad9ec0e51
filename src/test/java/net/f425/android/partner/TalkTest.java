/*
 * Drives one typed exchange. The opening story is tapped once its text shows, which reveals the
 * send field; a line typed there is shown as the user's utterance, sent to SAYA_JSON2.php and
 * answered with a reply quoting it, after which the send field shows again.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.f425.android.partner.activity.MainActivity;

import org.junit.Test;

import stubs.SayaServer;

public class TalkTest extends AppTest {

    @Test
    public void typedLineIsShownSentAndAnswered() {
        MainActivity activity = start();
        TextView opening = activity.findViewById(R.id.opening);
        waitFor("the opening story", () -> opening.getText().length() > 0);
        opening.performClick();
        View send_items = activity.findViewById(R.id.send_items);
        waitFor("the send field", () -> send_items.getVisibility() == View.VISIBLE);

        ((EditText) activity.findViewById(R.id.edit_text)).setText("こんにちは");
        activity.findViewById(R.id.send_button).performClick();

        TextView mine = activity.findViewById(R.id.my_utterance);
        waitFor("my line", () -> mine.getText().toString().equals("こんにちは"));
        TextView saya = activity.findViewById(R.id.saya_utterance);
        waitFor("the reply", () -> saya.getText().toString().contains("「こんにちは」なんだね"));
        // The typed line is expected in the third SAYA_JSON2.php form, so exactly two forms must
        // reach that script before it.
        assertEquals("こんにちは", SayaServer.received("SAYA_JSON2.php").get(2).get("input"));
        waitFor("listening again", () -> send_items.getVisibility() == View.VISIBLE);
    }
}
