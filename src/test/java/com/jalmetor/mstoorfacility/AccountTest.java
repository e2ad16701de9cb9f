/*
 * Robolectric tests of the Account screen against the stub server that AppTestCase starts. Each
 * test signs in, opens Account from the main menu, then checks the shown details, the
 * change-password checks and reply, signing out, and what happens when the screen is left or the
 * phone turned while a request is held.
 */
package com.jalmetor.mstoorfacility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmetor.mstoorfacility.Fragments.Account;
import com.jalmetor.mstoorfacility.Fragments.ChangePassword;
import com.jalmetor.mstoorfacility.Fragments.PopupPrompt;
import com.jalmetor.mstoorfacility.Utils.SPM;

import org.junit.Test;

public class AccountTest extends AppTestCase {

    /**
     * Waits until both the scroll view is visible and the id field is non-empty, meaning the
     * details reply has been shown.
     */
    private Account openAccount(MainActivity main) throws InterruptedException {
        menu(main.getWindow().getDecorView(), R.id.account);
        Account account = top(main);
        waitUntil(() -> account.requireView().findViewById(R.id.scrollView).getVisibility() == View.VISIBLE
                && ((TextView) account.requireView().findViewById(R.id.jalmetorId)).length() > 0);
        return account;
    }

    @Test
    public void accountShowsTheLocationDetailsInTheLanguage() throws Exception {
        // Signing in with "ar" makes the screen show the Arabic name; the other fields are the
        // stub server's values for ID.
        View root = openAccount(signIn("ar")).requireView();
        assertEquals(ID, text(root, R.id.jalmetorId));
        assertEquals("مقهى ركن النخيل", text(root, R.id.name));
        assertEquals("+966500000000", text(root, R.id.phoneNumber));
        assertEquals("palm.corner@example.com", text(root, R.id.emailAddress));
        assertEquals("2030-12-31", text(root, R.id.expirationDate));
    }

    @Test
    public void leavingWhileTheDetailsLoadDropsTheirLoadAndReply() throws Exception {
        MainActivity main = signIn("en");
        // leaveWhileLoading opens Account twice and backs out each time with requests held, then
        // drops them; a late reply or delayed load that touched the closed screen would throw
        // while settling.
        leaveWhileLoading(main, () -> menu(main.getWindow().getDecorView(), R.id.account));
        // After both back presses, no fragment is left on top of the home page.
        assertNull(top(main));
    }

    @Test
    public void changePasswordChecksItsFieldsThenChangesIt() throws Exception {
        MainActivity main = signIn("en");
        menu(openAccount(main).requireView(), R.id.changePassword);
        View root = ((ChangePassword) top(main)).requireView();
        EditText current = root.findViewById(R.id.currentPassword);
        EditText confirm = root.findViewById(R.id.confirmNewPassword);

        // With every field empty, the first error appears on the current-password field.
        click(root, R.id.proceed);
        assertEquals(main.getString(R.string.empty_current_password), current.getError().toString());
        type(root, R.id.currentPassword, "not-the-password");
        type(root, R.id.newPassword, "fresh-pass-1");
        type(root, R.id.confirmNewPassword, "fresh-pass-2");
        // Entering different new and confirm passwords puts the mismatch error on the confirm
        // field.
        click(root, R.id.proceed);
        assertEquals(main.getString(R.string.password_not_matching), confirm.getError().toString());

        type(root, R.id.confirmNewPassword, "fresh-pass-1");
        click(root, R.id.proceed);
        // A matching pair with a wrong current password reaches the server, and its reply puts
        // wrong_password on the current field.
        waitUntil(() -> current.getError() != null && current.getError().toString().equals(main.getString(R.string.wrong_password)));

        type(root, R.id.currentPassword, PASSWORD);
        // With the real password, the change succeeds and a prompt shows the success text;
        // cancelling it returns to Account.
        click(root, R.id.proceed);
        waitUntil(() -> top(main) instanceof PopupPrompt);
        assertEquals(main.getString(R.string.password_changed_successfully), text(((PopupPrompt) top(main)).requireView(), R.id.text));
        click(((PopupPrompt) top(main)).requireView(), R.id.cancelButton);
        waitUntil(() -> top(main) instanceof Account);
    }

    @Test
    public void turningThePhoneWhileThePasswordIsSentDropsTheReply() throws Exception {
        MainActivity main = signIn("en");
        menu(openAccount(main).requireView(), R.id.changePassword);
        View root = ((ChangePassword) top(main)).requireView();
        type(root, R.id.currentPassword, PASSWORD);
        type(root, R.id.newPassword, "fresh-pass-1");
        type(root, R.id.confirmNewPassword, "fresh-pass-1");
        // sendThenTurn taps proceed while the request is held, turns the phone, then drops the
        // call; its failure must not crash the rebuilt activity.
        MainActivity turned = sendThenTurn(root);
        // The rebuilt activity still holds ChangePassword among its fragments.
        assertTrue(turned.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ChangePassword));
    }

    @Test
    public void signOutAsksThenClearsTheUserAndOpensSignIn() throws Exception {
        MainActivity main = signIn("en");
        menu(openAccount(main).requireView(), R.id.signOut);
        PopupPrompt prompt = top(main);
        assertEquals(main.getString(R.string.sign_out_message), text(prompt.requireView(), R.id.text));
        // Confirming the prompt finishes MainActivity, leaves SPM signed out with an empty token,
        // and starts LoginActivity next.
        click(prompt.requireView(), R.id.continueButton);
        waitUntil(main::isFinishing);
        assertFalse(SPM.getInstance(app).isLogin());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SPM.getInstance(app).getUser().getToken().isEmpty());
    }
}
