/*
 * Drives the parent and driver login screens through the shared logIn helper, which fills the
 * email and password fields and taps the login button. Tests check where a successful login leads
 * and what it stores or starts. They also check that a wrong password leaves the server's message
 * on the password field and starts no screen. Finally they check that an empty password is flagged
 * on the field with the progress bar left hidden.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestBase {

    private static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.txtLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void parentLogsInAndSessionIsStored() {
        Activity login = Robolectric.buildActivity(ParentLoginActivity.class).setup().get();
        logIn(login, "alice@example.com", "parent123");

        assertEquals(ParentHomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The session is kept in the default SharedPreferences: user id 1, role 1, the email and
        // the first name.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals(1, prefs.getInt("userId", 0));
        assertEquals(1, prefs.getInt("role", 0));
        assertEquals("alice@example.com", prefs.getString("email", null));
        assertEquals("Alice", prefs.getString("firstname", null));
    }

    @Test
    public void driverLogsInAndRegistersForPushMessages() {
        Activity login = Robolectric.buildActivity(DriverLoginActivity.class).setup().get();
        logIn(login, "dan@example.com", "driver123");

        assertEquals(DriverHomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(login).getInt("role", 0));
        // A driver login also starts a service whose stringIdentifier is "driver_" followed by the
        // user id, here driver_3 for user 3.
        assertEquals("driver_3", shadowOf(login.getApplication()).getNextStartedService().getStringExtra("stringIdentifier"));
    }

    @Test
    public void wrongPasswordShowsServersMessageAndStays() {
        Activity login = Robolectric.buildActivity(ParentLoginActivity.class).setup().get();
        logIn(login, "alice@example.com", "wrong");

        EditText password = login.findViewById(R.id.txtLoginPassword);
        // The error only appears after the server answers, so the test polls until it is set.
        waitFor(() -> password.getError() != null);
        assertEquals("Invalid email or password", password.getError().toString());
        // Reads the shadow directly because here the expected result is that no activity was
        // started at all.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRequiredAndNothingIsSent() {
        Activity login = Robolectric.buildActivity(ParentLoginActivity.class).setup().get();
        logIn(login, "alice@example.com", "");

        assertEquals(login.getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.txtLoginPassword)).getError().toString());
        // The empty field is caught before the progress bar is ever shown.
        assertEquals(android.view.View.GONE, login.findViewById(R.id.layoutProgressBar).getVisibility());
    }
}
