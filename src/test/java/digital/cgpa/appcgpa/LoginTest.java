/*
 * Drives the login flow through Robolectric, with freshBackend called before every test. signIn
 * fills the username and password fields of a newly set-up LoginActivity and clicks the login
 * button. signInAndFollow returns the intent that screen started next. Tests then open the started
 * screen themselves, so both the intent and the activity built from it are checked: the dashboard
 * greeting, the forced password change and the remembered username.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        freshBackend();
    }

    /**
     * Returns the login screen itself, not what it starts, so tests can read its fields, error
     * texts and toasts. Both fields are set before the click, so the login handler reads exactly
     * these values.
     */
    static LoginActivity signIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Signs in and opens the screen the login starts. */
    static Intent signInAndFollow(String username, String password) {
        return nextStarted(signIn(username, password));
    }

    /**
     * Checks the intent's target first, then builds the dashboard from it. The name is waited for
     * because it arrives after the screen opens. Only the greeting's prefix "Good " is fixed by
     * the test.
     */
    private void assertGreets(Intent toDashboard, String name) {
        assertEquals(DashboardActivity.class.getName(), toDashboard.getComponent().getClassName());
        DashboardActivity dashboard = open(DashboardActivity.class, toDashboard);
        waitForText(dashboard, R.id.username_text, name);
        assertTrue(text(dashboard.getWindow().getDecorView(), R.id.greeting_text).startsWith("Good "));
    }

    @Test
    public void goodCredentialsOpenTheDashboardGreetingTheStudent() {
        Intent next = signInAndFollow("asha", "Asha@2024");
        // The uid extra passed to the dashboard is the account's id, 1001 for asha.
        assertEquals("1001", next.getStringExtra("uid"));
        assertGreets(next, "Asha Verma");
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndOpensNothing() {
        // After the click the field reads asha@campus-portal.example, so a username ending in @ is
        // completed with that domain. The test then waits for the server's error toast and checks
        // that no screen started and the login stays open.
        LoginActivity login = signIn("asha@", "wrong");
        assertEquals("asha@campus-portal.example",
                ((EditText) login.findViewById(R.id.usernameEditText)).getText().toString());
        waitFor(() -> ShadowToast.showedToast("Invalid username or password"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        // Empty fields produce both error texts while the button stays enabled, so the user can
        // correct them and retry at once.
        LoginActivity login = signIn("", "");
        assertEquals("Username is required", text(login.getWindow().getDecorView(), R.id.usernameErrorText));
        assertEquals("Password is required", text(login.getWindow().getDecorView(), R.id.passwordErrorText));
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void aForcedPasswordChangeLeadsToTheDashboardAndTheNewPasswordWorks() {
        // meera's first password leads to ChangePasswordActivity instead of the dashboard. After
        // the change, that screen starts the dashboard itself. A later sign-in with the new
        // password goes straight to the dashboard.
        Intent next = signInAndFollow("meera", "Welcome1");
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        ChangePasswordActivity change = open(ChangePasswordActivity.class, next);
        ((EditText) change.findViewById(R.id.newPasswordEditText)).setText("Sunrise#42");
        ((EditText) change.findViewById(R.id.confirmPasswordEditText)).setText("Sunrise#42");
        change.findViewById(R.id.changePasswordButton).performClick();
        assertGreets(nextStarted(change), "Meera Nair");

        assertGreets(signInAndFollow("meera", "Sunrise#42"), "Meera Nair");
    }

    @Test
    public void theNewPasswordIsSentOnlyWhenEveryCriterionHolds() {
        // Builds the change screen directly with uid 1003, so the password rules are checked
        // without going through a login.
        Intent intent = new Intent().putExtra("uid", "1003");
        ChangePasswordActivity change = open(ChangePasswordActivity.class,
                intent.setClassName("digital.cgpa.appcgpa", ChangePasswordActivity.class.getName()));
        EditText password = change.findViewById(R.id.newPasswordEditText);
        EditText confirm = change.findViewById(R.id.confirmPasswordEditText);
        // Each password breaks exactly one rule. For example, "Ab1!" has upper, lower, digit and
        // special characters but only four characters in all. Password and confirm are set equal,
        // so only that rule can keep the button off.
        String[][] failing = {
                {"Ab1!", "lengthCriteria"}, {"sunrise#42", "uppercaseCriteria"}, {"SUNRISE#42", "lowercaseCriteria"},
                {"Sunrise#xy", "digitCriteria"}, {"Sunrise42x", "specialCharCriteria"}};
        for (String[] row : failing) {
            password.setText(row[0]);
            confirm.setText(row[0]);
            assertFalse(row[0], change.findViewById(R.id.changePasswordButton).isEnabled());
        }
        // A valid password with a mismatched confirm still leaves the button disabled and marks
        // matchCriteria with ✗. Correcting the confirm is the only change made before the button
        // enables.
        password.setText("Sunrise#42");
        confirm.setText("Sunrise#43");
        assertFalse(change.findViewById(R.id.changePasswordButton).isEnabled());
        assertTrue(text(change.getWindow().getDecorView(), R.id.matchCriteria).startsWith("✗"));
        confirm.setText("Sunrise#42");
        assertTrue(change.findViewById(R.id.changePasswordButton).isEnabled());
    }

    @Test
    public void rememberMeRefillsTheUsernameOnTheNextStart() {
        // Only the successful sign-in matters here. A new LoginActivity then refills the username
        // saved by that login.
        signInAndFollow("asha", "Asha@2024");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("asha", ((EditText) again.findViewById(R.id.usernameEditText)).getText().toString());
    }
}
