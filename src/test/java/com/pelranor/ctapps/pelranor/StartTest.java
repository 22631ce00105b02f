/*
 * Resolves the package's launch intent and checks that it opens SplashActivity. It then waits out
 * three seconds of the splash and opens the next activity with no session stored. The test expects
 * HomeActivity, showing both the Parent and the Driver choices.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints the screen it reaches with its texts. The
 * README's start command runs this.
 */
public class StartTest extends AppTestBase {

    @Test
    public void launcherReachesHomeWithoutSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Robolectric only records started intents, so open builds each screen from its intent.
        Activity splash = open(launch);
        assertEquals(SplashActivity.class, splash.getClass());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity screen = open(nextStartedActivity());
        // Collects the texts of the whole window through its decor view, not just one layout.
        List<String> texts = textsOf(screen.getWindow().getDecorView());
        System.out.println("Reached " + screen.getClass().getSimpleName() + ", showing " + texts);

        assertEquals(HomeActivity.class, screen.getClass());
        // Both choices must be on the screen that is reached.
        assertTrue(texts.contains("Parent") && texts.contains("Driver"));
    }
}
