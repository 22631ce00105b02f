/*
 * Checks where the splash screen leads. screenAfterSplash builds the splash, advances the main
 * looper three seconds and returns the next started activity. A stored session leads to the parent
 * or driver home by role. A splash destroyed before its delay starts nothing. A stopped backend
 * leads to HomeActivity even with a session.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestBase {

    private Intent screenAfterSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Three seconds of looper time runs every task the splash posted for up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return nextStartedActivity();
    }

    @Test
    public void storedParentSessionOpensParentHome() {
        signIn(1, "alice@example.com", 1);
        assertEquals(ParentHomeActivity.class.getName(), screenAfterSplash().getComponent().getClassName());
    }

    @Test
    public void storedDriverSessionOpensDriverHome() {
        signIn(3, "dan@example.com", 2);
        assertEquals(DriverHomeActivity.class.getName(), screenAfterSplash().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashBeforeItsDelayOpensNothing() {
        signIn(1, "alice@example.com", 1);
        // The splash is paused, stopped and destroyed before the looper is advanced, so any
        // pending start must be dropped on the way down.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unreachableBackendOpensHome() {
        signIn(1, "alice@example.com", 1);
        // The session is still stored, but with the backend stopped the splash falls back to
        // HomeActivity.
        api.stop();
        assertEquals(HomeActivity.class.getName(), screenAfterSplash().getComponent().getClassName());
    }
}
