/*
 * Drives the news features through the main screen. A news reply in the talk reveals a button that
 * opens the article, and the pager's news tab lists items from the stub server and opens them,
 * logging the click. The static helpers are shared with other tests and wait through
 * AppTest.waitFor, so they must be used in order: ready before type or say, and article only after
 * something opens one.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.stream.IntStream;

import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.fragment.NewsFragment;

import org.junit.Test;

import stubs.SayaServer;

public class NewsTest extends AppTest {

    /** Taps the opening story away, as the user does before talking. */
    static void ready(AppTest test, MainActivity activity) {
        TextView opening = activity.findViewById(R.id.opening);
        // Waits for text before tapping, since the story is filled in after start-up.
        test.waitFor("the opening story", () -> opening.getText().length() > 0);
        opening.performClick();
    }

    /** Types a line and sends it once the send field shows. */
    static void type(AppTest test, MainActivity activity, String line) {
        View send_items = activity.findViewById(R.id.send_items);
        // The send tap is made only once send_items is visible.
        test.waitFor("the send field", () -> send_items.getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.edit_text)).setText(line);
        activity.findViewById(R.id.send_button).performClick();
    }

    /** Types a line and waits until the given line of Hitomi's is shown. */
    static void say(AppTest test, MainActivity activity, String line, String reply) {
        type(test, activity, line);
        TextView saya = activity.findViewById(R.id.saya_utterance);
        // Compares the whole text, so a reply that merely contains the expected line keeps waiting
        // until waitFor gives up.
        test.waitFor(reply, () -> saya.getText().toString().equals(reply));
    }

    /** Waits for the article view and returns the url its WebView loaded. */
    static String article(AppTest test, MainActivity activity) {
        // The article counts as open only once the container holds a NewsFragment. Its WebView's
        // last loaded url is read from the Robolectric shadow.
        test.waitFor("the article view", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsFragment);
        WebView view = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.news_view);
        return shadowOf(view).getLastLoadedUrl();
    }

    static boolean closed(MainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof NewsFragment);
    }

    @Test
    public void newsReplyShowsButtonThatOpensTheArticle() {
        MainActivity activity = start();
        ready(this, activity);
        View more_news = activity.findViewById(R.id.more_news);
        // The article url points at the stub server's own port, so it matches whatever port
        // AppTest gave it.
        String url = "http://127.0.0.1:" + saya.getAddress().getPort() + "/news/article/1.html";

        say(this, activity, "サッカー見た", "週末の試合で地元チームが逆転勝ち、というニュースがあります");
        assertEquals(View.VISIBLE, more_news.getVisibility());
        // A plain reply hides more_news again as INVISIBLE, not GONE.
        say(this, activity, "あいうえおかきくけこ、さしすせそたちつてと、なにぬねのはひふへほ", "もっと聞かせて！");
        assertEquals(View.INVISIBLE, more_news.getVisibility());

        say(this, activity, "野球も好き", "週末の試合で地元チームが逆転勝ち、というニュースがあります");
        View send_items = activity.findViewById(R.id.send_items);
        waitFor("the line said", () -> send_items.getVisibility() == View.VISIBLE);
        more_news.performClick();
        assertEquals(url, article(this, activity));
        activity.findViewById(R.id.close_button).performClick();
        waitFor("the article closed", () -> closed(activity));

        // A question typed after the news reply opens the same article again.
        type(this, activity, "え、何それ？");
        assertEquals(url, article(this, activity));
        // after the close a tap on Hitomi listens again, and talk goes on
        activity.findViewById(R.id.close_button).performClick();
        waitFor("the article closed", () -> closed(activity));
        activity.findViewById(R.id.main_hitomi).performClick();
        say(this, activity, "ありがとう", "「ありがとう」なんだね。もっと聞かせて！");
    }

    /** Drags the pager by a share of its width and lets go, as a swipe does. */
    static void swipe(ViewPager pager, float share) {
        pager.beginFakeDrag();
        // A negative share drags the content left, toward the next page. endFakeDrag lets the
        // pager settle, so -0.7 of the width moves from page 0 to page 1.
        pager.fakeDragBy(pager.getWidth() * share);
        pager.endFakeDrag();
    }

    @Test
    public void newsTabListsItemsAndOpensThem() {
        MainActivity activity = start();
        TextView opening = activity.findViewById(R.id.opening);
        waitFor("the opening story", () -> opening.getText().length() > 0);
        ViewPager pager = activity.findViewById(R.id.main_pager);
        swipe(pager, -0.7f);
        ListView list = activity.findViewById(R.id.news_list);
        // The stub's news tab returns five items; the adapter may exist before it is filled, hence
        // both checks.
        waitFor("the news list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // Images arrive after the rows, so each row is rebuilt until every ImageView holds a
        // decoded bitmap.
        waitFor("the images", () -> IntStream.range(0, 5).allMatch(i -> ((BitmapDrawable) ((ImageView) list.getAdapter()
                .getView(i, null, list).findViewById(R.id.news_image)).getDrawable()).getBitmap() != null));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("新しい小型ロボットが家庭向けに登場", ((TextView) row.findViewById(R.id.news_title)).getText().toString());
        assertEquals("テクノ通信", ((TextView) row.findViewById(R.id.news_source)).getText().toString());
        assertEquals("テクノロジー", ((TextView) row.findViewById(R.id.news_category)).getText().toString());
        assertEquals(64, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.news_image)).getDrawable()).getBitmap().getWidth());

        swipe(pager, 0.7f);
        swipe(pager, -0.7f);
        // Going back to page 0 and over again must still land on the news list.
        assertEquals(1, pager.getCurrentItem());
        // Clicking position 1 opens article 2 and logs news_id 2 with click 1.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        assertEquals("http://127.0.0.1:" + saya.getAddress().getPort() + "/news/article/2.html", article(this, activity));
        waitFor("the news log", () -> SayaServer.received("NewsLog.php").size() == 1);
        assertEquals("2", SayaServer.received("NewsLog.php").get(0).get("news_id"));
        assertEquals("1", SayaServer.received("NewsLog.php").get(0).get("click"));
        // the second settle on page 2 asked nothing (the queue is sent in order)
        assertEquals(1, SayaServer.received("NewsTab.php").size());
        activity.findViewById(R.id.close_button).performClick();
        waitFor("the article closed", () -> closed(activity));

        activity.findViewById(R.id.update).performClick();
        // The update button asks NewsTab.php again, a second request after the first.
        waitFor("the list asked again", () -> SayaServer.received("NewsTab.php").size() == 2);
        // Position 0 opens an article too; its url is not checked here, only that Back closes it.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        article(this, activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the article closed by Back", () -> closed(activity));

        controller.recreate(); // as on a rotation: the pager restores the list page, still shown
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.main_pager)).getCurrentItem());
    }
}
