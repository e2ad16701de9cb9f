/*
 * Tests the logs screen: paging through its rows until the footer, the empty state, and leaving
 * while it loads. The paging test first makes real state changes through HomeTest.toggle, then
 * reads them back newest first.
 */
package com.jalmetor.mstoorfacility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmetor.mstoorfacility.Fragments.Logs;
import com.jalmetor.mstoorfacility.Utils.ListItem;

import org.junit.Test;

public class LogsTest extends AppTestCase {

    @Test
    public void logsPageUntilTheFooter() throws Exception {
        MainActivity main = signIn("en");
        // Twelve state changes make twelve log rows: closed, open, closed, ...
        for (int i = 0; i < 12; i++) {
            // Each toggle flips the open switch; starting from open, the twelfth leaves it open
            // again.
            HomeTest.toggle(main, R.id.switchOpen, true);
            // Waits for the interim updating text to go before the next toggle, so the requests
            // never overlap.
            waitUntil(() -> !text(main.getWindow().getDecorView(), R.id.latestUpdateOpen).equals(main.getString(R.string.updating)));
        }
        menu(main.getWindow().getDecorView(), R.id.logs);
        Logs logs = top(main);
        RecyclerView recycler = logs.requireView().findViewById(R.id.recycler);
        // Eleven rows: ten logs and a more row at index 10.
        waitUntil(() -> recycler.getAdapter().getItemCount() == 11);
        assertEquals(ListItem.item_more, recycler.getAdapter().getItemViewType(10));

        row(recycler, 10).performClick();
        // The second page adds the remaining two logs, giving twelve logs plus a more row at index
        // 12.
        waitUntil(() -> recycler.getAdapter().getItemCount() == 13);
        assertEquals(ListItem.item_more, recycler.getAdapter().getItemViewType(12));
        row(recycler, 12).performClick();
        // A third request finds nothing more, so the last row becomes a footer and the count stays
        // at thirteen.
        waitUntil(() -> recycler.getAdapter().getItemViewType(recycler.getAdapter().getItemCount() - 1) == ListItem.item_footer);
        assertEquals(13, recycler.getAdapter().getItemCount());

        // Newest first: the last change (open) leads, and the states alternate down to the first.
        for (int i = 0; i < 12; i++) {
            // Even indexes are open and odd ones closed: row 0 is the twelfth change, which
            // reopened the location.
            assertEquals(main.getString(i % 2 == 0 ? R.string.open : R.string.closed), text(row(recycler, i), R.id.state));
        }
    }

    @Test
    public void noLogsShowTheNoResultsPanel() throws Exception {
        MainActivity main = signIn("en");
        menu(main.getWindow().getDecorView(), R.id.logs);
        Logs logs = top(main);
        // With no state changes, the logs screen shows the no-results panel and hides the list.
        waitUntil(() -> logs.requireView().findViewById(R.id.relativeNoResults).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, logs.requireView().findViewById(R.id.recycler).getVisibility());
    }

    @Test
    public void leavingWhileTheLogsLoadDropsTheirLoadAndReply() throws Exception {
        MainActivity main = signIn("en");
        leaveWhileLoading(main, () -> menu(main.getWindow().getDecorView(), R.id.logs));
        assertNull(top(main));
    }
}
