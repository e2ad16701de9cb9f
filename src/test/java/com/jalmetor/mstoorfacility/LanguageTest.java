/*
 * Tests language selection: the first start sends the user to LanguageActivity, Arabic lays
 * screens out right to left, and the menu switches the language. Choosing a language ends in
 * Runtime.exit, so expectExit turns that exit into an exception inside the test JVM. assertRestart
 * then checks the restart intent that was recorded before the exit.
 */
package com.jalmetor.mstoorfacility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalmetor.mstoorfacility.Utils.AppConfigurations;
import com.jalmetor.mstoorfacility.Utils.LocaleHelper;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LanguageTest extends AppTestCase {

    @Test
    public void firstStartAsksForTheLanguageAndRestartsInTheChosenOne() {
        // With no language stored, MainActivity starts LanguageActivity instead of loading a
        // screen of its own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), next.getComponent().getClassName());

        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, next).setup().get();
        View root = language.getWindow().getDecorView();
        click(root, R.id.relativeEnglish);
        // Choosing English shows its check mark and hides the Arabic one.
        assertEquals(View.VISIBLE, root.findViewById(R.id.checkEnglish).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.checkArabic).getVisibility());
        click(root, R.id.proceed);

        // Moves the main looper five seconds ahead so that work posted with a delay after proceed
        // runs, and that work must reach the exit.
        expectExit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)));
        assertEquals("en", new AppConfigurations(app).getSelectedLanguage());
        assertRestart(shadowOf(language).getNextStartedActivity());
    }

    @Test
    public void arabicLaysOutRightToLeft() {
        LocaleHelper.setLocale(app, "ar");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        assertEquals(View.LAYOUT_DIRECTION_RTL, root.getLayoutDirection());
        String hint = ((TextView) root.findViewById(R.id.jalmetorId)).getHint().toString();
        // The hint must contain at least one character from the Unicode Arabic block; passing the
        // hint as the message shows it if the check fails.
        assertTrue(hint, hint.matches(".*[\\u0600-\\u06FF].*"));
    }

    @Test
    public void menuSwitchesTheLanguageAndRestarts() throws Exception {
        MainActivity main = signIn("en");
        // The arabic menu entry stores the language and exits in the same step.
        expectExit(() -> menu(main.getWindow().getDecorView(), R.id.arabic));
        assertEquals("ar", new AppConfigurations(app).getSelectedLanguage());
        assertRestart(shadowOf(main).getNextStartedActivity());
    }

    private void assertRestart(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be one of the set bits, so the restarted MainActivity
        // replaces the whole task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * Runs the step that ends in Runtime.exit, with the exit trapped in this JVM.
     */
    @SuppressWarnings("removal")
    private static void expectExit(Runnable step) {
        // The removal warning is suppressed because the SecurityManager API is deprecated for
        // removal; the previous manager is kept so finally can put it back.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets every other action through, including the later
            // restore of the previous manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        // fail throws an AssertionError, which the RuntimeException catch does not take, so a step
        // that never exits fails the test.
        try {
            step.run();
            fail("the app did not restart");
        } catch (RuntimeException expected) {
            // The SecurityException may arrive wrapped in other exceptions, so the cause chain is
            // followed until it is found or ends.
            Throwable cause = expected;
            while (!(cause instanceof SecurityException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("exit", cause.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
