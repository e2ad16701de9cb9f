/*
 * Exercises the signed-in home screen against the stub merchant server held in the inherited
 * server field. It covers the location summary, the open and available switches with their
 * confirming prompt, recreation of the activity, a failed load with its retry panel, and a session
 * the server no longer accepts. Results land after the call that starts them, so the tests poll
 * view state with waitUntil rather than asserting at once. One test stops the server and assigns a
 * freshly started one back to the shared field. The static toggle helper is also used by the logs
 * tests.
 */
package com.jalmetor.mstoorfacility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.jalmetor.mstoorfacility.Fragments.PopupPrompt;
import com.jalmetor.mstoorfacility.Pojos.User;
import com.jalmetor.mstoorfacility.Utils.LocaleHelper;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.time.LocalDate;

import merchant.MerchantServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestCase {

    /**
     * Searches the whole window through the decor view, so ids in the activity layout and in any
     * fragment shown over it are both found.
     */
    private static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    @Test
    public void homeShowsTheLocationSummary() throws Exception {
        MainActivity main = signIn("en");
        // The summary only carries this name after the location has loaded from the stub server,
        // so signIn must return an activity whose first load has finished.
        assertEquals("Palm Corner Cafe", text(main, R.id.name));
        assertTrue(((SwitchCompat) main.findViewById(R.id.switchOpen)).isChecked());
        assertTrue(((SwitchCompat) main.findViewById(R.id.switchAvailable)).isChecked());
        assertEquals(main.getString(R.string.open), text(main, R.id.stateOpen));
        assertEquals(main.getString(R.string.available), text(main, R.id.stateAvailable));
        // Each label is the last-update string plus the time and date of that change in
        // parentheses, as the server reported them; the open and available switches keep separate
        // timestamps.
        assertEquals(main.getString(R.string.last_update) + " (08:30, 2024-05-01)", text(main, R.id.latestUpdateOpen));
        assertEquals(main.getString(R.string.last_update) + " (08:35, 2024-05-01)", text(main, R.id.latestUpdateAvailable));
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeManageItems).getVisibility());
        // The shimmer placeholder is hidden once data has arrived; it still showing would mean the
        // page never left its loading state.
        assertEquals(View.GONE, main.findViewById(R.id.shimmerLayout).getVisibility());

        // Turning the phone loads the summary again and asks nothing.
        MainActivity turned = mainController.recreate().get();
        // Recreation starts a fresh load, so the page only becomes visible again once the new
        // reply is in.
        waitUntil(() -> turned.findViewById(R.id.linearPage).getVisibility() == View.VISIBLE);
        // top returns null here because no prompt or other fragment is stacked over the page after
        // recreation.
        assertNull(top(turned));
        assertTrue(((SwitchCompat) turned.findViewById(R.id.switchOpen)).isChecked());
    }

    /**
     * Toggles a switch and answers its prompt: continue when allow, else cancel.
     */
    static void toggle(MainActivity main, int switchId, boolean allow) {
        // Clicking the switch does not change state by itself; it opens a PopupPrompt, which must
        // be answered before anything is sent.
        click(main.getWindow().getDecorView(), switchId);
        PopupPrompt prompt = top(main);
        click(prompt.requireView(), allow ? R.id.continueButton : R.id.cancelButton);
    }

    @Test
    public void closingAsksThenUpdatesTheServerAndHidesAvailability() throws Exception {
        MainActivity main = signIn("en");
        toggle(main, R.id.switchOpen, true);
        // Only the prefix is matched because the time part cannot be known in advance; any label
        // with this prefix means the reply has replaced the interim text.
        String update = main.getString(R.string.last_update) + " (";
        waitUntil(() -> text(main, R.id.latestUpdateOpen).startsWith(update));

        // LocalDate.toString gives the ISO form year-month-day, the same form the label uses, so
        // the new timestamp must be from today.
        assertTrue(text(main, R.id.latestUpdateOpen).endsWith(LocalDate.now() + ")"));
        assertFalse(((SwitchCompat) main.findViewById(R.id.switchOpen)).isChecked());
        assertEquals(main.getString(R.string.closed), text(main, R.id.stateOpen));
        // When the location is closed, the availability switch is hidden entirely rather than
        // shown as off.
        assertEquals(View.GONE, main.findViewById(R.id.switchAvailable).getVisibility());
        // The server keeps the new state: a new home screen shows it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> again.findViewById(R.id.linearPage).getVisibility() == View.VISIBLE);
        assertFalse(((SwitchCompat) again.findViewById(R.id.switchOpen)).isChecked());
    }

    @Test
    public void makingUnavailableAsksThenUpdates() throws Exception {
        MainActivity main = signIn("en");
        toggle(main, R.id.switchAvailable, true);
        waitUntil(() -> text(main, R.id.latestUpdateAvailable).endsWith(LocalDate.now() + ")"));
        assertEquals(main.getString(R.string.unavailable), text(main, R.id.stateAvailable));
        // Changing availability leaves the open state untouched.
        assertEquals(main.getString(R.string.open), text(main, R.id.stateOpen));
    }

    @Test
    public void cancelPutsTheSwitchBackAndSendsNothing() throws Exception {
        MainActivity main = signIn("en");
        // The label text is captured first, so an unchanged label afterwards proves no update
        // reply was applied.
        String before = text(main, R.id.latestUpdateOpen);
        toggle(main, R.id.switchOpen, false);
        assertTrue(((SwitchCompat) main.findViewById(R.id.switchOpen)).isChecked());
        assertEquals(before, text(main, R.id.latestUpdateOpen));
        assertEquals(main.getString(R.string.open), text(main, R.id.stateOpen));
        // Cancelling dismisses the prompt, leaving nothing on top of the page.
        assertNull(top(main));

        // Turning the phone while asked drops the question, which has no one left to answer it.
        click(main.getWindow().getDecorView(), R.id.switchOpen);
        MainActivity turned = mainController.recreate().get();
        waitUntil(() -> turned.findViewById(R.id.linearPage).getVisibility() == View.VISIBLE);
        assertNull(top(turned));
        // The unanswered toggle is not applied, so the switch keeps the server's open state.
        assertTrue(((SwitchCompat) turned.findViewById(R.id.switchOpen)).isChecked());
    }

    @Test
    public void failedLoadShowsTheRetryPanelAndRetryLoads() throws Exception {
        LocaleHelper.setLocale(app, "en");
        // A stored user makes MainActivity load the home page instead of sending the user to sign
        // in; with the server stopped, that load can only fail.
        SPM.getInstance(app).loginUser(new User("", "any"));
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.relativeConnection).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.linearPage).getVisibility());
        // The failure is reported twice: by the retry panel and by this toast.
        assertEquals(main.getString(R.string.failed_connection), ShadowToast.getTextOfLatestToast());

        // The new instance goes back into the shared field so the rest of the test talks to a
        // running server.
        server = MerchantServer.start();
        // A restarted server knows no session, so the test signs in again before retrying; the
        // returned activity is ignored and the retry runs on the first one.
        signIn("en");
        // The retry panel is itself the retry button.
        click(main.getWindow().getDecorView(), R.id.relativeConnection);
        waitUntil(() -> text(main, R.id.name).equals("Palm Corner Cafe"));
        assertEquals(View.GONE, main.findViewById(R.id.relativeConnection).getVisibility());
    }

    @Test
    public void sessionEndedOnTheServerSignsOut() throws Exception {
        LocaleHelper.setLocale(app, "en");
        // The load is made with this stored user, and the test expects the server's answer to end
        // the session.
        SPM.getInstance(app).loginUser(new User("", "ended-session"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until the stored login is cleared, which happens only after the server's reply has
        // been handled.
        waitUntil(() -> !SPM.getInstance(app).isLogin());
        Intent next = shadowOf(main).getNextStartedActivity();
        // After signing out the app starts LoginActivity; getNextStartedActivity reports the
        // intent the shadow recorded.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
