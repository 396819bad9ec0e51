/*
 * Drives the debug panel end to end. Once the app is ready, the phrase "sayausers taro;" must put
 * a DebugFragment in debug_window and make it visible. Its two buttons must each cause one request
 * to the Saya stub. Typed commands must then produce set utterances and a new stored id. The final
 * command must close the panel.
 */
package net.f425.android.partner;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.fragment.DebugFragment;

import org.junit.Test;

import stubs.SayaServer;

public class DebugTest extends AppTest {

    @Test
    public void debugPhraseOpensThePanelThatRunsCommands() {
        MainActivity activity = start();
        NewsTest.ready(this, activity);
        NewsTest.say(this, activity, "sayausers taro;", "あれ、たろうさん、どうしたの？");
        View window = activity.findViewById(R.id.debug_window);
        // Both conditions must hold: the container is visible and the fragment is attached to it.
        waitFor("the debug panel", () -> window.getVisibility() == View.VISIBLE
                && activity.getSupportFragmentManager().findFragmentById(R.id.debug_window) instanceof DebugFragment);
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.debug_window).getView();

        panel.findViewById(R.id.debug_button1).performClick();
        // Each button is checked by exactly one request arriving at its endpoint before the next
        // click.
        waitFor("the news list", () -> SayaServer.received("NewsTab.php").size() == 1);
        panel.findViewById(R.id.debug_button2).performClick();
        waitFor("the test endpoint", () -> SayaServer.received("/test/CommuTest.php").size() == 1);

        TextView saya = activity.findViewById(R.id.saya_utterance);
        // Each row holds a typed command and the utterance it must show; null marks a command
        // checked through the stored id instead. The two "get id" rows bracket "reset id", so the
        // id must go from 00000000000000 to 00000000000002.
        String[][] commands = {{"say やっほー", "やっほー"}, {"taro", "この端末のユーザをたろうさんに設定したよ"},
            {"get id", "今のIDは00000000000000だよ"}, {"reset id", null}, {"get id", "今のIDは00000000000002だよ"},
            {"hello", "そのコマンドはわからないよ"}, {"end", "じゃあね、たろうさん"}};
        for (String[] command : commands) {
            ((EditText) panel.findViewById(R.id.edit_text)).setText(command[0]);
            panel.findViewById(R.id.send_button).performClick();
            if (command[1] == null) {
                // Completion of "reset id" is detected through the id stored in the hitomi_info
                // preferences rather than through the displayed text.
                waitFor("a new id", () -> "00000000000002".equals(
                        activity.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE).getString("id", null)));
            } else {
                waitFor(command[1], () -> saya.getText().toString().equals(command[1]));
            }
        }
        // "end" runs last, so afterwards the fragment must be removed and the container set to
        // GONE.
        waitFor("the panel closed", () -> window.getVisibility() == View.GONE
                && activity.getSupportFragmentManager().findFragmentById(R.id.debug_window) == null);
    }
}
