/*
 * Checks the conversation log against the running app. One test talks once through the NewsTest
 * helpers, opens the log from its icon, reads the adapter's rows, then closes the log both by its
 * close button and by Back. The other writes rows straight into the LogOpenHelper database before
 * the app starts, and checks which rows the first start leaves.
 */
package net.f425.android.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.fragment.LogFragment;
import net.f425.android.partner.local_memory.LogOpenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LogTest extends AppTest {

    /**
     * True while any fragment held by the activity's manager is a LogFragment, so it turns false
     * once the log is removed.
     */
    private static boolean open(MainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LogFragment);
    }

    /**
     * Builds the row view at position fresh from the adapter, with no recycled view, and reads the
     * text of the TextView with that id.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void logIconShowsStoredLinesUntilClosed() {
        MainActivity activity = start();
        NewsTest.ready(this, activity);
        NewsTest.say(this, activity, "ただいま", "「ただいま」なんだね。もっと聞かせて！");

        activity.findViewById(R.id.log_switch).performClick();
        waitFor("the log", () -> open(activity));
        ListView list = activity.findViewById(R.id.log_list);
        // The last two rows are the exchange just made: row n-2 holds the user's line with an
        // empty Hitomi side, and row n-1 holds the reply. Row 0 is the oldest line.
        int n = list.getAdapter().getCount();
        assertEquals("ただいま", row(list, n - 2, R.id.my_log));
        assertEquals("", row(list, n - 2, R.id.saya_log));
        assertEquals("「ただいま」なんだね。もっと聞かせて！", row(list, n - 1, R.id.saya_log));
        assertTrue(row(list, 0, R.id.saya_log).endsWith("今日はどんな一日だった？"));
        activity.findViewById(R.id.close_button).performClick();
        waitFor("the log closed", () -> !open(activity));

        activity.findViewById(R.id.log_switch).performClick();
        waitFor("the log again", () -> open(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the log closed by Back", () -> !open(activity));
    }

    @Test
    public void firstUsePrunesOldDaysThenKeepsTheNewest999() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // DatabaseManager compares only the day of month; on the 1st every day counts as old
        int oldest_kept = (today == 1 ? 36 : today) - 2;
        SQLiteDatabase db = new LogOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> kept = new ArrayList<>();
        // Rows 0..1099 carry today's day and rows 1100..1130 carry days 1 to 31. A row is expected
        // to survive when its day is at least oldest_kept: on the 15th that is 13, so kept holds
        // 1100 + 19 = 1119 rows.
        for (int i = 0; i < 1131; i++) {
            int day = i < 1100 ? today : i - 1099; // 1100 lines of today, then one of each day 1..31
            ContentValues row = new ContentValues();
            row.put("date", String.format("Sun Mar %02d 12:00:00 JST 2026", day));
            row.put("name", i % 2 == 0 ? "mine" : "SAYA");
            row.put("speech", String.valueOf(i));
            db.insert("log", null, row);
            if (day >= oldest_kept) kept.add(String.valueOf(i));
        }
        db.close();

        start(); // the first DatabaseManager.getInstance() prunes

        List<String> left = new ArrayList<>();
        db = new LogOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.query("log", new String[] {"speech"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) left.add(c.getString(0));
        }
        db.close();
        // Only the newest 999 kept rows should remain, in _id order; with 1119 kept that is "120"
        // through "1130". On the 1st, kept is empty and Math.max keeps subList at 0..0.
        assertEquals(kept.subList(Math.max(0, kept.size() - 999), kept.size()), left);
    }
}
