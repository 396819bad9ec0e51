/*
 * Stops or misroutes the stub server and checks three things: the app shows its network error
 * dialog, retrying reaches the server once it is back, and backing out drops the failed request.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import net.f425.android.partner.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.SayaServer;

public class NetworkErrorTest extends AppTest {

    /**
     * Scans every dialog shown so far for one still showing whose title is the network error text.
     * Returns null when none matches.
     */
    private AlertDialog errorDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && "ネットワークエラー".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Polls until errorDialog finds the dialog, then looks it up again to return it.
     */
    private AlertDialog shownError() {
        waitFor("the network error dialog", () -> errorDialog() != null);
        return errorDialog();
    }

    /** Taps a button; its listener runs from the main looper, as the dialog is dismissed. */
    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        waitFor("the dialog gone", () -> !dialog.isShowing());
    }

    @Test
    public void unreachableServerShowsRetryAndBack() throws Exception {
        // The port is kept so the server can be started again on the same address the app already
        // uses.
        int port = saya.getAddress().getPort();
        saya.stop(0);
        MainActivity activity = start();
        AlertDialog dialog = shownError();
        saya = SayaServer.start(port);
        answer(dialog, DialogInterface.BUTTON_POSITIVE); // リトライ: the id request goes through now
        waitFor("an id", () -> activity.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE).getString("id", null) != null);
        TextView opening = activity.findViewById(R.id.opening);
        waitFor("the opening story", () -> opening.getText().length() > 0);

        saya.stop(0);
        activity.findViewById(R.id.setting).performClick();
        answer(shownError(), DialogInterface.BUTTON_NEGATIVE); // 戻る: the info request is dropped
        saya = SayaServer.start(port);
        opening.performClick();
        waitFor("the greeting asked", () -> SayaServer.received("SAYA_JSON2.php").stream().anyMatch(f -> "SS".equals(f.get("command"))));
        // No GetUserInfo.php request may arrive at all: the failed one was dropped, and it was not
        // sent again after the restart.
        assertTrue(SayaServer.received("GetUserInfo.php").isEmpty());
    }

    @Test
    public void errorStatusShowsTheDialog() {
        System.setProperty("saya_host", System.getProperty("saya_host") + "/gone"); // every path answers 404
        start();
        shownError();
    }
}
