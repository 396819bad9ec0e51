/*
 * Checks a first and a later start of MainActivity. The first start builds a two-page pager,
 * attaches the Hitomi, news-list and opening fragments, and shows the ad text; one NewAccount.php
 * request then yields an id that is saved under "id" in the "hitomi_info" preferences. The
 * activity is then torn down, singletons are reset and it is started again, and the second start
 * must reuse that id.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.fragment.HitomiFragment;
import net.f425.android.partner.fragment.NewsListFragment;
import net.f425.android.partner.fragment.OpeningFragment;

import org.junit.Test;

import stubs.SayaServer;

public class StartTest extends AppTest {

    /**
     * Walks the fragments the support fragment manager holds and returns true at the first one
     * that is an instance of type, so a duplicate fragment changes nothing.
     */
    private boolean has(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsPagerAndOpeningAndGetsAnId() throws Exception {
        MainActivity activity = start();

        ViewPager pager = activity.findViewById(R.id.main_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(has(activity, HitomiFragment.class));
        assertTrue(has(activity, NewsListFragment.class));
        assertTrue(has(activity, OpeningFragment.class));
        assertEquals("AD", ((TextView) activity.findViewById(R.id.adView)).getText().toString());

        // The id arrives asynchronously, so the preference is awaited before anything is read, and
        // exactly one NewAccount.php form must have produced it.
        waitFor("an id", () -> activity.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE).getString("id", null) != null);
        assertNotNull(activity.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE).getString("id", null));
        assertEquals(1, SayaServer.received("NewAccount.php").size());
        String id = activity.getSharedPreferences("hitomi_info", Context.MODE_PRIVATE).getString("id", null);

        // A later start reuses the stored id and asks for none.
        controller.pause();
        // Idling the main looper runs what onPause posted before stop and destroy, and
        // resetSingletons keeps the second start() from reusing the first run's singletons.
        shadowOf(Looper.getMainLooper()).idle();
        controller.stop().destroy();
        resetSingletons();
        MainActivity again = start();
        TextView opening = again.findViewById(R.id.opening);
        waitFor("the opening story", () -> opening.getText().length() > 0);
        assertEquals(1, SayaServer.received("NewAccount.php").size());
        List<Map<String, String>> level = SayaServer.received("UserLevel.php");
        // The latest UserLevel.php form belongs to the second start and must carry the stored id;
        // the NewAccount.php count above staying at 1 shows no new id was requested.
        assertEquals(id, level.get(level.size() - 1).get("id"));
    }
}
