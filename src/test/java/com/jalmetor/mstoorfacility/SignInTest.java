/*
 * Tests signing in: a successful sign-in stores a token and opens the home screen, while blank
 * fields and a wrong password are rejected without navigating.
 */
package com.jalmetor.mstoorfacility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmetor.mstoorfacility.Utils.LocaleHelper;
import com.jalmetor.mstoorfacility.Utils.SPM;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestCase {

    @Test
    public void signInStoresTheTokenAndOpensHome() throws Exception {
        MainActivity main = signIn("en");
        assertTrue(SPM.getInstance(app).isLogin());
        // The stored user carries a non-empty token from the server's reply.
        assertFalse(SPM.getInstance(app).getUser().getToken().isEmpty());
        assertEquals("Palm Corner Cafe", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void blankFieldsShowAnInlineErrorAndWrongPasswordAToast() throws Exception {
        LocaleHelper.setLocale(app, "en");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        EditText id = root.findViewById(R.id.jalmetorId);
        EditText password = root.findViewById(R.id.password);

        // An id of spaces counts as empty and gets an inline error before anything is sent.
        type(root, R.id.jalmetorId, "  ");
        click(root, R.id.proceed);
        assertEquals(login.getString(R.string.dont_leave_this_field_empty), id.getError().toString());

        type(root, R.id.jalmetorId, "palm.corner@example.com");
        click(root, R.id.proceed);
        assertEquals(login.getString(R.string.dont_leave_this_field_empty), password.getError().toString());
        // Validation stops locally, so no toast has been shown yet.
        assertNull(ShadowToast.getLatestToast());

        type(root, R.id.password, "wrong");
        click(root, R.id.proceed);
        // The wrong password goes to the server, whose reply arrives later, so the test polls for
        // the toast.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.no_such_account), ShadowToast.getTextOfLatestToast());
        assertFalse(SPM.getInstance(app).isLogin());
        // The rejected account stays on LoginActivity and nothing is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
